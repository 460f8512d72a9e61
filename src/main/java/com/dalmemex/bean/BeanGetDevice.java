package com.dalmemex.bean;

/**
 * The device bound to the user, as the server's userDevice answer gives it.
 */
public class BeanGetDevice {

	private String deviceSn;

	private String deviceName;

	private String deviceAddress;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
}
