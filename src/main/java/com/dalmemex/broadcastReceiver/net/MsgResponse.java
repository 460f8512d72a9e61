package com.dalmemex.broadcastReceiver.net;

import com.google.gson.JsonElement;

/**
 * The server's answer envelope {code, message, data}. getData gives a string as its plain text and an
 * object or array as its JSON text, which callers parse again.
 */
public class MsgResponse {

	private int code;

	private String message;

	private JsonElement data;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		if (data == null || data.isJsonNull()) {
			return null;
		}
		return data.isJsonPrimitive() ? data.getAsString() : data.toString();
	}
}
