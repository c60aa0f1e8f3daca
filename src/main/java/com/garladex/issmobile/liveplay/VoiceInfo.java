/*
 * Holds four audio parameters as public fields; setVoiceInfo sets them all in one call.
 */
package com.garladex.issmobile.liveplay;

public class VoiceInfo {
    public int sample;
    public int bit_width;
    public int encode_type;
    public int frame_size;

    public void setVoiceInfo(int sample, int bit_width, int encode_type, int frame_size) {
        this.sample = sample;
        this.bit_width = bit_width;
        this.encode_type = encode_type;
        this.frame_size = frame_size;
    }
}
