/*
 * Callback that receives an upload's result string or an error message, each paired with the
 * caller's tag.
 */
package com.dalmemex.upload;

public interface RequestUpload {
	void onNext(String urls,String tag);
	void onError(String msg,String tag);
}
