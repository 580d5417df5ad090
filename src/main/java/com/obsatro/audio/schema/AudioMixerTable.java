/*
 * Read-only view over a table holding a code, an inline pair of ints, a video type, an int vector
 * of allowed values, 16-bit content id and orientation fields, a bit rate, a byte vector and an
 * extra int. Absent fields read as 0 or null.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioMixerTable extends Table {
    public int getCode() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public IntPairStruct getSizeInto(IntPairStruct output) {
        int o = __offset(6);
        // The pair is an inline struct, so it is wrapped at the field's own position with no
        // __indirect step. Returns null when it is absent.
        return o != 0 ? output.wrap(o + bb_pos, bb) : null;
    }

    public IntPairStruct getSize() {
        return getSizeInto(new IntPairStruct());
    }

    public int getVideoType() {
        int o;
        o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getAllowedValues(int j) {
        int o = __offset(10);
        // Entry j is at the vector start plus j times 4. A missing vector returns 0 for any j.
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int getAllowedValuesLength() {
        int o;
        o = __offset(10);
        // A missing allowed values vector reads as length 0.
        return o != 0 ? __vector_len(o) : 0;
    }

    public short getContentId() {
        int o;
        o = __offset(12);
        // Content id and orientation are 16-bit fields; an absent field reads as 0.
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public short getOrientation() {
        int o;
        o = __offset(14);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public int getBitRate() {
        int o;
        o = __offset(16);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public ByteBuffer getCsd() {
        return __vector_as_bytebuffer(18, 1);
    }

    public int getExtra() {
        int o;
        o = __offset(20);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
