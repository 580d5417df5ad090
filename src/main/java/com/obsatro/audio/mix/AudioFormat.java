package com.obsatro.audio.mix;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.schema.AudioFormatTable;

import java.util.Arrays;

/**
 * Audio format.
 */
public class AudioFormat {
    public final int mChannelConfig;
    public final int mEncoding;
    public final int mSampleRate;

    /**
     * Audio parameters.
     *
     * @param channelConfig Channel configuration.
     * @param encoding      Audio format.
     * @param sampleRate    Sample rate.
     */
    public AudioFormat(int channelConfig, int encoding, int sampleRate) {
        this.mChannelConfig = channelConfig;
        this.mEncoding = encoding;
        this.mSampleRate = sampleRate;
    }

    /**
     * Deserialization, see descriptions above.
     *
     * @param format Serialized audio format table.
     */
    public static AudioFormat from(AudioFormatTable format) {
        return new AudioFormat(format.getChannelConfig(),
                format.getEncoding(),
                format.getSampleRate());
    }

    /**
     * Serialize, see descriptions above.
     *
     * @param builder Table builder.
     * @return Offset to table.
     */
    public int serialize(FlatBufferBuilder builder) {
        return AudioFormatTable.create(builder,
                mChannelConfig, mEncoding, mSampleRate);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality covers all three fields, matching the fields used by hashCode.
        if (!(obj instanceof AudioFormat)) {
            return false;
        }
        AudioFormat audioFormat = (AudioFormat) obj;
        return mChannelConfig == audioFormat.mChannelConfig
                && mEncoding == audioFormat.mEncoding
                && mSampleRate == audioFormat.mSampleRate;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {mChannelConfig, mEncoding, mSampleRate});
    }

    @Override
    public String toString() {
        // No separator sits between the fields, so the numbers run straight into the next name.
        return "mChannelConfig=" + mChannelConfig
                + "mEncoding=" + mEncoding
                + "mSampleRate=" + mSampleRate;
    }
}
