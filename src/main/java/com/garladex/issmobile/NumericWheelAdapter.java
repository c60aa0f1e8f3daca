package com.garladex.issmobile;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {
	
    /** The default max value */
    private static final int DEFAULT_MAX_VALUE = 9;

    /** The default min value */
    private static final int DEFAULT_MIN_VALUE = 0;

    private int minValue;
    private int maxValue;
    
    private String format;

	/**
	 * Defaults to the digits 0 to 9, ten items.
	 */
	public NumericWheelAdapter() {
        this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }
    
	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}
    
    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemCount() {
		// Inclusive range: 0..9 gives 10, and -5..5 gives 11.
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		String result = null;
		if (index >= 0 && index < getItemCount()) {
			int value = minValue + index;
			// Format goes through String.format, so "%02d" turns 5 into "05".
			result = format != null ? String.format(format, value) : Integer.toString(value);
		}
		return result;
	}

	public void setRange(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}
	
	/**
	 * Width of the widest number. For -12..5 that is 2 digits of "12" plus 1 for the minus sign,
	 * giving 3.
	 */
	public int getMaxLength() {
		int maxLength = Integer.toString(Math.max(Math.abs(maxValue),
				Math.abs(minValue)))
				.length();
		if (minValue < 0) {
			maxLength++;
		}
		return maxLength;
	}
}
