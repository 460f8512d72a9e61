/*
 * Callbacks for battery volume, integer host connection state, and a firmware version string
 * paired with BeanOta upgrade data.
 */
package com.dalmemex.listener;

import com.dalmemex.bean.BeanOta;

public interface OnBluetoothListener {

                // 获取电量
                void vol(int volume);
                // 主机状态 0—断开连接;1连接中2-已连接
                void state(int state);
                // 返回固件版本信息 firmVersion模块版本号，BeanOta升级信息
                void firmVersion(String firmVersion, BeanOta ota);


}
