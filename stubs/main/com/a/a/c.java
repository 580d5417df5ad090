package com.a.a;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Stand-in for the FlatBuffers table base under the short names the schema classes use: the
 * schema classes set b (table position) and c (buffer) themselves, and each accessor hands on to
 * com.google.flatbuffers.Table at that position.
 */
public class c extends Table {
    public int b;
    public ByteBuffer c;

    private void sync() {
        __reset(b, c);
    }

    protected int a(int vtableOffset) {
        sync();
        return __offset(vtableOffset);
    }

    protected int b(int offset) {
        sync();
        return __indirect(offset);
    }

    protected String c(int offset) {
        sync();
        return __string(offset);
    }

    protected int d(int offset) {
        sync();
        return __vector_len(offset);
    }

    protected int e(int offset) {
        sync();
        return __vector(offset);
    }

    protected ByteBuffer a(int vectorOffset, int elemSize) {
        sync();
        return __vector_as_bytebuffer(vectorOffset, elemSize);
    }

    protected c a(c table, int offset) {
        sync();
        __union(table, offset + b);
        table.b = table.bb_pos;
        table.c = c;
        return table;
    }
}
