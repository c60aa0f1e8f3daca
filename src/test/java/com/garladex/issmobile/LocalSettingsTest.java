/*
 * Changes the buffer, stream and recording-space choices on the local settings screen. It then
 * starts the screen again and reads SystemConfig to check that all three were stored.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.garladex.issmobile.configuration.ConfigurationSetActivity;

import org.junit.Test;

/** J38: buffer, main/sub stream and recording space, kept across restarts. */
public class LocalSettingsTest extends SettingsCase {

	@Test
	public void choicesAreKeptAcrossRestarts() {
		DeviceInfo dvr = storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		// The device is marked live, so the later check can see that switching to main stream
		// clears the live flag on its first channel.
		db().updateLiveState(dvr.id, 1, 1);
		ConfigurationSetActivity set = start(ConfigurationSetActivity.class);
		SeekBar buffer = (SeekBar) set.findViewById(R.id.config_buffer_seekbar);
		assertEquals(300, buffer.getProgress());
		assertEquals("300ms", text(set, R.id.config_seekbar_text));
		// setProgress is wrapped in the start and stop tracking calls that a drag makes. The label
		// shows the new value afterwards.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(buffer).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(buffer);
		buffer.setProgress(1200);
		drag.onStopTrackingTouch(buffer);
		assertEquals("1200ms", text(set, R.id.config_seekbar_text));
		assertEquals(R.id.config_stream_sub, ((RadioGroup) set.findViewById(R.id.config_stream_bar)).getCheckedRadioButtonId());
		click(set, R.id.config_stream_main);
		assertEquals("Main stream supports only one channel at a time",
				shadowOf(dialog()).getMessage().toString());
		// After choosing main stream, the first channel of the first stored device is no longer
		// live.
		assertEquals(0, devices(-1).get(0).getDeviceItemInfoVector().get(0).getIsLive());
		// The third space option, which SystemConfig later reads back as 3.
		click(set, R.id.config_radio_three);

		ConfigurationSetActivity again = start(ConfigurationSetActivity.class);
		assertEquals(1200, ((SeekBar) again.findViewById(R.id.config_buffer_seekbar)).getProgress());
		assertEquals("1200ms", text(again, R.id.config_seekbar_text));
		assertEquals(R.id.config_stream_main, ((RadioGroup) again.findViewById(R.id.config_stream_bar)).getCheckedRadioButtonId());
		assertEquals(R.id.config_radio_three, ((RadioGroup) again.findViewById(R.id.config_space_bar)).getCheckedRadioButtonId());
		assertEquals(1200, new SystemConfig(app).getBufferSize());
		assertEquals(3, new SystemConfig(app).getSpace());
	}
}
