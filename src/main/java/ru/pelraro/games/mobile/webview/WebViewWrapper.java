/*
 * Bridges a WebView and a GL view for native code. setViews enables JavaScript, installs the
 * HTMLOUT bridge and a client that forwards page events to native methods. load sends GET or POST
 * requests, and show and hide swap which view is visible through handlers. When a page finishes,
 * injected script sends its HTML through the bridge, which stores it for getHtml and only then
 * reports completion to native code.
 */
package ru.pelraro.games.mobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.logging.Logger;

public class WebViewWrapper {
	private static Context context;
	private static WebView webView;
	private static View glView;

	private static String html;

	public static void setContext(Context con) {
		context = con;
	}

	public static void setViews(WebView web, View gl) {
		webView = web;
		glView = gl;
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new HtmlInterceptor(), "HTMLOUT");
		web.setVisibility(WebView.VISIBLE);
		web.setWebViewClient(new WebViewClientExt());
	}

	public static void load(final String url, final String httpMethod, final String httpHeaderName,
			final String httpHeaderBody, final String bodyPost) {
		if (context == null) {
			Logger.getAnonymousLogger().severe(
					"WebViewWrapper: context is not initialized, initialize it first");
			return;
		}
		loadUrl(url, httpMethod, httpHeaderName, httpHeaderBody, bodyPost);
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that initializes this class. The view changes run there, whichever thread calls show or
	 * hide.
	 */
	static private Handler showHander = new Handler() {
		public void handleMessage(Message msg) {
			webView.setVisibility(WebView.VISIBLE);
			glView.setVisibility(View.GONE);
		};
	};

	static public void show() {
		showHander.sendEmptyMessage(0);
	}

	static private Handler hideHander = new Handler() {
		public void handleMessage(Message msg) {
			glView.setVisibility(View.VISIBLE);
			webView.setVisibility(WebView.GONE);
		};
	};

	static public void hide() {
		hideHander.sendEmptyMessage(0);
	}

	static public boolean isShown() {
		// Reads visibility directly, so a show or hide still queued in a handler is not yet
		// reflected.
		return webView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Its method is called from page script rather than from the UI thread, and it is the only
	 * caller of onPageLoadComplete.
	 */
	private static class HtmlInterceptor {
		@JavascriptInterface
		public void processHTML(String url, String html) {
			WebViewWrapper.html = html;
			onPageLoadComplete(url);
		}
	}

	public static native void onBackClicked();

	public static String getHtml() {
		// Returns the literal string "null" before any page has reported its HTML, so callers
		// never get a Java null.
		return html != null ? html : "null";
	}

	private static void loadUrl(String url, String HTTPMethod, String HTTPHeaderName, String HTTPHeaderBoady,
			String bodyPost) {

		// Any method other than exactly "POST", including "post", is loaded as a plain URL.
		if (HTTPMethod.equals("POST")) {
			webView.postUrl(url, bodyPost.getBytes());
		} else {

			// The extra header is sent only when both its name and value are non-empty; if either
			// is empty, a bare loadUrl is used.
			if (HTTPHeaderName.length() == 0 || HTTPHeaderBoady.length() == 0) {
				webView.loadUrl(url);
			} else {
				HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
				additionalHttpHeaders.put(HTTPHeaderName, HTTPHeaderBoady);
				webView.loadUrl(url, additionalHttpHeaders);

			}
		}

	}


	private static native void onPageLoadComplete(String url);

	private static native boolean onPageLoadStart(String url);

	private static native void onError(int errorCode, String description, String failingUrl);

	private static native void onLoadResource(String url);

	private static final class WebViewClientExt extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			onPageLoadStart(url);

			super.onPageStarted(view, url, favicon);
		};

		// Passes the loaded page's HTML back through the HTMLOUT interface; the URL is quoted as
		// a script string in a javascript: URL, which is percent-decoded before it runs
		public void onPageFinished(WebView view, String url) {
			// For example, a URL ending ?q=it's%20 is written as 'it\'s%2520', and
			// percent-decoding turns it back into it\'s%20 before the script runs.
			webView.loadUrl("javascript:window.HTMLOUT.processHTML('" + url.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25") + "','<head>'" +
					"+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			super.onPageFinished(view, url);
		};

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			onError(errorCode, description, failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
		};

		public void onLoadResource(WebView view, String url) {
			WebViewWrapper.onLoadResource(url);

			super.onLoadResource(view, url);
		};
	}

	
}
