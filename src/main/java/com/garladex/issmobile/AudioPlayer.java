package com.garladex.issmobile;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the mono 16-bit PCM that the audio callbacks deliver, through an AudioTrack.
 * canPlay opens the track for the callback's rate (again after a stop, or when the rate changes),
 * play writes the bytes, and stop releases the track. The decode threads play while the UI and
 * command threads stop, so the three are synchronized; the same player can start again after a
 * stop.
 */
public class AudioPlayer {
	private AudioTrack track;
	private int trackRate;

	/**
	 * Returns false, and plays nothing, for a rate the AudioTrack does not take.
	 */
	public synchronized boolean canPlay(int rate) {
		if (track != null && trackRate == rate) {
			return true;
		}
		stop();
		int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize <= 0) {
			return false;
		}
		try {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			track = null;
			return false;
		}
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			track = null;
			return false;
		}
		trackRate = rate;
		track.play();
		return true;
	}

	public synchronized void play(byte[] data, int length) {
		if (track != null) {
			track.write(data, 0, length);
		}
	}

	/**
	 * Safe to call repeatedly and when nothing plays.
	 */
	public synchronized void stop() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
