package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.b;

import java.nio.ByteBuffer;

/**
 * Struct holding two int values.
 */
public final class IntPairStruct extends b {

    public static int create(a_2 builder, int first, int second) {
        // The struct is aligned to 4 bytes and takes 8 bytes; second is written before first, so
        // first ends up at offset 0 and second at offset 4.
        builder.a(4, 8);
        builder.c(second);
        builder.c(first);
        return builder.a();
    }

    public int getFirst() {
        return b.getInt(a + 0 /* first */);
    }

    /**
     * Initialize element.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public void init(int off,
                     ByteBuffer buf) {
        a = off;
        b = buf;
    }

    public int getSecond() {
        return b.getInt(a + 4 /* second */);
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
