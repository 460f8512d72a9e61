/*
 * Turns an InfoConfigEntry plus the device serial and version from TorvoroSDKUtils into a
 * gzip-compressed key/value payload. getBytes returns bytesData when it is set, and otherwise
 * rebuilds the payload on each call without storing it. After two header ints, each map entry is
 * written as key length, key bytes, value length, then value text.
 */
package com.torvoro.data;

import com.torvoro.operation.TorvoroSDKUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * 分钟上传文件实体类
 */
public class UploadInfoConfigEntryFile extends UploadFile {
	/**
	 * deviceSn and deviceVersion are overwritten from TorvoroSDKUtils on every serialization, so
	 * values set here before getBytes() do not survive it.
	 */
	public String deviceVersion = "";
	public String deviceSn = ""; 
	/**
	 * Must be set before getBytes. A null entry throws inside the try block, so the method returns
	 * null.
	 */
	public InfoConfigEntry infoConfigEntry; 
	
	public UploadInfoConfigEntryFile(String uid, String dataType, String minuteData, InfoConfigEntry infoConfigEntry) { 
		this.uid = uid;
		this.dataType = dataType;
		this.minuteData = minuteData; 
		this.infoConfigEntry = infoConfigEntry;
	}

	@Override
	public byte[] getBytes() {
		if (bytesData == null) {
			return convertListToBytes();
		} else {
			return bytesData;
		}
	}

	private byte[] convertListToBytes() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		GZIPOutputStream gzipOutputStream = null;
		byte[] result = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(gzipOutputStream);
			DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);

			// 写入头部标识
			dataOutputStream.writeInt(Integer.MAX_VALUE);
			dataOutputStream.writeInt(Integer.MAX_VALUE);

			// HashMap gives no fixed key order, so readers must match records by key name, not by
			// position.
			Map<String, Object> stringObjectMap = new HashMap<>();
			
			// A value of -1 marks the field as absent, so it is skipped rather than sent.
			if(infoConfigEntry.getEcg() != -1) {
				stringObjectMap.put("Ecg", infoConfigEntry.getEcg());
			}
			if(infoConfigEntry.getVoltage() != -1) {
				stringObjectMap.put("Voltage", infoConfigEntry.getVoltage());
			}

			deviceSn = TorvoroSDKUtils.getInstance().getDeviceSn();
			if(deviceSn!=null && !deviceSn.equals("")) {
				stringObjectMap.put("DeviceSn", deviceSn);
			}			
			deviceVersion = TorvoroSDKUtils.getInstance().getDeviceVersion();
			if(deviceVersion!=null && !deviceVersion.equals("")) {
				stringObjectMap.put("DeviceVersion", deviceVersion);
			}

			String offlineStartTime = infoConfigEntry.getOfflineStartTime();
			// The offline start time is mandatory: null or empty aborts with null. The offline
			// minute counts are only sent alongside it.
			if(offlineStartTime != null) {
				if(!offlineStartTime.equals("")) {
					stringObjectMap.put("offlineStartTime", offlineStartTime);
					int offlineTotalMin = infoConfigEntry.getOfflineTotalMin();
					if(offlineTotalMin != -1) {
						stringObjectMap.put("offlineTotalMin", offlineTotalMin);
					}
					int offlineUploadedMin = infoConfigEntry.getOfflineUploadedMin();
					if(offlineUploadedMin != -1) {
						stringObjectMap.put("offlineUploadedMin", offlineUploadedMin);
					}
				} else {
					return null;
				}
			} else {
				return null;
			}	

			
			
			if (stringObjectMap.size() == 0) {
				return null;
			}
			
			// 依次写入每个键值对：键长度、键、值长度、值
			Set<String> keyNames = stringObjectMap.keySet();
			for (String keyName: keyNames) {
				// 写入键
				byte[] fileNameBytes = keyName.getBytes();
				dataOutputStream.writeInt(fileNameBytes.length);
				dataOutputStream.writeBytes(keyName);

				// Values are sent as text, so a Voltage of 3700 is written as length 4 followed by
				// the characters 3700.
				String data = String.valueOf(stringObjectMap.get(keyName));
				// 写入数据
				byte[] dataBytes = data.getBytes();
				dataOutputStream.writeInt(dataBytes.length);

				dataOutputStream.writeBytes(data);
			}

			// Flush must come first so the buffered bytes reach the gzip stream before finish
			// writes its trailer. If the order is reversed, the tail of the data is lost.
			dataOutputStream.flush();
			gzipOutputStream.finish();
			result = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (gzipOutputStream != null) {
				try {
					gzipOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			}
		}

		return result;
	}
}
