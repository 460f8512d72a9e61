/*
 * Holds three strings, a current firmware alias, a new firmware alias and a URL, each with a plain
 * getter and setter and no other logic.
 */
package com.dalmemex.bean;

public class BeanOta
{

	private String currentFirmwareAlias;

	private String newFirmwareAlias;

	private String url;

	public String getCurrentFirmwareAlias()
	{
		return currentFirmwareAlias;
	}

	public void setCurrentFirmwareAlias(String currentFirmwareAlias)
	{
		this.currentFirmwareAlias = currentFirmwareAlias;
	}

	public String getNewFirmwareAlias()
	{
		return newFirmwareAlias;
	}

	public void setNewFirmwareAlias(String newFirmwareAlias)
	{
		this.newFirmwareAlias = newFirmwareAlias;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
