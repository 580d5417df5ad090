package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

/**
 * Struct holding two int values.
 */
public final class IntPairStruct extends Struct {

    public static int create(FlatBufferBuilder builder, int first, int second) {
        // The struct is aligned to 4 bytes and takes 8 bytes; second is written before first, so
        // first ends up at offset 0 and second at offset 4.
        builder.prep(4, 8);
        builder.putInt(second);
        builder.putInt(first);
        return builder.offset();
    }

    public int getFirst() {
        return bb.getInt(bb_pos + 0 /* first */);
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

    public int getSecond() {
        return bb.getInt(bb_pos + 4 /* second */);
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public IntPairStruct wrap(int off,
                              ByteBuffer buf) {
        init(off, buf);
        return this;
    }
}
