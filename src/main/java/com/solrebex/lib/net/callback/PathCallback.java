package com.solrebex.lib.net.callback;

import com.solrebex.lib.AppException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the body of a request's answer in a file, then hands that file's path on.
 */
public abstract class PathCallback {
	private String mFilePath;

	/**
	 * Returns this so it can be chained with construction; it must be set before handle runs.
	 */
	public PathCallback setFilePath(String filePath) {
		mFilePath = filePath;
		return this;
	}

	/**
	 * Runs off the main thread: writes the body at the file path and returns the path.
	 */
	public String handle(InputStream is) throws IOException {
		// An existing file at the path is overwritten.
		OutputStream os = new FileOutputStream(mFilePath);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} finally {
			// Closed even when reading fails.
			os.close();
		}
		return mFilePath;
	}

	/**
	 * Both are called on the main thread by RequestInformation, and only one of them per request.
	 */
	public abstract void onFailure(AppException e);

	public abstract void onCallback(String path);
}
