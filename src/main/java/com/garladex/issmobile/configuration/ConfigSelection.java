package com.garladex.issmobile.configuration;

/**
 * Process-wide shared group and child index of the configuration list, created on first use.
 * Both start at -1.
 */
public class ConfigSelection {
    public static ConfigSelection instance;

    public static ConfigSelection getInstance()
    {
    	if (instance == null) 
    	{
    		instance = new ConfigSelection();
        }
        return instance;
    }

    public int groupIndex = -1,childIndex = -1;
}
