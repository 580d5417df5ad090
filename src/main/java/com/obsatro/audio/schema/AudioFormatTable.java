package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;

/**
 * Audio format table.
 */
@SuppressWarnings("unused")
public final class AudioFormatTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static int create(a_2 builder,
                             int channel_config,
                             int encoding,
                             int sample_rate) {
        // Three slots are reserved; the fields go in as sample rate, encoding, then channel
        // config, which is the reverse of their slot order.
        builder.g(3);
        addSampleRate(builder, sample_rate);
        addEncoding(builder, encoding);
        addChannelConfig(builder, channel_config);
        return endTable(builder);
    }

    public static void addChannelConfig(a_2 builder, int channelConfig) {
        builder.b(0, channelConfig, 0);
    }

    public static void addEncoding(a_2 builder, int encoding) {
        builder.b(1, encoding, 0);
    }

    public static void addSampleRate(a_2 builder, int sampleRate) {
        builder.b(2, sampleRate, 0);
    }

    public int getChannelConfig() {
        int o = a(4);
        // Each getter reads its field at a vtable entry of 4 plus 2 times the slot number; an
        // absent field reads as 0.
        return o != 0 ? c.getInt(o + b) : 0;
    }

    /**
     * Initialize element.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public void init(int off,
                     ByteBuffer buf) {
        b = off;
        c = buf;
    }

    public int getEncoding() {
        int o = a(6);
        return o != 0 ? c.getInt(o + b) : 0;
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
        int o = a(8);
        return o != 0 ? c.getInt(o + b) : 0;
    }
}
