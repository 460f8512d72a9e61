/*
 * Abstract hooks a history reader fills in: result methods take raw ECG, XYZ, battery-level and
 * command bytes. closeRecord, closeAll (given an Ifinish) and stop get their behavior from
 * subclasses.
 */
package com.torvoro.data.readHistory2;

import com.torvoro.utils.Ifinish;

public abstract class ReadHistory2EntryUtils {
	public abstract boolean getLostMiErrorEcg();
	public abstract void closeAll(Ifinish ifinish);
	public abstract void closeRecord();
	public abstract int getOpenTheRecord();
	public abstract void getUploadPath(String uploadPath);//上传路径
	public abstract void resultHistoryEcg(byte data[]);
	public abstract void resultHistoryXyz(byte data[]);
	public abstract void resultHistoryBatteryLevel(byte data[]);
	public abstract void resultCommand(byte data[]);

	public abstract void stop();	
}
