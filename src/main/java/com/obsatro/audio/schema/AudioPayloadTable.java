package com.obsatro.audio.schema;

import com.a.a.c;

import java.nio.ByteBuffer;

/**
 * Audio payload with its size.
 */
@SuppressWarnings("unused")
public final class AudioPayloadTable extends c {

    public ByteBuffer getPayload() {
        // The payload vector is returned as a ByteBuffer view with 1-byte elements.
        return a(4, 1);
    }

    public int getSize() {
        int o;
        o = a(8);
        return o != 0 ? c.getInt(o + b) : 0;
    }
}
