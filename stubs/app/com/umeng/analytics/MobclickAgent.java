package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the vendor's analytics service, which is not served: it reports nothing.
 */
public class MobclickAgent {

	public static void onError(Context context) {
	}
}
