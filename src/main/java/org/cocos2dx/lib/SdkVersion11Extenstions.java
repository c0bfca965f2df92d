/*
 * Turns on EGL context preservation across pause for a GLSurfaceView by finding and calling
 * setPreserveEGLContextOnPause(boolean) through reflection, so any failure is logged instead of
 * thrown.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SdkVersion11Extenstions {
	void setPreserveEGLContextOnPause(GLSurfaceView glView) {
		Class c = glView.getClass();
		Class[] paramTypes = new Class[1];
		paramTypes[0] = boolean.class;
		try {
			// getMethod looks up public methods, inherited ones included, with one boolean
			// parameter; if the view's class has none, NoSuchMethodException is caught below.
			Method m = c.getMethod("setPreserveEGLContextOnPause", paramTypes);
			m.invoke(glView, new Boolean(true));
			Log.e("SdkVersion11Extenstions", "Success setPreserveEGLContextOnPause");
		} catch (SecurityException e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (Exception e) {
			// Catches any other failure so it never reaches the caller.
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		} catch (Throwable e) {
			Log.e("SdkVersion11Extenstions", "error: "+e.getMessage(), e);
		}
	}
}
