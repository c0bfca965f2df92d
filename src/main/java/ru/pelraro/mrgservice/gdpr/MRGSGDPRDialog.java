/*
 * Shows an HTML agreement page in a full-window translucent dialog and reports the user's answer
 * to a MRGSGDPR.MRGSGDPRDelegate. Setters must be called before the dialog is shown, since
 * onCreate reads the fullscreen flag and background color when it builds a FrameLayout holding a
 * WebView under a centered ProgressBar. The page signals acceptance by navigating to a URL
 * containing checkboxAgree, which dismisses the dialog and calls userHasAcceptedGDPR. Back presses
 * and load errors instead dismiss and call errorShowingAgreement.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;

class MRGSGDPRDialog extends Dialog {

    /**
     * Navigations whose URL starts with this prefix stay inside the WebView; any other link is
     * opened through an ACTION_VIEW intent.
     */
    private static final String HTTPS_MRGS_MY_COM_MRGSGDPR = "about:blank";

    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Default texts for the alert built by showErrorDialog; the setters replace them.
     */
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    private final Activity mActivity;
    private final String mData;

    private MRGSGDPR.MRGSGDPRDelegate mListener;

    private WebView mWebView;
    private ProgressBar mProgress;

    /**
     * Set by dismiss and reset in onCreate; handleError checks it so a late load error neither
     * reports nor dismisses a second time.
     */
    private boolean mAlreadyDismissed;
    /**
     * Read by the delayed runnable in setProgress to cancel the switch to the page if progress was
     * turned back on meanwhile.
     */
    private volatile boolean mInProgress;

    private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
    private String mErrorTitle = ERROR_TITLE_DEFAULT;
    private String mErrorButton = ERROR_BUTTON_DEFAULT;

    private boolean mPageLoaded = false;
    private boolean mFullscreen;
    /**
     * Stays 0 unless setWebViewColor is called, which in Android's ARGB encoding is fully
     * transparent.
     */
    private int mBackgroundColor;

    public MRGSGDPRDialog(Activity activity, String data) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mActivity = activity;
        mData = data;
    }

    public void setWebViewColor(int color) {
        mBackgroundColor = color;
    }

    public void setListener(MRGSGDPR.MRGSGDPRDelegate listener) {
        this.mListener = listener;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        mErrorTitle = errorTitle;
    }

    public void setErrorButton(String errorText) {
        mErrorButton = errorText;
    }

    public void setFullscreen(boolean fullscreen) {
        this.mFullscreen = fullscreen;
    }

    /**
     * Метод нужен что бы автоматически ставить систем ные элементы управления в скрытый режим
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Dialog onCreate");

        mAlreadyDismissed = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Window flags are applied before setContentView so they are in place before any content
        // is shown.
        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 19 and up the flags include SYSTEM_UI_FLAG_IMMERSIVE so the bars stay
                // hidden while the user interacts; API 16 to 18 get the same set without it.
                getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        FrameLayout contentView = new FrameLayout(getContext());
        contentView.setBackgroundColor(mBackgroundColor);
        // The WebView is added first so that the ProgressBar, added after it, is drawn on top in
        // the FrameLayout.
        addWebView(contentView);
        addProgressBar(contentView);

        // отображаем progress на экране до момента завершения загрузки вебки
        setProgress(true);

        setContentView(contentView);

        // Loading starts only after both views exist, since the WebView clients call setProgress,
        // which touches both.
        loadData();

        // Below API 19 the WebView renders on a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is reported as errorShowingAgreement, the same callback used for load errors, so
        // the delegate sees no acceptance.
        dismiss();
        invokeListenerClose();
    }

    @Override
    public void dismiss() {
        // The flag is set before loading stops so any error callback that follows is ignored by
        // handleError.
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        super.dismiss();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup container) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // The agreement page gets JavaScript and DOM storage; minimum font sizes of 1 keep the
        // WebView from enlarging small text.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMinimumFontSize(1);
        mWebView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing checks exist from API 26 and are turned off for this WebView.
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.setLayoutParams(MATCH);
        container.addView(mWebView);
    }

    private void addProgressBar(ViewGroup container) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        container.addView(mProgress);

    }

    /**
     * Showing progress takes effect at once; hiding waits 50 ms and applies only if no call
     * re-enabled progress in the meantime, so true, false, true within 50 ms leaves the spinner
     * visible.
     */
    private void setProgress(boolean flag) {
        mInProgress = flag;
        if (flag) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    private void loadData() {
        // The HTML string is loaded as UTF-8 text/html without a base or history URL.
        mWebView.loadDataWithBaseURL(null, mData,
                "text/html", "utf-8", null);
    }

    /**
     * The exception is not inspected; on the main thread the delegate is told
     * errorShowingAgreement and the dialog closes.
     */
    private void handleError(Exception e) {
        if (mAlreadyDismissed) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invokeListenerClose();
                dismiss();
            }
        });
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mErrorTitle);
        builder.setMessage(mErrorMessage);
        builder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.create().show();
    }

    private void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        // Runs inline when already on the main thread, otherwise posts to the main looper, so the
        // caller may get control back before the runnable runs.
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(mainLooper).post(runnable);
        }
    }

    private void invokeListenerClose() {
        if (mListener != null) {
            mListener.errorShowingAgreement();
        }
    }

    private void invokeListenerAccept(boolean contact) {
        if (mListener != null) {
            mListener.userHasAcceptedGDPR(contact);
        }
    }

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself; returning true after starting
            // the intent keeps the WebView on the current page.
            if (url.startsWith(HTTPS_MRGS_MY_COM_MRGSGDPR)) {
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start is checked, so an agreement URL is caught as soon as navigation to
            // it begins.
            dismissIfNeeded(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The message combines the description and the code: description "failed" with code 7
            // gives "failed (7)".
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            // Plain substring checks: a URL containing both checkboxAgree and checkboxContact
            // accepts with contact true, one with only checkboxAgree accepts with false, and
            // checkboxContact alone does nothing.
            boolean agree = url.contains("checkboxAgree");
            boolean contact = url.contains("checkboxContact");

            if (agree) {
                // Dismissing before the callback marks the dialog closed, so errors from the
                // stopped load do not also report errorShowingAgreement.
                dismiss();
                invokeListenerAccept(contact);
            }
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output from the page is logged as "LEVEL - message"; returning the
            // superclass result keeps the default handling.
            MRGSLog.vp("MRGSGDPR Console " + String.format("%s - %s",
                    consoleMessage.messageLevel(),
                    consoleMessage.message())
            );

            return super.onConsoleMessage(consoleMessage);
        }
    }
}
