package com.obsatro.remotedisplay.audio;

import com.obsatro.audio.mix.AudioFormat;
import com.obsatro.audio.mix.AudioMix;

/**
 * An audio mix played on this device: the channel and format of the mix plus the Android stream
 * type (e.g. AudioManager.STREAM_MUSIC) its AudioTrack plays on. The stream stays local; only the
 * mix is sent to the source.
 */
public class StreamSession extends AudioMix {

    /**
     * Used by AudioChannel as the AudioTrack stream type, and printed by toString after the mix
     * fields.
     */
    public final int stream;

    public StreamSession(int channelId, AudioFormat format, int stream) {
        super(channelId, format);
        this.stream = stream;
    }

    @Override
    public String toString() {
        return super.toString() + " stream=" + stream;
    }
}
