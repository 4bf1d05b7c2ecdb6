package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the vendor's self-update service, which is not served: it finds no update.
 */
public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
