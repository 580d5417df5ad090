package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioMixerTable extends Table {
    public int getCount() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public IntPairStruct getPairInto(IntPairStruct output) {
        int o = __offset(6);
        // The struct is stored inline, so it is wrapped at the field position itself without
        // following an offset; an absent field gives null.
        return o != 0 ? output.wrap(o + bb_pos, bb) : null;
    }

    public IntPairStruct getPair() {
        return getPairInto(new IntPairStruct());
    }

    public int getRate() {
        int o;
        o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getLevels(int j) {
        int o = __offset(10);
        // Element j is read at 4 bytes per entry; an absent vector gives 0 rather than an error.
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int getLevelsLength() {
        int o;
        o = __offset(10);
        // A missing levels vector reads as length 0.
        return o != 0 ? __vector_len(o) : 0;
    }

    public short getGain() {
        int o;
        o = __offset(12);
        // Gain and mode are 16-bit fields; an absent field reads as 0.
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public short getMode() {
        int o;
        o = __offset(14);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public int getDepth() {
        int o;
        o = __offset(16);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public ByteBuffer getPayload() {
        return __vector_as_bytebuffer(18, 1);
    }

    public int getExtra() {
        int o;
        o = __offset(20);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
