package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;

/**
 * Audio Policy table.
 */
@SuppressWarnings("unused")
public final class AudioPolicyTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static int create(a_2 builder,
                             int policyId,
                             int mixesOffset) {
        // Two slots are reserved; the mixes vector offset goes in before the policy id.
        builder.g(2);
        addMixes(builder, mixesOffset);
        addPolicyId(builder, policyId);
        return endTable(builder);
    }

    public static int createOffsetVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        // Offsets are written last to first so that getMixes(j) returns the mixes in list order.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.e(data[i]);
        }
        return builder.b();
    }

    public static void addPolicyId(a_2 builder, int policyId) {
        builder.b(0, policyId, 0);
    }

    public static void addMixes(a_2 builder, int mixesOffset) {
        builder.c(1, mixesOffset, 0);
    }

    public int getPolicyId() {
        int o = a(4);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public AudioMixTable getMixAt(AudioMixTable output, int j) {
        int o = a(6);
        // Entry j sits 4 bytes apart from the others in the vector; the index is not
        // range-checked, and an absent vector gives null.
        return o != 0 ? output.wrap(b(e(o) + j * 4), c) : null;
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

    public int getMixesLength() {
        int o = a(6);
        // A missing mixes vector reads as length 0.
        return o != 0 ? d(o) : 0;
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
