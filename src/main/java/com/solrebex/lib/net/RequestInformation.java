/*
 * execute runs request on an AsyncTask thread, where the answer body is streamed to the callback
 * and the listener may replace what the callback returned. The main thread then gets onCallback
 * with that result, or onFailure with the error. The listener and the callback are both used
 * without null checks, so both must be set before execute.
 */
package com.solrebex.lib.net;

import android.os.AsyncTask;

import com.solrebex.lib.AppException;
import com.solrebex.lib.net.callback.PathCallback;
import com.solrebex.lib.net.itf.IRequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, run off the main thread. The answer's body goes to the callback, which saves
 * it; the listener sees each step. An error or an answer other than 200 ends in onFailure.
 */
public class RequestInformation {
	private static final int TIMEOUT = 15 * 1000;

	private final String mUrl;
	private final String mMethod;
	private IRequestListener mListener;
	private PathCallback mCallback;

	public RequestInformation(String url, String method) {
		mUrl = url;
		mMethod = method;
	}

	public void setRequestListener(IRequestListener listener) {
		mListener = listener;
	}

	public void setCallback(PathCallback callback) {
		mCallback = callback;
	}

	public void execute() {
		new AsyncTask<Void, Void, Object>() {
			// Set on the background thread and read in onPostExecute, where it decides which
			// callback method runs.
			private AppException mError;

			@Override
			protected void onPreExecute() {
				mListener.onPreExecute();
			}

			@Override
			protected Object doInBackground(Void... params) {
				mListener.onBeforeDoingBackground();
				try {
					// onPostExecute casts this result to String, so the listener must return a
					// String or null.
					return mListener.onAfterDoingBackground(request());
				} catch (AppException e) {
					mError = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				mListener.onPostExecute();
				if (mError != null) {
					mCallback.onFailure(mError);
				} else {
					mCallback.onCallback((String) result);
				}
			}

			@Override
			protected void onCancelled() {
				mListener.onCancelled();
			}
		}.execute();
	}

	private String request() throws AppException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(mMethod);
			// Any method other than GET sends a body, which the listener writes into the
			// connection's stream.
			if (!"GET".equals(mMethod)) {
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				mListener.onPrepareParams(os);
				os.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Only 200 counts as success; any other code, even another 2xx, ends in onFailure.
				throw new AppException("HTTP " + code + " from " + mUrl);
			}
			InputStream is = connection.getInputStream();
			try {
				return mCallback.handle(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Network and file errors alike become AppException, the only kind doInBackground
			// catches.
			throw new AppException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
