/*
 * Each getMobileConfig call makes a new instance that keeps only the application context.
 */
package com.solrebex.lib.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app that the screens show.
 */
public class MobileConfig {
	private final Context mContext;

	private MobileConfig(Context context) {
		mContext = context.getApplicationContext();
	}

	public static MobileConfig getMobileConfig(Context context) {
		return new MobileConfig(context);
	}

	public String getPkgVerName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package manager can't find this app, so callers must allow for it.
			return null;
		}
	}
}
