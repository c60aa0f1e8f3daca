/*
 * Maps device types to display names and defaults across two numberings: registered type values
 * (0, 1, 2, 3, 5) used by getTypeName and the default getters, and selection-list positions 0 to 4
 * used by getListTypeName, getTypeNames and getRegtype. getRegtype converts a position to a type;
 * for example position 2 gives type 5, whose getTypeName matches getListTypeName(2). Unknown
 * values get the same result as type or position 0.
 */
package com.garladex.issmobile.devicemanage;

public class DeviceTypeTable
{
	public final int IP_DOMAIN = 0;
	public final int DVR_GM = 1;
	public final int NVR = 2;
	public final int CLOUD_NVR = 3;
	public final int LAST_INDEX = 4;
	
	// name of a registered device type
	public String getTypeName(int index)
	{
		String ret = "IP/Domain";
		switch (index)
		{
		case IP_DOMAIN:
			ret = "IP/Domain";
			break;
		case DVR_GM:
			ret = "AHD DVR GM";
			break;
		case 5:
			ret = "AHD DVR Hi";
			break;
		case NVR:
			ret = "Diamond NVR";
			break;
		case CLOUD_NVR:
			ret = "Diamond NVR Cloud";
			break;
		default:
			break;
		}
		return ret;
	}

	public String[] getTypeNames()
	{
		// One name per list position from 0 through LAST_INDEX, five in all.
		String[] ret = new String[LAST_INDEX + 1];
		for (int i = 0; i < LAST_INDEX + 1; i++)
		{
			ret[i] = getListTypeName(i);
		}
		return ret;
	}

	// name at a position of the selection list, which orders types differently from their registered values
	public String getListTypeName(int index)
	{
		String ret = "IP/Domain";
		switch (index)
		{
		case IP_DOMAIN:
			ret = "IP/Domain";
			break;
		case DVR_GM:
			ret = "AHD DVR GM";
			break;
		case NVR:
			ret = "AHD DVR Hi";
			break;
		case CLOUD_NVR:
			ret = "Diamond NVR";
			break;
		case LAST_INDEX:
			ret = "Diamond NVR Cloud";
			break;
		default:
			break;
		}
		return ret;
	}
	
	// maps a position of the selection list to the registered device type
	public int getRegtype(int index){
		int id = 0;
		switch (index)
		{
		case IP_DOMAIN:
			id = 0;
			break;
		case DVR_GM:
			id = 1;
			break;
		case NVR:
			id = 5;
			break;
		case CLOUD_NVR:
			id = 2;
			break;
		case LAST_INDEX:
			id = 3;
			break;
		default:
			break;
		}
		return id;
	}

	public int getDefaultPort(int index)
	{
		// Keyed by registered type, so case 5 is a type value; type 3 gets port 0.
		int ret = 5000;
		switch (index)
		{
		case IP_DOMAIN:
			ret = 5000;
			break;
		case DVR_GM:
			ret = 8000;
			break;
		case NVR:
			ret = 6060;
			break;
		case CLOUD_NVR:
			ret = 0;
			break;
		case 5:
			ret = 34567;
			break;
		default:
			break;
		}
		return ret;
	}

	public int getDefaultStreamPort(int index)
	{
		// Only type 2 gets a separate stream port; every other type gets 0.
		int ret = 0;
		switch (index)
		{
		case NVR:
			ret = 7070;
			break;
		default:
			break;
		}
		return ret;
	}
	
	public String getDefaultAddress(int index)
	{
		String ret = "192.168.1.10";
		switch (index)
		{
		case IP_DOMAIN:
		case 5:
			ret = "192.168.1.10";
			break;
		case DVR_GM:
			ret = "192.168.1.88";
			break;
		case NVR:
		case CLOUD_NVR:
			ret = "192.168.1.30";
			break;
		default:
			break;
		}
		return ret;
	}
	
	public String getDefaultQrcodeId(int index)
	{
		String ret = "";

		return ret;
	}
	
	/**
	 * Every type gets the same user name, as the switch has only a default branch.
	 */
	public String getDefaultUsername(int index)
	{
		String ret = "";
		switch (index)
		{
		default:
		{
			ret = "admin";
			break;
		}
		}
		return ret;
	}
	
	public String getDefaultPassword(int index)
	{
		// Types 2 and 3 get a non-empty default password; all other types get an empty one.
		String ret = "";
		
		switch (index)
		{
		case NVR:
		case CLOUD_NVR:
			ret = "123456";
			break;
		case IP_DOMAIN:
		case 5:
			ret = "";
			break;
		case DVR_GM:
			ret = "";
			break;
		default:
			break;
		}
		return ret;
	}
}
