/*
 * Hosts the game as a Cocos2d-x activity. A static block loads the native library. onCreate then
 * checks it with a native call and, if that works, sets up services, shows a splash image, and
 * either starts the game on the GL thread or first fetches the expansion (OBB) file through the
 * downloader service. Download state and progress arrive through the IDownloaderClient callbacks,
 * which drive a progress layout and, on completion, start or restart the game; failures open
 * dialogs whose buttons retry the download or relaunch the process through an alarm. The static
 * helpers share mInstance, mLayout and mImageSplash, so onCreate must set mInstance before any of
 * them runs. The activity also serves as the thread helper for MCSocialCpp and as the IAP listener
 * for MRGSSamsungBilling.
 */
package ru.pelraro.games.android.luckyfields;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialCpp;
import com.my.mcsocial.MCSocialThreadHelper;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

import ru.pelraro.games.mobile.MR;
import ru.pelraro.games.mobile.utils.Utils;
import ru.pelraro.games.mobile.webview.WebViewWrapper;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSHelper;
import ru.pelraro.mrgservice.MRGSSamsungBilling;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGService;

public class LuckyFields extends Cocos2dxActivity implements IDownloaderClient, MCSocialThreadHelper,
										MRGSSamsungBilling.IapListener
{
	public static final String TAG = "ru.pelraro.games.android.luckyfields";

	/**
	 * Returned by getActivity. Cleared in onDestroy only when the native library passed its check.
	 */
	private static Cocos2dxActivity mActivity = null;
	static FrameLayout mLayout = null;
	public static ImageView mImageSplash = null;
	/**
	 * Static, so once the splash has been added, later non-forced showSplashScreen calls do
	 * nothing for the life of the process.
	 */
	public static boolean isShowedLogo = false;
	/**
	 * Set in onCreate before the splash helpers run. The static helpers dereference it without a
	 * null check, so they must not be called before onCreate.
	 */
	static LuckyFields mInstance = null;

	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	/**
	 * -1 means the first loadLibrary call succeeded; 2 means the plain name failed; 3 means the
	 * fallback failed as well. onCreate turns this into metrics.
	 */
	private static int nativeLibNotFoundMetricId = -1;
	/**
	 * Read on STATE_COMPLETED to decide whether to exit the process instead of continuing the
	 * startup.
	 */
	private static Boolean isInForeground = true;

	// Load the native game library; remember which fallback was needed so onCreate can report it
	static {
		try {
			System.loadLibrary("game");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, "Loading game failed. Try load libgame.so");
			// Recorded as soon as the plain name fails, even if the fallback below then loads, so
			// 2 does not by itself mean the library is missing.
			nativeLibNotFoundMetricId = 2;
			try {
				System.loadLibrary("libgame.so");
			} catch (UnsatisfiedLinkError e1) {
				nativeLibNotFoundMetricId = 3;
				Log.d(TAG, "Loading libgame.so failed. Crash.");
			}
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-null only while the download progress layout is attached to the content frame;
	 * showDownloadingUI and hideDownloadingUI use it to avoid adding a second layer.
	 */
	private LinearLayout lownloadingGuiLayer = null;

	/**
	 * Non-null only between the start of a download and STATE_COMPLETED; onStart, onResume and
	 * onStop connect or disconnect it while it exists.
	 */
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private ProgressBar progressBar = null;
	/**
	 * Set by onResume when the OBB vanished after the game had started, so that completion
	 * restarts the process instead of calling startGame a second time.
	 */
	private Boolean redownloadAssetsWhileGameAlreadyStarted = false;
	/**
	 * Decided once in onCreate; the lifecycle methods test it and skip game, ad and download work
	 * when the native check failed.
	 */
	Boolean isNativeLibraryOk = true;

	public static Cocos2dxActivity getActivity() { return mActivity; }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate Game");
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		MRGSHelper.initService(this);
		MRGSServerData.instance().loadPromoBanner();
		// getIsUsingObb always returns 0, so this always stores 0.
		MRGS.setUserDefaults("getIsUsingObb", getIsUsingObb());	
		MCSocial.init(getApplicationContext());
		MCSLifecycle.onCreate(this);
		// Makes runOnNecessaryThread below the route by which social callbacks reach the GL
		// thread.
		MCSocialCpp.threadHelper = this;

		if (MRGSBilling.getBillingName().equals("samsung"))
		{
			MRGSSamsungBilling.instance().setIapListener(this);			
		}

		// checking for native lib errors
		if (nativeLibNotFoundMetricId == 2) {
			// Both failure codes report the value 2 first; code 3 then adds a second metric with
			// the value 3.
			MRGSHelper.addMetric(362, 1, 0, 2);
		}
		else
		if (nativeLibNotFoundMetricId == 3) {
			MRGSHelper.addMetric(362, 1, 0, 2);
			MRGSHelper.addMetric(362, 1, 0, 3);
		}
		
		mInstance = this;

		// Throws nothing: any Throwable from the native call becomes false.
		isNativeLibraryOk = checkNativeLivrary();

		if (isNativeLibraryOk == false) {			
			showLibraryProblemAlert();
			// Reported after the alert is queued; the game is never initialised on this path.
			MRGSHelper.addMetric(362, 1, 0, 1);
		} else {

			// Calling init here is harmless even if the check had failed, because init returns
			// early in that case.
			init ();
			setThreadPolicy();
			
			// Locks the screen to landscape, turning with the sensor between the two landscape
			// directions.
			this.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			MR.setContext(this);
			Utils.setContext(this);
			AdHelper.onCreate();
			AdHelper.setActivity(this);

			// Not forced, so the image is added only if no splash has been shown yet in this
			// process.
			showSplashScreen(false);

			// With getIsUsingObb returning 0, isObbAlreadyDownloaded returns true, so startup goes
			// straight to startGameInGlThread.
			if (isObbAlreadyDownloaded()) {
				startGameInGlThread();
			} else {
				MRGSHelper.addMetric(359, 1, 0, 1);
				startDownloadObb();
			}
			
			stayDeviceAlwaysWake();
		}
	}

	@Override
	public void init() {
		
		// Guards against running the Cocos2d-x setup when the native library is unusable.
		if (isNativeLibraryOk == false) {			
			return;
		}

		super.init();

		// The full-size WebView is layered over the GL surface, and both are handed to
		// WebViewWrapper, which starts hidden so the game stays visible.
		WebView webView = new WebView(this);
		addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		WebViewWrapper.setViews(webView, getGLSurfaceView());
		WebViewWrapper.hide();
	}

	private static native void nativeCheckLibrary(); 

	/**
	 * Any Throwable from nativeCheckLibrary, including UnsatisfiedLinkError when the library never
	 * loaded, yields false.
	 */
	private Boolean checkNativeLivrary() {
		Boolean isOk;

		try {
			nativeCheckLibrary();
			Log.v (TAG, "Lib ok");
			isOk = true;
		} catch (Throwable e) {
			Log.v (TAG, "Lib not ok");
			isOk = false;
		}
		return isOk;
	}

	private void showLibraryProblemAlert() {
		// Shows the splash behind the dialog so the screen is not empty.
		showSplashScreen(false);
		
		// The dialog cannot be cancelled, so its only exit is restartGame, which relaunches the
		// process and runs the library check again.
		new AlertDialog.Builder(this)
  	    .setTitle(getString(R.string.download_failed_title))
  	    .setMessage(getString(R.string.download_failed_lib_description))
  	    .setPositiveButton(getString(R.string.download_again), new DialogInterface.OnClickListener() {
  	        public void onClick(DialogInterface dialog, int which) {
  	        	restartGame();
  	        }
  	     })
  	    .setCancelable(false)
  	    .show();
	}

	/**
	 * Returns true at once when OBB use is off. Otherwise it requires our computed path to contain
	 * the file name that Helpers expects for the current versionCode, and that file to exist.
	 */
	private Boolean isObbAlreadyDownloaded() {
		if (getIsUsingObb() == 1)
		{
			Log.v (TAG, "Game using obb!");
			String obbPathOur = getAssetsStorageLocation();
			ComponentName comp = new ComponentName(mInstance, mInstance.getPackageName());
			PackageInfo  pinfo = null;
			try {
				pinfo = mInstance.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				Log.v (TAG,"android.content.pm.PackageManager.NameNotFoundException");
			}

			String obbPathAndroid = Helpers.getExpansionAPKFileName(this, true, pinfo.versionCode);
			// indexOf tests containment. For example, ".../obb/pkg/main.12.pkg.obb" passes if
			// Helpers expects "main.12.pkg.obb", but fails after an update changes versionCode to
			// 13.
			if (obbPathOur.indexOf(obbPathAndroid) == -1)
			{
				Log.v (TAG,"Obb not found: obbPathOur = " + obbPathOur + "; obbPathAndroid = " + obbPathAndroid);
				return false;
			}

			File obbFile = new File(obbPathOur);
			if (!obbFile.exists())
			{
				Log.v (TAG, "Obb not exist at path: obbPathOur = " + obbPathOur + "; obbPathAndroid = " + obbPathAndroid);
				return false;
			}

			Log.v (TAG, "Obb found and valid! Path: " + obbPathAndroid);
		} // if using obb
		return true;
	}

	/**
	 * startGame must run on the GL thread, so it is posted there rather than called directly from
	 * the UI thread.
	 */
	private void startGameInGlThread() {
		
		runOnGLThread(new Runnable() {
			public void run() {				
				startGame();
			}
		});	
	}

	/**
	 * Posted to the GL thread for the same reason as startGameInGlThread; onResume uses it before
	 * a redownload.
	 */
	private void stopGameInGlThread() {
		
		runOnGLThread(new Runnable() {
			public void run() {				
				stopGame();
			}
		});
	}

	/**
	 * Deletes each entry in the package's OBB folder so that stale files from earlier versions do
	 * not use up space before a new download.
	 */
	private void removeOldObbs() {
		String obbDir = getObbDirPath();
		Log.d(TAG, "Removing old obbs in folder " + obbDir);
		File dir = new File(obbDir);
		if(dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				Log.d(TAG, "Removing " + children[i]);
				new File(dir, children[i]).delete();
			}
		}
	}

	/**
	 * Returns whole megabytes. For example, blocks of 4096 bytes × 25600 free blocks = 104857600
	 * bytes = 100 MB.
	 */
	public int getFreeMemoryInExternalStorage() {
		// Get the available external storage space
		final long MEGABYTE = 1024 * 1024;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());

		// Both factors are widened to long before multiplying; 4096 × 1000000 blocks would
		// overflow an int.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		Log.d(TAG, "bytesAvailable " + bytesAvailable);
		return (int) (bytesAvailable / (float) MEGABYTE);
	}

	/**
	 * Returns false right away while the dialog stays on screen; the dialog buttons, not the
	 * caller, decide what happens next.
	 */
	private Boolean guardEnoughStorageSpace() {
		Log.d(TAG, "Looks for av space: " + getFreeMemoryInExternalStorage());
		Boolean enoughSpace;
		// The threshold is 100 MB, so exactly 100 passes and 99 shows the dialog.
		if (getFreeMemoryInExternalStorage() < 100) {

			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.download_not_enough_space))
			.setMessage(
					getString(R.string.download_not_enough_space_description))
					.setPositiveButton(getString(R.string.download_try_anythink),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Retrying calls requestDownloadObb directly, so the space check is
							// not repeated.
							requestDownloadObb();
						}
					})
					.setNegativeButton(getString(R.string.download_quit),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Quitting kills this process outright instead of finishing the
							// activity.
							android.os.Process
							.killProcess(android.os.Process
									.myPid());
						}
					}).show();
			enoughSpace = false;

		} else {
			enoughSpace = true;
		}
		return enoughSpace;
	}

	/**
	 * Old OBB files are removed before the space check, so the freed space counts toward the 100
	 * MB.
	 */
	private void startDownloadObb() {
		Log.v (TAG,"startDownloadObb");
		removeOldObbs();
		if (guardEnoughStorageSpace() == false) {
			Log.v (TAG,"Not enough storage");
		} else {
			requestDownloadObb();
		}
	}
	
	private void requestDownloadObb() {
		Log.v (TAG,"requestDownloadObb start real deal");
		try {
			// Build an Intent to start this activity from the Notification
			Intent launchIntent = getIntent();
			// The notification intent copies the launch intent's action and categories so that
			// tapping the notification reopens this activity; CLEAR_TOP brings back the existing
			// instance instead of stacking a new one.
			Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}

			// Build PendingIntent used to open this activity from Notification
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intentToLaunchThisActivityFromNotification,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Request to start the download
			int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(this, pendingIntent,
							LFDownloaderService.class);

			// A non-zero result means the service is downloading; zero means the library judged
			// that no download is needed.
			if (startResult != 0) {
				// The DownloaderService has started downloading the files,
				// show progress
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
						this, LFDownloaderService.class);				
				
				Log.e(TAG,"Start download!");
				
				// Connecting the stub leads to onServiceConnected, which registers this client for
				// progress and state callbacks.
				mDownloaderClientStub.connect(this);
				showDownloadingUI();
			} else {
				// DownloaderService is not required
				// f.e. downloading is not required, if obb already downloaded
				Log.e(TAG,"Seems like no download required");
				// Checks the files again, because the service declining to download does not prove
				// that the expected file is present.
				if (isObbAlreadyDownloaded()) {

					runOnGLThread(new Runnable() {
						public void run() {				
							startGame();
						}
					});

				} else {
					Log.e(TAG,"Seems like no download required, wrong");
					showWrongDownloadAlert();
				}
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG,"Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}		
	}
	
	private void describeToUiThreadCrashes() {
		// Installs a handler only on the UI thread. That thread's uncaught exceptions are printed
		// to standard output by this handler instead of going to the default handler.
		mInstance.runOnUiThread(new Runnable() {
			public void run() {

				Log.v (TAG, "UI thread id: " + Thread.currentThread().getId());

				final UncaughtExceptionHandler h = new UncaughtExceptionHandler() 
				{
				     public void uncaughtException(Thread th, Throwable ex) 
				     {
				    	 System.out.println("Uncaught exception: " + ex);
				    	 ex.printStackTrace(System.out);
				     }
				};
				
				Thread.currentThread().setUncaughtExceptionHandler (h);
			}
		});
	}
	
	/**
	 * Static and posted to the UI thread, so it can be called from any thread once mInstance is
	 * set; isForce adds another splash even if one was shown before.
	 */
	public static void showSplashScreen (boolean isForce) {

		mInstance.runOnUiThread(new Runnable() {
			public void run() {

				if ((!isShowedLogo) || (isForce)) {

					// android.R.id.content is the frame that holds the activity's views; the
					// splash is added on top of them.
					mLayout = (FrameLayout) mInstance.findViewById(android.R.id.content);

					mImageSplash = new ImageView(mInstance);

					try {
						// The drawable is looked up by the name "ic_default" at runtime rather
						// than through a generated R field.
						int icon = mInstance.getResources().getIdentifier("ic_default",
								"drawable",	mInstance.getPackageName());

						mImageSplash.setImageResource(icon);
						mImageSplash.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						mImageSplash.setScaleType(ScaleType.CENTER_CROP);

						mLayout.addView(mImageSplash);
						// Set only after the view was added, so a failure in the try block leaves
						// the flag clear and a later call tries again.
						isShowedLogo = true;

					} catch (Exception ex) {
						Log.v (TAG, "Start image loading fail");
					}
				}
			}
		});
	}

	public static void removeSplashScreen () {

		Log.d(TAG, "removeSplashScreen()");
		mInstance.runOnUiThread(new Runnable() {
			public void run() {
				// The null check makes repeated calls harmless; clearing the field lets a later
				// forced splash be removed as well.
				if (mImageSplash != null) {
					mLayout.removeView(mImageSplash);
					mImageSplash = null;
				}
			}
		});		
	}

	/**
	 * Returns false if the audio service lookup throws or yields null.
	 */
	public static boolean getMusicPlaybackState() {

		AudioManager manager = null;
		try {
			manager = (AudioManager) mInstance.getSystemService(Context.AUDIO_SERVICE);
		} catch (Throwable error) {}

		return ((manager != null)
				? manager.isMusicActive()
						: false);
	}

	/**
	 * Returns a constant compiled into the code; nothing is read from the package at runtime.
	 */
	public static int getAppCreationTime() {
		int timestamp = 1450076168;
		return timestamp;
	}

	/**
	 * Always 0, so every branch keyed on a value of 1 is skipped and assets are read from the
	 * APK's sourceDir.
	 */
	public static int getIsUsingObb() {
		int isUsingObb = 0;
		return isUsingObb;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// The MRGS helper is notified before the superclass handles the focus change.
		MRGSHelper.onWindowFocusChanged(hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}

	private void stayDeviceAlwaysWake() {
		try {
			// Keeps the screen on while this window is visible; a failure to add the flag is
			// ignored.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch(Throwable error) {}
	}

	@Override
	protected void onResume() {		
		Log.d (TAG, "onResume LuckyFields");
		// Set before the library check so the download completion logic sees the correct state
		// even when the library failed.
		isInForeground = true;
		super.onResume();
		
		if (isNativeLibraryOk == false) {
			return;
		}

		AdHelper.onResume();

		MRGSServerData.instance().loadPromoBanner();
		
		Boolean isObbAlreadyStartedProcessing = true;
		// A live stub means a download is in progress, so the activity only reconnects to it to
		// get progress again.
		if (mDownloaderClientStub != null) {
			Log.v (TAG, "onResume download");
			mDownloaderClientStub.connect(this);
			isObbAlreadyStartedProcessing = false;
		} else {
			
			Boolean isObbDownloaded = isObbAlreadyDownloaded();

			if (isObbDownloaded == false) {
				Log.v (TAG, "onResume obb lose");
				// The flag must be set before the download starts so that
				// completeAfterDownloadComplete restarts the process instead of starting a game
				// that was already started once.
				redownloadAssetsWhileGameAlreadyStarted = true;
				stopGameInGlThread();
				startDownloadObb(); // will cause activiti restart on finish
				isObbAlreadyStartedProcessing = false;
			}
		}
	}

	@Override
	protected void onPause() {		
		Log.d (TAG, "onPause");
		// Cleared before the rest of onPause, so a download that completes while the activity is
		// paused exits the process.
		isInForeground = false;

		if (isNativeLibraryOk == false) {
		}

		AdHelper.onPause();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results are forwarded to the social and ad layers so that flows they launched can
		// finish.
		MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
		AdHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	 /**
	  * permitAll lets the UI thread do disk and network work without StrictMode flagging it.
	  */
	 private void setThreadPolicy() {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	        .permitAll().build(); StrictMode.setThreadPolicy(policy);
	    }

	@Override
	protected void onDestroy() {
		// mActivity is cleared only after a successful start.
		if (isNativeLibraryOk == true) {
			mActivity = null;
		}
		super.onDestroy();
	}
	
	/**
	 * For example, a storage root of "/storage/emulated/0" gives
	 * "/storage/emulated/0/Android/obb/ru.pelraro.games.android.luckyfields".
	 */
	public static String getObbDirPath() {
        String rootPath = Environment.getExternalStorageDirectory().toString();
        return rootPath + "/Android/obb/" + mInstance.getApplicationContext().getPackageName();
	}

	/**
	 * Returns the OBB path when OBB use is on, or the APK path otherwise. It returns an empty
	 * string if the package's own version cannot be read.
	 */
	public static String getAssetsStorageLocation() {
		
		String assetsStorageLocation;
		
		if (getIsUsingObb() == 1)
		{
            if (mInstance == null) {
                Log.d(TAG, "Unique: mInstance is not initialized, initialize it first");
            }
            
            //so, store assets in obb when obb are used
            //obb file path
            String obbPath = getObbDirPath();
                        
            String obbName = "main.";
            try {
				ComponentName comp = new ComponentName(mInstance, mInstance.getPackageName());
				PackageInfo  pinfo = mInstance.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
									
				// The name follows the form "main.<versionCode>.<package>.obb"; for example,
				// versionCode 12 gives "main.12.ru.pelraro.games.android.luckyfields.obb".
				obbName += pinfo.versionCode + ".";
			} catch (NameNotFoundException e1) {
				Log.d(TAG, "ERROR: can't get versionCode");
				return "";
			}
            
            obbName += mInstance.getApplicationContext().getPackageName() + ".obb";
                                    
            assetsStorageLocation = obbPath + "/" + obbName;
		} else {
			// sourceDir is the installed APK file, which holds the assets when no OBB is used.
			ApplicationInfo applicationInfo = mInstance.getApplicationInfo();    		   		
    		Log.d(TAG, "applicationInfo.sourceDir = " + applicationInfo.sourceDir);    		    		
            assetsStorageLocation = applicationInfo.sourceDir; 			
        }
        
        return assetsStorageLocation;
    }

	private void showDownloadingUI() {

		// The splash is removed first so the progress layout is not hidden behind it.
		removeSplashScreen();

		mInstance.runOnUiThread(new Runnable() {
			public void run() {

				mLayout = (FrameLayout) mInstance.findViewById(android.R.id.content);

				// This code already runs on the UI thread, so the runOnUiThread call inside
				// hideDownloadingUI runs at once and the old layer is gone before the new one is
				// added.
				if (lownloadingGuiLayer != null) {
					hideDownloadingUI();
				}

				lownloadingGuiLayer = new LinearLayout(mInstance);
				mLayout.addView(lownloadingGuiLayer);

				lownloadingGuiLayer.setOrientation(LinearLayout.VERTICAL);

				Display display = mInstance.getWindowManager().getDefaultDisplay();

				Point size = new Point();
				int curentapiVersion = Build.VERSION.SDK_INT;
				// Display.getSize is used from HONEYCOMB_MR2 onward; older devices fall back to
				// getWidth and getHeight.
				if (curentapiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2){
					display.getSize(size);
				} else {
					size.x = display.getWidth();
					size.y = display.getHeight();
				} 

				int width = size.x;
				int height = size.y;

				TextView lbl = new TextView(mInstance);
				lbl.setText(getString(R.string.downloading_assets));
				lbl.setWidth(width);
				lbl.setMaxWidth(width);
				lbl.setTextColor(Color.WHITE);
				lbl.setLines(1);
				lbl.setTextSize(25);
				lbl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				if (curentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					lbl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				}
				// The label takes half the screen height and the bar 20 percent; on a 1280×720
				// screen that is 1280×360 and 1280×144.
				lownloadingGuiLayer.addView(lbl, width, (int) (height * 0.5));

				progressBar = new ProgressBar(mInstance, null,
						android.R.attr.progressBarStyleHorizontal);

				// 100 is only a starting value; onDownloadProgress replaces the maximum with the
				// real byte total.
				progressBar.setMax(100);

				lownloadingGuiLayer.addView(progressBar, width, (int) (height * 0.2));
			}
		});
	}

	private void hideDownloadingUI() {

		mInstance.runOnUiThread(new Runnable() {
			public void run() {
				if (lownloadingGuiLayer != null) {
					mLayout.removeView(lownloadingGuiLayer);
					lownloadingGuiLayer = null;
				}
			}
		});
	}

	@Override
	protected void onStart() {		
		Log.v (TAG, "onStart");
		// Service start and stub reconnection happen only after a successful library check, but
		// MCSLifecycle is notified in every case.
		if (isNativeLibraryOk == true) {
			MRGService.instance().onStart(this);
			MRGService.instance().sendGAScreen(LuckyFields.class.getName());

			if(mDownloaderClientStub != null)
			{				
				Log.v (TAG, "connecting");
				mDownloaderClientStub.connect(this);
			}
		} // if ok

		MCSLifecycle.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.v (TAG, "onStop");

		if (isNativeLibraryOk == true) {
			MRGService.instance().onStop(this);

			// Disconnecting on stop stops callbacks reaching a hidden activity; onStart and
			// onResume reconnect.
			if(mDownloaderClientStub != null)
				mDownloaderClientStub.disconnect(this);

		} // if ok

		MCSLifecycle.onStop(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.v (TAG, "onServiceConnected");		
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());		
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.v (TAG, "onDownloadStateChanged");

		// Only the four failure states and STATE_COMPLETED trigger any action; every other state
		// is only logged.
		switch (newState) {
	
		case IDownloaderClient.STATE_IDLE:
			Log.v (TAG, "IDownloaderClient.STATE_IDLE");
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			Log.v (TAG, "IDownloaderClient STATE_FETCHING_URL");
			break;
		case IDownloaderClient.STATE_CONNECTING:
			Log.v (TAG, "IDownloaderClient STATE_CONNECTING");
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			Log.v (TAG, "IDownloaderClient.STATE_DOWNLOADING");
			break;
			
		case IDownloaderClient.STATE_FAILED_CANCELED:                   
			Log.v (TAG, "IDownloaderClient STATE_FAILED_CANCELED");
			downloadFailed();
			break;
			
		case IDownloaderClient.STATE_FAILED:
			Log.v (TAG, "IDownloaderClient STATE_FAILED");
			downloadFailed();
			break;
			
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			Log.v (TAG, "IDownloaderClient STATE_FAILED_FETCHING_URL");			
			downloadFailed();
			break;
			
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			Log.v (TAG, "IDownloaderClient STATE_FAILED_UNLICENSED");			
			downloadFailed();
			break;
		
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			Log.v (TAG, "IDownloaderClient.STATE_PAUSED_BY_REQUEST");
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.v (TAG, "IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION "
					+ "|| IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			Log.v (TAG, "IDownloaderClient.STATE_PAUSED_ROAMING "
					+ "|| IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE");
			break;
		case IDownloaderClient.STATE_COMPLETED:	
			Log.v (TAG, "IDownloaderClient.STATE_COMPLETED");
			
			// Cleared first so that later lifecycle calls stop reconnecting to a finished
			// download.
			mDownloaderClientStub = null;
			
			// When the download completes in the background, the process exits here, and
			// completeAfterDownloadComplete is not reached.
			if (isInForeground == false)
			{
				System.exit(0);
			} 
			
			completeAfterDownloadComplete();
			break;
		}
	}

	/**
	 * Relaunches the app by scheduling this activity through an alarm and then exiting the
	 * process, so the native library and static state are rebuilt from scratch.
	 */
	private void restartGame() {
		
		Intent mStartActivity = new Intent(mInstance, LuckyFields.class);

		int mPendingIntentId = 0;

		PendingIntent mPendingIntent = PendingIntent
		.getActivity(this, mPendingIntentId, mStartActivity,	PendingIntent.FLAG_UPDATE_CURRENT);   
		
		AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		
		// Fires 100 ms after the current wall-clock time; RTC does not wake the device, so on a
		// sleeping device the launch waits until it wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		
		System.exit(0);
	}

	private void downloadFailed() {
		
		// This dialog, unlike the library alert, can be cancelled with back, which leaves the app
		// on the download screen.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.download_failed_title))
		.setMessage(getString(R.string.download_failed_description))
		.setPositiveButton(getString(R.string.download_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				restartGame();
			}
		})
		.show();	
	}	
	
	private void showWrongDownloadAlert() {
		
		// "Again" repeats the whole download path, including OBB cleanup and the space check,
		// while the other button relaunches the process.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.download_wrong_title))
		.setMessage(getString(R.string.download_wrong_description))
		.setPositiveButton(getString(R.string.download_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				startDownloadObb();
			}
		})
		.setNegativeButton(getString(R.string.restart_download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				restartGame();
			}
		})			
		.show();
	}
	
	
	/**
	 * The file is checked again after STATE_COMPLETED, because the service reporting completion
	 * does not prove the expected file exists.
	 */
	private void completeAfterDownloadComplete() {
		
		hideDownloadingUI();
		
		if (isObbAlreadyDownloaded()) {
			// Metric 359 with the value 2 marks a first-time download that finished, matching the
			// value 1 sent when onCreate started it.
			if (redownloadAssetsWhileGameAlreadyStarted == false) {
				MRGSHelper.addMetric(359, 1, 0, 2);
				startGameInGlThread();
			} else {
				restartGame();
			}
		} else {
			Log.v (TAG, "completeAfterDownloadComplete, wrong");
			showWrongDownloadAlert();
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// The formatted string is used only for logging.
		String progr = Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal);

		if (progressBar != null) {

			// Byte counts are cast to int, so the bar's maximum and position stay consistent as
			// long as the total fits in an int.
			progressBar.setMax((int) progress.mOverallTotal);
			progressBar.setProgress((int)progress.mOverallProgress);

			Log.v (TAG, "progress " + progr);
		}
	}

	@Override
	public void runOnNecessaryThread(Runnable callback)
	{
		// Callbacks from MCSocialCpp run on the game's GL thread, not the caller's thread.
		runOnGLThread(callback);
	}

	@Override
	public void onError(boolean notExist, boolean notValid)
	{
		// Only the notExist flag is acted on; in that case the IAP component is installed.
		if(notExist) {
			MRGSSamsungBilling.installIAP();
			return;
		}
	}

	@Override
	public void needUpgrade(String url)
	{
		// The URL supplied by the listener goes straight to the install-or-update call.
		MRGSSamsungBilling.installOrUpdateIAP(url);
	}
}
