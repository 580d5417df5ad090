/*
 * Writes and reads the channel configuration, encoding and sample rate table that AudioFormat
 * serializes to and reads from. create opens a three-slot table, adds the three ints and closes
 * it, and the getters read the same fields back through vtable offsets 4, 6 and 8, which map to
 * slots 0, 1 and 2.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Audio format table.
 */
@SuppressWarnings("unused")
public final class AudioFormatTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        // No field is required, so a table whose values all equal their defaults still closes
        // without error.
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int channel_config,
                             int encoding,
                             int sample_rate) {
        builder.startTable(3);
        // Fields are added in reverse slot order, which is valid because each add records its own
        // slot. A value of 0 equals the default and is not written, so it still reads back as 0.
        addSampleRate(builder, sample_rate);
        addEncoding(builder, encoding);
        addChannelConfig(builder, channel_config);
        return endTable(builder);
    }

    public static void addChannelConfig(FlatBufferBuilder builder, int channelConfig) {
        builder.addInt(0, channelConfig, 0);
    }

    public static void addEncoding(FlatBufferBuilder builder, int encoding) {
        builder.addInt(1, encoding, 0);
    }

    public static void addSampleRate(FlatBufferBuilder builder, int sampleRate) {
        builder.addInt(2, sampleRate, 0);
    }

    public int getChannelConfig() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Initialize element.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public void init(int off,
                     ByteBuffer buf) {
        __reset(off, buf);
    }

    public int getEncoding() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioFormatTable wrap(int off,
                                 ByteBuffer buf) {
        init(off, buf);
        return this;
    }

    public int getSampleRate() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
