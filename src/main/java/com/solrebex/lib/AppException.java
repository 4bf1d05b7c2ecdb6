package com.solrebex.lib;

/**
 * Reports a failed request or a failed handling of its answer.
 */
public class AppException extends Exception {

	public AppException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level error, such as an IOException from the connection.
	 */
	public AppException(Throwable cause) {
		super(cause);
	}
}
