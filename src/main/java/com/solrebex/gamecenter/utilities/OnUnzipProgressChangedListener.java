package com.solrebex.gamecenter.utilities;

public interface OnUnzipProgressChangedListener {

	/**
	 * onProgressChanged:
	 * 
	 * @param progress
	 *            0-100 for percent progress, or megabytes read so far for
	 *            size progress
	 * @param progressType
	 *            0 for compute percent progress , 1 for compute size progress
	 */
	public void onProgressChanged(int progress, int progressType);

	/**
	 * Called with the entry name before that entry's bytes are written.
	 */
	public void onProgressNameChanged(String name);
}
