/*
 * Writes and reads the policy table behind AudioPolicy: a policy id and a vector of offsets to
 * AudioMixTable entries. AudioPolicy.serialize builds every mix table, passes their offsets to
 * createOffsetVector, then gives the vector offset to create. Readers take getMixesLength and
 * fetch each mix with getMixes.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Audio Policy table.
 */
@SuppressWarnings("unused")
public final class AudioPolicyTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int policyId,
                             int mixesOffset) {
        builder.startTable(2);
        // The mixes vector must already be finished here. A policy id of 0 equals the default, so
        // it is not stored but still reads back as 0.
        addMixes(builder, mixesOffset);
        addPolicyId(builder, policyId);
        return endTable(builder);
    }

    public static int createOffsetVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Entries go in last to first because the builder grows downward, so data[0] ends up as
        // entry 0.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    public static void addPolicyId(FlatBufferBuilder builder, int policyId) {
        builder.addInt(0, policyId, 0);
    }

    public static void addMixes(FlatBufferBuilder builder, int mixesOffset) {
        builder.addOffset(1, mixesOffset, 0);
    }

    public int getPolicyId() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public AudioMixTable getMixAt(AudioMixTable output, int j) {
        int o = __offset(6);
        // getMixes wraps a new AudioMixTable on each call, while this method can reuse one.
        // Returns null when the vector is missing.
        return o != 0 ? output.wrap(__indirect(__vector(o) + j * 4), bb) : null;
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

    public int getMixesLength() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioPolicyTable wrap(int off,
                                 ByteBuffer buf) {
        init(off, buf);
        return this;
    }

    public AudioMixTable getMixes(int j) {
        return getMixAt(new AudioMixTable(), j);
    }
}
