package com.dalmemex.bean;

/**
 * The server's answer to a file upload.
 */
public class BeanUploadFiles {

	private int code;

	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
