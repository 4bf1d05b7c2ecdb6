package com.solrebex.lib.net.itf;

import com.solrebex.lib.AppException;

import java.io.OutputStream;

/**
 * Hooks into the steps of a RequestInformation. The background steps run off the main thread, the
 * others on it.
 */
public interface IRequestListener {

	/**
	 * Runs on the main thread before any background work.
	 */
	void onPreExecute();

	/**
	 * Runs off the main thread before the connection opens.
	 */
	void onBeforeDoingBackground();

	/**
	 * Writes the request body for a method that sends one; answers whether anything was written.
	 */
	boolean onPrepareParams(OutputStream os) throws AppException;

	/**
	 * Gets what the callback made of the answer, and returns what is handed on to the callback.
	 */
	Object onAfterDoingBackground(Object response);

	/**
	 * Runs on the main thread before the callback hears the result.
	 */
	void onPostExecute();

	/**
	 * Called when the task is cancelled.
	 */
	void onCancelled();
}
