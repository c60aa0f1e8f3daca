/*
 * Shows and edits the stored playback settings: a buffer delay slider from 0 to 3000 ms, a main or
 * sub stream choice, and a space choice of 1 to 4. onCreate finds the views and attaches
 * listeners, then loadSettings reads the stored values, writes back a default for any out-of-range
 * value, and checks the matching buttons. Radio changes go through one shared listener into
 * setStream or setSpace, which update both the cached field and SystemConfig. The slider saves
 * only when the user releases it. The back button and the back key both return to
 * ConfigurationActivity with the back transition.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garladex.issmobile.R;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.SystemConfig;

public class ConfigurationSetActivity extends Activity implements View.OnClickListener {
    private SystemConfig settings;
    private SeekBar bufferSeekBar;
    private TextView seekbarText;
    private SegmentRadioGroup spaceRadioGroup, streamRadioGroup;

    private DeviceDatabase deviceDatabase;

    /**
     * Because the minimum is 0 and setMax uses the maximum, slider progress equals the delay in
     * milliseconds.
     */
    private final int minBufferMs = 0, maxBufferMs = 3000;
    /**
     * Stream codes written through settings.setType and compared against the stored type in
     * loadSettings.
     */
    private final int mainStreamCode = 0;
    private final int subStreamCode = 1;

    ActivityTransitions transition = new ActivityTransitions();

    /**
     * Cached copies of the stored values; setStream compares against streamType to detect a real
     * change.
     */
    private int bufferMs = 0;
    private int streamType = 1;
    private int spaceIndex = 1;

    /*****************************************
     * Override Function
     * @param v
     ****************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.config_set_back_btn:
                startActivity(new Intent(ConfigurationSetActivity.this, ConfigurationActivity.class));
                finish();
                transition.applyBackTransition(ConfigurationSetActivity.this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_set);
        deviceDatabase = DatabaseManager.getInstance().getDeviceDatabase(this);

        findViewById(R.id.config_set_back_btn).setOnClickListener(this);

        bufferSeekBar = (SeekBar) findViewById(R.id.config_buffer_seekbar);
        seekbarText = (TextView) findViewById(R.id.config_seekbar_text);

        spaceRadioGroup = (SegmentRadioGroup) findViewById(R.id.config_space_bar);
        // Both groups share one listener, and it is attached before loadSettings, so the check
        // calls made there also run it.
        spaceRadioGroup.setOnCheckedChangeListener(checkedListener);

        streamRadioGroup = (SegmentRadioGroup) findViewById(R.id.config_stream_bar);
        streamRadioGroup.setOnCheckedChangeListener(checkedListener);

        loadSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyDown;
        // Handled the same as the back button; returning true stops the default back handling from
        // running as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(ConfigurationSetActivity.this, ConfigurationActivity.class));
            finish();
            transition.applyBackTransition(ConfigurationSetActivity.this);
            keyDown = true;
        } else {
            keyDown = super.onKeyDown(keyCode, event);
        }
        return keyDown;
    }

    /**
     * Function Helper
     */
    void loadSettings() {
        // settings must be assigned before any radio is checked, because the listener's setSpace
        // and setStream write through it.
        settings = new SystemConfig(ConfigurationSetActivity.this);
        bufferMs = settings.getBufferSize();
        spaceIndex = settings.getSpace();
        streamType = settings.getType();

        switch (streamType) {
            case mainStreamCode:
                streamRadioGroup.check(R.id.config_stream_main);
                break;
            case subStreamCode:
                streamRadioGroup.check(R.id.config_stream_sub);
                break;
            // Any stored type other than 0 or 1, for example 5, differs from the sub code, so
            // setStream saves sub and clears the live flags. The check that follows re-enters
            // setStream with an equal type and does nothing.
            default:
                setStream(subStreamCode, 9);
                streamRadioGroup.check(R.id.config_stream_sub);
                break;
        }

        // Clamp the stored buffer size into the seek bar's range
        if (bufferMs > maxBufferMs) {
            bufferMs = maxBufferMs;
            settings.setBufferSize(maxBufferMs);
        } else if (bufferMs < minBufferMs) {
            bufferMs = minBufferMs;
            settings.setBufferSize(minBufferMs);
        }

        bufferSeekBar.setMax(maxBufferMs);
        bufferSeekBar.setProgress(bufferMs + minBufferMs);
        // The listener is attached after setProgress, so the initial label comes from the setText
        // below and not from onProgressChanged.
        bufferSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        seekbarText.setText(bufferMs + "ms");

        switch (spaceIndex) {
            case 1:
                spaceRadioGroup.check(R.id.config_radio_one);
                break;
            case 2:
                spaceRadioGroup.check(R.id.config_radio_two);
                break;
            case 3:
                spaceRadioGroup.check(R.id.config_radio_three);
                break;
            case 4:
                spaceRadioGroup.check(R.id.config_radio_four);
                break;
            // Out-of-range spaces are reset to 1 and saved before the first radio is checked.
            default:
                setSpace(1);
                spaceRadioGroup.check(R.id.config_radio_one);
                break;
        };
    }

    /**
     * Function Helper set Space
     */
    void setSpace(int spaceIndex) {
        settings.setSpace(spaceIndex);
        this.spaceIndex = spaceIndex;
    }

    void setStream(int streamType, int quality) {
        // When loadSettings checks the already stored stream, the types are equal and neither the
        // dialog nor the flag clearing happens.
        if (this.streamType != streamType) {
            // The notice is shown only when switching to the main stream.
            if (streamType == mainStreamCode) {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.OnlySupport1Channel))
                        .setNegativeButton(R.string.OK, null).show();
            }
            settings.setType(streamType);
            this.streamType = streamType;
            // The device database's live flags are cleared on every real change of stream type.
            deviceDatabase.clearLiveFlags();
        }
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows every move, but the value is saved only when tracking stops.
            seekbarText.setText(progress + "ms");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            settings.setBufferSize(seekBar.getProgress());
        }
    }

    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.config_stream_main:
                    setStream(mainStreamCode,1);
                    break;
                case R.id.config_stream_sub:
                    setStream(subStreamCode,9);
                    break;
                case R.id.config_radio_one:
                    setSpace(1);
                    break;
                case R.id.config_radio_two:
                    setSpace(2);
                    break;
                case R.id.config_radio_three:
                    setSpace(3);
                    break;
                case R.id.config_radio_four:
                    setSpace(4);
                    break;
            }
        }
    };
}
