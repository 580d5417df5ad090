package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Audio mixing rule table.
 */
@SuppressWarnings("unused")
public final class AudioMixingRuleTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int usage,
                             int rule) {
        // Two slots are reserved; the rule (slot 1) is added before the usage (slot 0).
        builder.startTable(2);
        addRule(builder, rule);
        addUsage(builder, usage);
        return endTable(builder);
    }

    // Audio usage.
    public static void addUsage(FlatBufferBuilder builder, int usage) {
        builder.addInt(0, usage, 0);
    }

    // Rule to use for this usage.
    public static void addRule(FlatBufferBuilder builder, int rule) {
        builder.addInt(1, rule, 0);
    }

    // Audio usage.
    public int getUsage() {
        int o = __offset(4);
        // An absent usage or rule reads as 0.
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

    // Rule to use for this usage.
    public int getRule() {
        int o;
        o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioMixingRuleTable wrap(int off,
                                     ByteBuffer buf) {
        init(off, buf);
        return this;
    }

}
