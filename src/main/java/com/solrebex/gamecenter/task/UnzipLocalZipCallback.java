/*
 * Declares onUnzipped, which passes a list of tip strings to its implementer.
 */
package com.solrebex.gamecenter.task;

import java.util.ArrayList;

public interface UnzipLocalZipCallback {

	void onUnzipped(ArrayList<String> tips);
}
