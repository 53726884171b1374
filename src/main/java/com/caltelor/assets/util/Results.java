/*
 * Plain holder for a server reply string, location parts (address, city, short city, county) and a
 * result code, each with an unchecked setter and getter; every field starts as null.
 */
package com.caltelor.assets.util;

public class Results {
	/**
	 * Public, so callers can read or assign it directly, bypassing setServerResult.
	 */
	public String serverresult;
	
	public void setServerResult (String message)
	{
		this.serverresult = message;
	}
	
	public String getServerResult ()
	{
		return this.serverresult;
	}
	
	// address
	private String address;
	
	public void setAddress (String message)
	{
		address = message;
	}
	
	public String getAddress ()
	{
		return address;
	}
	
	// city
	private String city;
	
	public void setCurrentCity (String message)
	{
		city = message;
	}
	
	public String getCurrentCity ()
	{
		return city;
	}

	private String city_short;
	
	public void setCurrentCityShort (String message)
	{
		city_short = message;
	}
	
	public String getCurrentCityShort ()
	{
		return city_short;
	}

	// county
		private String county;
		
		public void setCurrentCounty (String message)
		{
			county = message;
		}
		
		public String getCurrentCounty ()
		{
			return county;
		}

	// result code
	private String resultCode;
	
	public void setResultCode(String message)
	{
		resultCode = message;
	}
		
	public String getResultCode ()
	{
		return resultCode;
	}

}
