/*
 * Shows a support web page in a translucent, title-less dialog for the current project and user.
 * onCreate builds a WebView with a centred spinner, keeps the page hidden until loading ends and
 * loads a signed URL from getUrl. SupportWebViewClient keeps links on the support host inside the
 * view, sends others to outside apps and dismisses when a URL contains "#/close"; load errors go
 * to the listener or to an alert. Page JavaScript reaches the app through the "MRGS" bridge, to
 * upload a file via a helper activity or to store a notification URL.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class MRGSMyComSupportDialog extends Dialog {
    /**
     * The scheme and authority of this address are also what shouldOverrideUrlLoading compares
     * against to decide which links stay in the WebView.
     */
    private static final String SUPPORT_SITE = "https://widget.support.example";
    private static final String SUPPORT_URL = SUPPORT_SITE + "/?";
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Public and mutable: each new dialog copies these into its own fields when constructed, so
     * changing them affects only dialogs created afterwards. The setters override them per dialog.
     */
    public static String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    public static String ERROR_TITLE_DEFAULT = "Connection error";
    public static String ERROR_BUTTON_DEFAULT = "OK";

    /**
     * Returning true from onMyComSupportError closes the dialog without the built-in alert, and
     * false shows the alert. onMyComSupportClose runs on every dismiss call.
     */
    public interface MyComListener {
        boolean onMyComSupportError(Exception error);
        void onMyComSupportClose();
    }

    private WebView mWebView;
    private ProgressBar mProgress;

    private final Activity mActivity;
    private final String mSecret;

    private MyComListener mListener;

    /**
     * Set on dismiss and cleared in onCreate. It stops errors arriving after dismissal from
     * showing UI, and stops a close URL from dismissing twice.
     */
    private boolean mAlreadyDismissed;
    private volatile boolean mInProgress;

    private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
    private String mErrorTitle = ERROR_TITLE_DEFAULT;
    private String mErrorButton = ERROR_BUTTON_DEFAULT;

    /**
     * These and the category and text are read only in onCreate and getUrl, so their setters take
     * effect only when called before the dialog is first shown.
     */
    private boolean mFullscreen;

    private String mCategory;
    private String mText;

    public MRGSMyComSupportDialog(Activity activity, String projectSecret) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mSecret = projectSecret;
        mActivity = activity;
    }

    public void setListener(MyComListener listener) {
        mListener = listener;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        mErrorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        mErrorButton = errorButton;
    }

    public void setFullscreen(boolean value) {
        mFullscreen = value;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setText(String text) {
        // Encoded so the text fits in one fragment path segment: "a b/c" becomes "a%20b%2Fc".
        mText = Uri.encode(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAlreadyDismissed = false;

        // Window features have to be requested before setContentView, which is why this comes
        // first and the content view is set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout content = new FrameLayout(getContext());
        content.setBackgroundColor(Color.WHITE);
        addWebView(content);
        addProgressBar(content);
        // The page starts hidden behind the spinner; the first onPageFinished reveals it.
        setProgress(true);

        setContentView(content);

        loadData();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else super.onBackPressed();
    }

    @Override
    public void dismiss() {
        // The flag is raised first, so handleError ignores any error reported after this point.
        mAlreadyDismissed = true;

        mWebView.stopLoading();
        mWebView.loadUrl("about:blank");

        invokeListenerClose();
        super.dismiss();
    }

    @SuppressLint( {"SetJavaScriptEnabled", "AddJavascriptInterface"} )
    private void addWebView(ViewGroup content) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");

        // setLayerType exists only from Honeycomb on, so older devices keep the default rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    private void addProgressBar(ViewGroup content) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(layoutParams);
        content.addView(mProgress);
    }

    /**
     * true shows the spinner and hides the page at once; false reveals the page 50 ms later on the
     * main thread.
     */
    private void setProgress(boolean value) {
        mInProgress = value;
        if (value) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            // show the page shortly after loading ends, unless a new load has started meanwhile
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
        String url = getUrl();
        mWebView.loadUrl(url);
    }

    /**
     * The signature is the MD5 of "1", the project id, the user id and the project secret joined
     * as text. For example, project "12" and user "34" give md5("11234" + secret);
     * authentication_type repeats that leading "1".
     */
    private String getUrl() {
        Uri.Builder uri = Uri.parse(SUPPORT_URL).buildUpon();
        String projectId = MRGSApplication.instance().getAppId();
        String userId = MRGSUsers.instance().getCurrentUserId();
        // Without this, a missing user would enter the signature string as the text "null".
        if (userId == null) userId = "";
        String deviceId = MRGSDevice.instance().getOpenUDID();
        String locale = Locale.getDefault().toString();
        String sig = MRGS.md5("1" + projectId + userId + mSecret);

        uri.appendQueryParameter("authentication_type", "1");
        uri.appendQueryParameter("project_id", projectId);
        uri.appendQueryParameter("user_id", userId);
        uri.appendQueryParameter("device_id", deviceId);
        uri.appendQueryParameter("locale", locale);

        // idfa is sent only when an advertising id is known, and it is not part of the signature.
        if (MRGSDevice.instance().isAdvertisingIdSet()) {
            uri.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
        }
        uri.appendQueryParameter("sig", sig);
        uri.appendQueryParameter("v", "2");

        Uri fullUri = uri.build();
        String url = fullUri != null ? fullUri.toString() : "";

        // The fragment goes after the query, and the text is added only together with a category.
        // For example, category "pay" and text "a%20b" append "#/ticketcreatereview/pay/a%20b".
        if (!TextUtils.isEmpty(mCategory)) {
            url += "#/ticketcreatereview/" + mCategory;
            if (!TextUtils.isEmpty(mText)) {
                url += "/" + mText;
            }
        }

        return url;
    }

    /**
     * Moves the work to the main thread and does nothing once dismissed. With no listener, or one
     * returning false, the alert is shown and its button dismisses; otherwise the dialog dismisses
     * at once.
     */
    private void handleError(final Exception ex) {
        if (!mAlreadyDismissed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("about:blank"); // очистка WebView

                    if (!invokeListenerError(ex)) {
                        showErrorDialog();
                    } else {
                        dismiss();
                    }
                }
            });
        }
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

    /**
     * Runs inline when already on the main thread, so the effect is done before returning;
     * otherwise it is queued on the main looper.
     */
    private void runOnUiThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            Handler handler = new Handler(mainLooper);
            handler.post(r);
        }
    }

    private boolean invokeListenerError(Exception ex) {
        return mListener != null ? mListener.onMyComSupportError(ex) : false;
    }

    private void invokeListenerClose() {
        if (mListener != null) {
            mListener.onMyComSupportClose();
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.v("[Acme Support Console] " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;
            Uri uri = Uri.parse(url);
            Uri site = Uri.parse(SUPPORT_SITE);

            if (!site.getScheme().equals(uri.getScheme()) || !site.getAuthority().equals(uri.getAuthority())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                override = true;
            }

            return override;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checked both when a page starts and when it finishes, and the flag check inside
            // prevents a second dismiss.
            dismissIfNeeded(url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);

            super.onPageFinished(view, url);
            // Ends the spinner for every finished load, including the about:blank loaded after an
            // error.
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Wraps the WebView error in an IOException; description "net error" with code -2
            // gives the message "net error (-2)".
            handleError(new IOException(String.format("%s (%d)", description, errorCode)));
        }

        private void dismissIfNeeded(String url) {
            if (url.contains("#/close")) {
                if (!mAlreadyDismissed) {
                    dismiss();
                }
            }
        }
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, not the main thread, so
     * every WebView call is posted through mActivity.runOnUiThread.
     */
    public class MRGSJavaScript {
        @JavascriptInterface
        public void startUpload() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSLog.d("WEBVIEW javascript:window.addFileBtnOnClick()");
                    mWebView.loadUrl("javascript:window.addFileBtnOnClick()");
                }
            });

            // Set before the helper activity starts, so it is in place when the activity reports.
            // Because it is a static field, each call replaces the callback installed by any
            // earlier dialog.
            MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
                @Override
                public void onUploadStart() {
                    mActivity.runOnUiThread(new Runnable() {
                        final String finalJsCommand = "javascript:window.fileOnStartLoading()";

                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            mWebView.loadUrl(finalJsCommand);
                        }
                    });
                }

                @Override
                public void onUploadFinished(String response) {
                    // Fallback command, used when the response is null or cannot be parsed.
                    String jsCommand = "javascript:window.addFile('', '777')";
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Reads only the first entry of the "file" array. A missing md5name
                            // becomes an empty string, and the error code stays "0" unless the
                            // entry has an "error" key.
                            JSONObject file = json.getJSONArray("file").getJSONObject(0);
                            String md5Name = file.optString("md5name");
                            String errorCode = "0";
                            if (file.has("error")) {
                                errorCode = file.optString("error");
                            }
                            jsCommand = String.format("javascript:window.addFile('%s', '%s')", md5Name, errorCode);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from Acme Support", e);
                        }
                    }

                    final String finalJsCommand = jsCommand;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            mWebView.loadUrl(finalJsCommand);
                        }
                    });
                }
            };

            Intent intent = new Intent(mActivity, MRGSMyComSupportUtilActivity.class);
            mActivity.startActivity(intent);
        }

        @JavascriptInterface
        public void setNotificationUrl(String notificationUrl) {
            // Saves the URL only when the current user id is non-null and non-empty; otherwise the
            // call does nothing.
            String userId = MRGSUsers.instance().getCurrentUserId();

            if (userId != null && userId.length() != 0) {
                MRGSMyComSupport.saveInfo(getContext(), new MRGSMyComSupport.Info(userId, notificationUrl));
            }
        }
    }
}
