/*
 * Stores the given activity in a static field and passes it on to Unique, Utils and
 * WebViewWrapper; getActivity returns the last one set, or null before the first call.
 */
package ru.pelraro.games.mobile;

import android.app.Activity;

import ru.pelraro.games.mobile.unique.Unique;
import ru.pelraro.games.mobile.utils.Utils;
import ru.pelraro.games.mobile.webview.WebViewWrapper;

public class MR {
	private static Activity activity;

	public static void setContext(Activity act){
		activity=act;
		Unique.setContext(act);
		Utils.setContext(act);
        WebViewWrapper.setContext(act);
	}
	public static Activity getActivity(){
		return activity;
	}
}
