/*
 * Holds several integer flags and values plus two time strings, and saves or loads the whole bean
 * as JSON under one shared-preference key. getBeanPersonalInformation and
 * updateBeanPersonalInformation both use the key "personalPnformation", so changing it in only one
 * of them would stop saved data from being found.
 */
package com.dalmemex.bean;

import android.content.Context;

import com.torvoro.utils.ToolJson;
import com.torvoro.utils.SharePreferenceUtil;

public class BeanPersonalInformation
{

	private int realFlag;

	private int strictFlag;

	private int transmitFlag;

	private String offlineEndTime;

	/**
	 * Starts as the empty string, unlike offlineEndTime, which starts as null.
	 */
	private String accelOfflineStartTime = "";

	private int hrPer;

	private int hrAvg;

	private int appType;

	public int getRealFlag()
	{
		return realFlag;
	}

	public void setRealFlag(int realFlag)
	{
		this.realFlag = realFlag;
	}

	public int getStrictFlag()
	{
		return strictFlag;
	}

	public void setStrictFlag(int strictFlag)
	{
		this.strictFlag = strictFlag;
	}

	public int getTransmitFlag()
	{
		return transmitFlag;
	}

	public void setTransmitFlag(int transmitFlag)
	{
		this.transmitFlag = transmitFlag;
	}

	public String getOfflineEndTime()
	{
		return offlineEndTime;
	}

	public void setOfflineEndTime(String offlineEndTime)
	{
		this.offlineEndTime = offlineEndTime;
	}

	public String getAccelOfflineStartTime()
	{
		return accelOfflineStartTime;
	}

	public void setAccelOfflineStartTime(String accelOfflineStartTime)
	{
		this.accelOfflineStartTime = accelOfflineStartTime;
	}

	public int getHrPer()
	{
		return hrPer;
	}

	public void setHrPer(int hrPer)
	{
		this.hrPer = hrPer;
	}

	public int getHrAvg()
	{
		return hrAvg;
	}

	public void setHrAvg(int hrAvg)
	{
		this.hrAvg = hrAvg;
	}

	public int getAppType()
	{
		return appType;
	}

	public void setAppType(int appType)
	{
		this.appType = appType;
	}

	/**
	 * 获取个人信息
	 * 
	 * @param context
	 * @return
	 */
	public static BeanPersonalInformation getBeanPersonalInformation(
			Context context)
	{
		// An empty stored string, which is also the default when nothing was ever saved, yields a
		// new bean whose int fields are all zero.
		String string = SharePreferenceUtil.getString(context,
				"personalPnformation", "");
		if (string.equals(""))
		{
			return new BeanPersonalInformation();

		} else
		{
			// Decodes the JSON that updateBeanPersonalInformation wrote back into a bean.
			BeanPersonalInformation toBean = ToolJson.toBean(string,
					BeanPersonalInformation.class);
			return toBean;
		}

	}

	/**
	 * 更新个人信息
	 * 
	 * @param context
	 * @param beanPersonalInformation
	 */
	public static void updateBeanPersonalInformation(Context context,
			BeanPersonalInformation beanPersonalInformation)
	{

		// Passing null clears the stored value, so the next getBeanPersonalInformation returns a
		// default bean.
		if (beanPersonalInformation == null)
		{
			SharePreferenceUtil.putString(context,
					"personalPnformation", "");
		} else
		{
			// The stored string is replaced as a whole, so callers should load, change and save
			// the full bean rather than save a fresh one holding only the fields they set.
			String json = ToolJson.toJson(beanPersonalInformation);
			SharePreferenceUtil.putString(context,
					"personalPnformation", json);
		}

	}
    
}
