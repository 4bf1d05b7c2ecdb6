/*
 * Instrumentation test that logs every path Dev_Mounts reports as mounted. It asserts nothing.
 */
package com.solrebex.gamecenter.junit;

import android.test.AndroidTestCase;

import com.solrebex.gamecenter.utilities.Dev_Mounts;
import com.solrebex.lib.utilities.Trace;

public class TestSd extends AndroidTestCase {

	public void testPaths() {
		String[] path = Dev_Mounts.getInstance().getMountedPaths();
		for (int i = 0; i < path.length; i++) {
			Trace.d("test path" + path[i]);
		}
	}
}
