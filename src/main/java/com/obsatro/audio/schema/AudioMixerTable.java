package com.obsatro.audio.schema;

import com.a.a.c;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioMixerTable extends c {
    public int getCount() {
        int o = a(4);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public IntPairStruct getPairInto(IntPairStruct output) {
        int o = a(6);
        // The struct is stored inline, so it is wrapped at the field position itself without
        // following an offset; an absent field gives null.
        return o != 0 ? output.wrap(o + b, c) : null;
    }

    public IntPairStruct getPair() {
        return getPairInto(new IntPairStruct());
    }

    public int getRate() {
        int o;
        o = a(8);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public int getLevels(int j) {
        int o = a(10);
        // Element j is read at 4 bytes per entry; an absent vector gives 0 rather than an error.
        return o != 0 ? c.getInt(e(o) + j * 4) : 0;
    }

    public int getLevelsLength() {
        int o;
        o = a(10);
        // A missing levels vector reads as length 0.
        return o != 0 ? d(o) : 0;
    }

    public short getGain() {
        int o;
        o = a(12);
        // Gain and mode are 16-bit fields; an absent field reads as 0.
        return o != 0 ? c.getShort(o + b) : 0;
    }

    public short getMode() {
        int o;
        o = a(14);
        return o != 0 ? c.getShort(o + b) : 0;
    }

    public int getDepth() {
        int o;
        o = a(16);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public ByteBuffer getPayload() {
        return a(18, 1);
    }

    public int getExtra() {
        int o;
        o = a(20);
        return o != 0 ? c.getInt(o + b) : 0;
    }
}
