/*
 * Callback contract through which a request reports either a tagged result or a tagged failure
 * with a code and a message.
 */
package com.dalmemex.upload;

public interface IRequest<T> {

	void onNext(String tag,T t);
	void onError(String tag,String code,String error);
}
