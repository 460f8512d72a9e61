/*
 * Holds a device MAC address with three related name strings, all starting empty, and matches a
 * device by the ending of its address.
 */
package com.dalmemex.bean;

import java.io.Serializable;

/**
 * 
 *mac地址
 * 
 */
public class MacBean implements Serializable
{
	public String mac = ""; // 设备的MAC地址
	
	public String mac_name = "";
	
	public String mac_name_address = "";
	
	public String mac_name_title = "";
	
	public String getMac()
	{
		return mac;
	}
	
	public void setMac(String mac)
	{
		this.mac = mac;
	}
	
	public String getMac_name()
	{
		return mac_name;
	}
	
	public void setMac_name(String mac_name)
	{
		this.mac_name = mac_name;
	}
	
	public String getMac_name_address()
	{
		return mac_name_address;
	}
	
	public void setMac_name_address(String mac_name_address)
	{
		this.mac_name_address = mac_name_address;
	}
	
	public String getMac_name_title()
	{
		return mac_name_title;
	}
	
	public void setMac_name_title(String mac_name_title)
	{
		this.mac_name_title = mac_name_title;
	}
	
	/**
	 * 判断当前对象的mac地址或去掉冒号的地址是否以传入的字符串结尾<br>
	 * 
	 * @param compareStr
	 * 
	 * @return true 代表相同 ，false代表不相同
	 */
	public boolean equals(String compareStr)
	{
		
		// This overloads rather than overrides Object.equals, so equals(Object) and collections
		// still compare by identity; a null argument returns false.
		if (compareStr != null)
		{
			// Matches by suffix, first on mac and then on mac_name_address with its colons
			// removed; for example, mac_name_address "AA:BB:CC" matches "BBCC" through the second
			// test even though mac "AA:BB:CC" would not.
			if (getMac().endsWith(compareStr))
			{
				return true;
				
			} else if (mac_name_address.replaceAll(":", "").endsWith(compareStr))
			{
				return true;
				
			} else
			{
				return false;
			}
			
		}
		
		return false;
		
	}
}
