/*
 * Packs one minute of integer samples into a gzip-compressed binary record, rebuilt on each
 * getBytes call unless bytesData is already set. The uncompressed layout is a MAX_VALUE header
 * int, then a type int (101 for the three acceleration types, MAX_VALUE otherwise), then an 8-byte
 * timestamp, then each sample as a 4-byte int. Any exception yields null.
 */
package com.torvoro.data;

import com.torvoro.utils.DateUtilSDF;
import com.torvoro.utils.Program;
import com.dalmemex.broadcastReceiver.FibretManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class UploadValueEntryFile extends UploadFile {

	/**
	 * No sample count is written, so readers infer it from the length: 250 samples give 8 + 8 +
	 * 1000 = 1016 uncompressed bytes.
	 */
	protected List<Integer> dataList;

	public UploadValueEntryFile(String uid, String dataType, String minuteData, List<Integer> dataList) {
		this.uid = uid;
		this.dataType = dataType;
		this.minuteData = minuteData;
		this.dataList = dataList;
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

			// 写入头部标识，加速度数据使用 101
			dataOutputStream.writeInt(Integer.MAX_VALUE);
			if("AccelerationX".equals(dataType)
					|| "AccelerationY".equals(dataType)
					|| "AccelerationZ".equals(dataType))
			{
				dataOutputStream.writeInt(101);
			}else
			{
				dataOutputStream.writeInt(Integer.MAX_VALUE);
			}

			// minuteData must match yyyyMMddHHmm. The parsed time is written in milliseconds,
			// shifted by Program.offset.
			Date date = DateUtilSDF.parse(minuteData, "yyyyMMddHHmm");

			dataOutputStream.writeLong(date.getTime() + Program.offset);
			if(FibretManager.isDebug) {
				System.out.println("date time : " + (date.getTime() + Program.offset));
			}
			// A null list or a null element throws, which makes the result null.
			for(Integer data : dataList) {
				dataOutputStream.writeInt(data);
			}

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
