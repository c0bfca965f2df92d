/*
 * Looks up resource identifiers by name at runtime in the application's own package, one method
 * per resource type: layout, id, drawable and string.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;

public class MRGSResources {
	/**
	 * Returns 0 for a null context or a name that MRGSStringUtils.isEmpty rejects; getIdentifier
	 * also returns 0 when no resource of that type and name exists, so callers must treat 0 as not
	 * found.
	 */
	public static int getLayoutByName(Context context, String layoutName){
		if(MRGSStringUtils.isEmpty(layoutName) || context == null){
			return 0;
		}
		
		return context.getResources().
				getIdentifier(layoutName, "layout", context.getPackageName());
	}
	
	public static int getViewIdByName(Context context, String viewIdName){
		if(MRGSStringUtils.isEmpty(viewIdName) || context == null){
			return 0;
		}

		return context.getResources().
				getIdentifier(viewIdName, "id", context.getPackageName());
	}
	
	public static int getDrawableIdByName(Context context, String drawableName){
		if(MRGSStringUtils.isEmpty(drawableName) || context == null){
			return 0;
		}

		return context.getResources().
				getIdentifier(drawableName, "drawable", context.getPackageName());
	}

	public static int getStringIdByName(Context context, String stringName){
		if(MRGSStringUtils.isEmpty(stringName) || context == null){
			return 0;
		}

		return context.getResources().
				getIdentifier(stringName, "string", context.getPackageName());
	}
}
