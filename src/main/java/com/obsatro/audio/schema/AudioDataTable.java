/*
 * Read-only view over a table with a frame count, a channel count, a byte data vector and flags;
 * an absent int field reads as 0.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioDataTable extends Table {
    public int getFrameCount() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getChannelCount() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public ByteBuffer getData() {
        // Returns null when the data vector is absent.
        return __vector_as_bytebuffer(8, 1);
    }

    public int getFlags() {
        int o;
        o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
