/*
 * Static helpers for the game activity and native code. Most calls go through one Activity stored
 * by setContext, so it must be set before anything else runs. Display density values are read once
 * and cached as strings, and setters can replace them. performAndPause runs a native pre-pause
 * hook, runs an action on a new thread half a second later, and arms a 20-second watchdog that
 * calls a native check unless the next performAndPause interrupts it.
 */
package ru.pelraro.games.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.util.DisplayMetrics;

import java.util.logging.Logger;

public class Utils {

	private static Activity activity;

	private static native void startingActivityFailedCheck();

	public static void setContext(Activity _activity) {
		activity = _activity;
	}

	/**
	 * Filled on first use from the activity's default display and reused afterwards, so later
	 * display changes are not picked up.
	 */
	private static DisplayMetrics _metrics = null;
	/**
	 * Cached string forms of the density values; once filled by a getter or a setter, the display
	 * is no longer queried for that value.
	 */
	private static String _xdpi = null;
	private static String _ydpi = null;
	private static String _scaledDensity = null;

	private static DisplayMetrics getDisplayMetrics() {
		if (_metrics == null) {
			_metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(_metrics);
		}
		return _metrics;
	}

	public static String getDpiX() {
		if (_xdpi == null) {
			DisplayMetrics metrics = getDisplayMetrics();
			// Concatenation with a float gives its decimal text, so an xdpi of 320.0f becomes
			// "320.0".
			_xdpi = "" + metrics.xdpi;
		}
		return _xdpi;
	}

	public static String getDpiY() {
		if (_ydpi == null) {
			DisplayMetrics metrics = getDisplayMetrics();
			_ydpi = "" + metrics.ydpi;
		}
		return _ydpi;
	}

	public static String getScaledDensity() {
		if (_scaledDensity == null) {
			DisplayMetrics metrics = getDisplayMetrics();
			_scaledDensity = "" + metrics.scaledDensity;
		}
		return _scaledDensity;
	}

	public static void setDpiX(String xdpi) {
		_xdpi = xdpi;
	}

	public static void setDpiY(String ydpi) {
		_ydpi = ydpi;
	}

	public static void setScaledDensity(String scaledDensity) {
		_scaledDensity = scaledDensity;
	}

	private static final long SLEEP_TIME = 500;

	/**
	 * Volatile because both the caller's thread and the watchdog thread itself write this field.
	 */
	private static volatile Thread watchdogThread;

	private static native void onBeforePauseNative();

	private static void sleepRequiredAmountOfTime() {
		// An interrupt only shortens the wait; the action still runs afterwards.
		try {
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
		}
	}

	public static void performAndPause(final Runnable runnable) {
		// Cancels a pending watchdog so only the latest call can reach the native failure check.
		if (watchdogThread != null) {
			watchdogThread.interrupt();
			watchdogThread = null;
		}

		onBeforePauseNative();
		new Thread() {

			public void run() {
				// Runs on this new thread, not the UI thread, half a second after the native hook
				// has been called.
				sleepRequiredAmountOfTime();
				runnable.run();
			}

		}.start();

		// Lets native code check whether the activity failed to start
		watchdogThread = new Thread() {
			public void run() {
				try { 
					Thread.sleep(20 * 1000);
					startingActivityFailedCheck();
					// Cleared only when the check actually ran; an interrupt lands in the catch
					// and only logs.
					watchdogThread = null;
				} catch (InterruptedException e) {
					Logger.getAnonymousLogger().severe("InterruptedException startingActivityFailedCheck");
				}
			};
		};
		watchdogThread.start();
	}

	public static void openOurApps() {
		performAndPause(new Runnable() {

			@Override
			public void run() {
				Uri uri = Uri.parse("market://search?q=pub:Mail.Ru Group");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(it);
			}

		});
	}

	public static void openOurUrlWithKillProcess(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(browserIntent);

					// Reached only if startActivity returned normally; if it throws, the process
					// is not killed and the error is swallowed.
					Process.killProcess(Process.myPid());
					
				} catch (Throwable e) {
				}
			}
		});
	}
	


	public static void openOurUrl(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Unlike the kill variant, a failure here is not caught and propagates on the UI
				// thread.
				activity.startActivity(browserIntent);
			}
		});
	}
	
	public static void openTapjoy() {
		performAndPause(new Runnable() {

			@Override
			public void run() {
				Uri uri = Uri.parse("https://www.tapjoy.com/");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(it);
			}

		});
	}

	public static void initWithUserID(String userId) {
		// Opens the fixed URL at once on the caller's thread, without the delay, native hook or
		// watchdog that performAndPause adds.
		Uri uri = Uri.parse("https://www.tapjoy.com/");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(it);
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi, then mobile, then the active network are tried in turn. getNetworkInfo returns
		// null when the device has no network of that type, hence each null check.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static String getArgument (String arg) {
		// Null when the launching intent carries no string extra under that name.
		return activity.getIntent().getStringExtra(arg);
	}
}
