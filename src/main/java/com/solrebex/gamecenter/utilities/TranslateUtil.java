/*
 * Looks up string resources through the application context, returning null instead of calling
 * getString when the id is 0.
 */
package com.solrebex.gamecenter.utilities;

import com.solrebex.gamecenter.MyApplication;

public class TranslateUtil {

	public static String translate(int resId) {
		return resId != 0 ? MyApplication.gAppContext.getString(resId) : null;
	}

	public static String translate(int resId, Object... formatArgs) {
		return resId != 0 ? MyApplication.gAppContext.getString(resId,
				formatArgs) : null;
	}
}
