package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;

/**
 * Audio mixing rule table.
 */
@SuppressWarnings("unused")
public final class AudioMixingRuleTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static int create(a_2 builder,
                             int usage,
                             int rule) {
        // Two slots are reserved; the rule (slot 1) is added before the usage (slot 0).
        builder.g(2);
        addRule(builder, rule);
        addUsage(builder, usage);
        return endTable(builder);
    }

    // Audio usage.
    public static void addUsage(a_2 builder, int usage) {
        builder.b(0, usage, 0);
    }

    // Rule to use for this usage.
    public static void addRule(a_2 builder, int rule) {
        builder.b(1, rule, 0);
    }

    // Audio usage.
    public int getUsage() {
        int o = a(4);
        // An absent usage or rule reads as 0.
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

    // Rule to use for this usage.
    public int getRule() {
        int o;
        o = a(6);
        return o != 0 ? c.getInt(o + b) : 0;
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
