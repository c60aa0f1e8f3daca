package com.garladex.issmobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * The microphone for two-way talk: mono 16-bit PCM at 8000 Hz through an AudioRecord. One shared
 * instance; the talk thread calls start, then read while talking, then stop.
 */
public class AudioEngine {
	private static final int SAMPLE_RATE = 8000;
	private static AudioEngine instance = null;

	private AudioRecord recorder;

	public static synchronized AudioEngine getInstance() {
		if (instance == null) {
			instance = new AudioEngine();
		}
		return instance;
	}

	/**
	 * Starts recording; does nothing while already recording.
	 */
	public synchronized void start() {
		if (recorder != null) {
			return;
		}
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
			recorder.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills data from index offset with up to count samples and returns how many were read. The
	 * caller loops until it has a whole frame, so this never returns 0 or less: when the microphone
	 * gives nothing (no permission, not started), count samples of silence are returned after the
	 * time they would take to record.
	 */
	public int read(short[] data, int offset, int count) {
		AudioRecord r = recorder;
		int len = -1;
		if (r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			len = r.read(data, offset, count);
		}
		if (len <= 0) {
			Arrays.fill(data, offset, offset + count, (short) 0);
			try {
				Thread.sleep(count * 1000L / SAMPLE_RATE);
			} catch (InterruptedException e) {
			}
			len = count;
		}
		return len;
	}

	public synchronized void stop() {
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
		}
	}
}
