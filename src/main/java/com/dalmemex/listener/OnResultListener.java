/*
 * Outcome callbacks without payload; a failure reports a code and a message.
 */
package com.dalmemex.listener;

public interface OnResultListener {
//    返回成功
    void onsucceed();
//    返回失败
    void onError(String errorCode,String msg);
}
