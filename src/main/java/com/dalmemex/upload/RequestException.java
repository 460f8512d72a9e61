/*
 * Checked exception for request failures; each constructor passes its message, its cause or both
 * straight to Exception.
 */
package com.dalmemex.upload;

/**
 * 
 * 请求异常
 */

public class RequestException extends Exception {

	public RequestException() {
		super();
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public RequestException(String detailMessage) {
		super(detailMessage);

	}

	public RequestException(Throwable throwable) {
		super(throwable);
	}

}
