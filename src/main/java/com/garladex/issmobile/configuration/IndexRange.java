package com.garladex.issmobile.configuration;

/**
 * Process-wide shared start and end index, created on first use. Both start at -1.
 */
public class IndexRange {
    public static IndexRange instance;

    public static IndexRange getInstance()
    {
    	if (instance == null) 
    	{
    		instance = new IndexRange();
        }
        return instance;
    }

    public int startIndex = -1,endIndex = -1;
}
