/*
 * Writes and reads the channel mix table behind AudioMix: a channel id, an offset to an
 * AudioFormatTable and a vector of offsets to AudioMixingRuleTable entries. AudioMix.serialize
 * builds the format table and the rules vector first, because create needs their offsets. Readers
 * reach the nested tables by following the stored relative offsets.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Audio mix table.
 */
@SuppressWarnings("unused")
public final class AudioMixTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        // Vtable offsets 6 and 8 are the format and rules slots. The builder throws if either one
        // was not added, so a zero offset passed to create fails here because it is skipped as a
        // default.
        builder.required(o, 6);
        builder.required(o, 8);
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int channel_id,
                             int format,
                             int rules) {
        builder.startTable(3);
        addRules(builder, rules);
        addFormat(builder, format);
        addChannelId(builder, channel_id);
        return endTable(builder);
    }

    public static int createIntVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // The builder writes back to front, so elements go in from last to first and data[0]
        // becomes entry 0. Each offset is stored relative to its own position.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    // Channel ID.
    public static void addChannelId(FlatBufferBuilder builder, int channelId) {
        builder.addInt(0, channelId, 0);
    }

    // Audio format of the channel.
    public static void addFormat(FlatBufferBuilder builder, int format) {
        builder.addOffset(1, format, 0);
    }

    // Mixing rules of the channel.
    public static void addRules(FlatBufferBuilder builder, int rules) {
        builder.addOffset(2, rules, 0);
    }

    // Channel ID.
    public int getChannelId() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    // Audio format of the channel.
    public AudioFormatTable getFormatInto(AudioFormatTable output) {
        int o = __offset(6);
        return o != 0 ? output.wrap(__indirect(o + bb_pos), bb) : null;
    }

    // Audio format of the channel.
    public AudioFormatTable getFormat() {
        return getFormatInto(new AudioFormatTable());
    }

    // Mixing rules of the channel.
    public AudioMixingRuleTable getRuleInto(AudioMixingRuleTable output, int j) {
        int o = __offset(8);
        // The vector start plus j times 4 bytes locates entry j. __indirect then turns the stored
        // relative offset into the rule table's position. j must be below getRulesLength().
        return o != 0 ? output.wrap(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public AudioMixingRuleTable getRules(int j) {
        return getRuleInto(new AudioMixingRuleTable(), j);
    }

    public int getRulesLength() {
        int o;
        o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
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
