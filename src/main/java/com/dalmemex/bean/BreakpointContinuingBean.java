/*
 * Carries the three parameters of a resume request: the lost file time, a length and the last
 * record count. They default to an empty string and zeros, so none is null.
 */
package com.dalmemex.bean;

/**
 * 断点数据请求参数：lost_file_time、length、last_record_count
 */

public class BreakpointContinuingBean
{

	private String lostFileTime = "";

	private int length = 0;

	private int lastRecordCount = 0;

	public String getLostFileTime()
	{
		return lostFileTime;
	}

	public void setLostFileTime(String recordTime)
	{
		this.lostFileTime = recordTime;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getLastRecordCount()
	{
		return lastRecordCount;
	}

	public void setLastRecordCount(int lastRecordCount)
	{
		this.lastRecordCount = lastRecordCount;
	}
}
