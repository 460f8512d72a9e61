/*
 * Success and failure callbacks for a device data request; a failure carries a code and a message.
 */
package com.dalmemex.listener;

import com.dalmemex.bean.BeanGetDevice;

public interface OnGetDeviceListener {
    // 获取设备数据成功
    void onsucceed(BeanGetDevice beanGetDevice);
    // 获取设备数据失败
    void onError(String errorCode,String msg);
}
