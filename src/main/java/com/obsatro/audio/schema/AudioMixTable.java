package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;

/**
 * Audio mix table.
 */
@SuppressWarnings("unused")
public final class AudioMixTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        // The format in slot 1 and the rules in slot 2 are checked here as required fields.
        builder.b(o, 6);
        builder.b(o, 8);
        return o;
    }

    public static int create(a_2 builder,
                             int channel_id,
                             int format,
                             int rules) {
        // Three field slots are reserved; the fields are added in reverse slot order before the
        // table is closed.
        builder.g(3);
        addRules(builder, rules);
        addFormat(builder, format);
        addChannelId(builder, channel_id);
        return endTable(builder);
    }

    public static int createIntVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        // Elements are written last to first, so the vector reads back in the original order.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.e(data[i]);
        }
        return builder.b();
    }

    // Channel ID.
    public static void addChannelId(a_2 builder, int channelId) {
        builder.b(0, channelId, 0);
    }

    // Audio format of the channel.
    public static void addFormat(a_2 builder, int format) {
        builder.c(1, format, 0);
    }

    // Mixing rules of the channel.
    public static void addRules(a_2 builder, int rules) {
        builder.c(2, rules, 0);
    }

    // Channel ID.
    public int getChannelId() {
        int o = a(4);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    // Audio format of the channel.
    public AudioFormatTable getFormatInto(AudioFormatTable output) {
        int o = a(6);
        return o != 0 ? output.wrap(b(o + b), c) : null;
    }

    // Audio format of the channel.
    public AudioFormatTable getFormat() {
        return getFormatInto(new AudioFormatTable());
    }

    // Mixing rules of the channel.
    public AudioMixingRuleTable getRuleInto(AudioMixingRuleTable output, int j) {
        int o = a(8);
        // Element j is found at 4 bytes per entry from the vector start and then followed to its
        // rule table. The index is not range-checked.
        return o != 0 ? output.wrap(b(e(o) + j * 4), c) : null;
    }

    public AudioMixingRuleTable getRules(int j) {
        return getRuleInto(new AudioMixingRuleTable(), j);
    }

    public int getRulesLength() {
        int o;
        o = a(8);
        // A missing rules vector reads as length 0.
        return o != 0 ? d(o) : 0;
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

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioMixTable wrap(int off,
                              ByteBuffer buf) {
        init(off, buf);
        return this;
    }

}
