/*
 * Single callback that delivers changed data as an untyped Object.
 */
package com.dalmemex.listener;

public interface OnChangeListener {
    // 数据改变
    void ChangeListener(Object bean);

}
