package com.garladex.issmobile.playback;

/**
 * Represents a single timeslot with UI helper methods
 *
 */
public class TimeSlot {
	/** Hour value of the time slot */
	private int hour;

	private int minute;

	private int second;

	private float position;

	private float rangeStart;

	private float rangeEnd;

	private String label;

	/**
	 * Splits the offset into hour, minute and second; e.g. 3725 gives 01:02:05. The position stays
	 * at pos until setPosition is called.
	 */
	TimeSlot(int pos, int offsetInSeconds) {
		position = pos;
		hour = offsetInSeconds / (60 * 60);
		minute = (offsetInSeconds % (60 * 60)) / 60;
		second = (offsetInSeconds % (60 * 60)) % 60;
		label = String.format("%02d:%02d", hour, minute);
	}

	/**
	 * Returns the time slot's hour
	 *
	 * @return Time slot's hour value
	 */
	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return  second;
	}

	public float getPosition() {
		return position;
	}

	/**
	 * Wraps a position by one cycle length; e.g. with a range of 0 to 4800, -1700 becomes 3100. A
	 * position more than one cycle outside is wrapped only once.
	 */
	public void setPosition(float left) {
		// When a timeslot is set at beyond the operating range
		// in the negative direction then shift it to the positive end
		if (left < rangeStart) {
			float diff = rangeStart - left;
			left = rangeEnd - diff;
		}

		// When a timeslot is set at beyond the operating range in
		// the positive direction then shift it to the negative end
		if (left > rangeEnd) {
			float diff = left - rangeEnd;
			left = rangeStart + diff;
		}

		position = left;
	}

	public String getLabel() {
		return label;
	}

	public void setRange(float start, float end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Modes 1, 2 and 3 match the hour, minute and second views. Any other value keeps the current
	 * label.
	 */
	public void updateLabel(int viewMode) {
		if (viewMode == 1) {
			label = String.format("%02d:%02d", hour, minute);
		} else if (viewMode == 2) {
			label = String.format("%02d", minute);
		} else if (viewMode == 3) {
			label = String.format("%02d", second);
		}
	}

	public boolean isInRange(float start, float end) {
		return (position >= start && position <= end);
	}
}
