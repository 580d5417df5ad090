/*
 * Read-only view of a byte payload vector in slot 0 and an int size at vtable offset 8, which is
 * slot 2. getPayload returns null when the vector is absent.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Audio payload with its size.
 */
@SuppressWarnings("unused")
public final class AudioPayloadTable extends Table {

    public ByteBuffer getPayload() {
        return __vector_as_bytebuffer(4, 1);
    }

    public int getSize() {
        int o;
        o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
