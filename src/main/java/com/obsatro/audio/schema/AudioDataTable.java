package com.obsatro.audio.schema;

import com.a.a.c;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioDataTable extends c {
    public int getFrameCount() {
        int o = a(4);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public int getChannelCount() {
        int o = a(6);
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public ByteBuffer getData() {
        // The data vector is returned as a ByteBuffer view with 1-byte elements.
        return a(8, 1);
    }

    public int getFlags() {
        int o;
        o = a(10);
        return o != 0 ? c.getInt(o + b) : 0;
    }
}
