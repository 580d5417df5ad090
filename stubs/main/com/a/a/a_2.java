package com.a.a;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

/**
 * Stand-in for the FlatBuffers builder under the short names the schema classes call; each alias
 * hands on to com.google.flatbuffers.FlatBufferBuilder.
 */
public class a_2 extends FlatBufferBuilder {
    public a_2(ByteBuffer buffer) {
        super(buffer);
    }

    public void g(int fields) {
        startTable(fields);
    }

    public int e() {
        return endTable();
    }

    public void b(int table, int field) {
        required(table, field);
    }

    public void a(int elemSize, int count, int alignment) {
        startVector(elemSize, count, alignment);
    }

    public int b() {
        return endVector();
    }

    public void d(int value) {
        addInt(value);
    }

    public void e(int offset) {
        addOffset(offset);
    }

    public void c(int value) {
        putInt(value);
    }

    public void a(int size, int additionalBytes) {
        prep(size, additionalBytes);
    }

    public int a() {
        return offset();
    }

    public void a(int slot, byte value, int defaultValue) {
        addByte(slot, value, defaultValue);
    }

    public void a(int slot, short value, int defaultValue) {
        addShort(slot, value, defaultValue);
    }

    public void a(int slot, long value, long defaultValue) {
        addLong(slot, value, defaultValue);
    }

    public void b(int slot, int value, int defaultValue) {
        addInt(slot, value, defaultValue);
    }

    public void c(int slot, int offset, int defaultValue) {
        addOffset(slot, offset, defaultValue);
    }

    public void d(int slot, int struct, int defaultValue) {
        addStruct(slot, struct, defaultValue);
    }

    public int d(ByteBuffer bytes) {
        return createByteVector(bytes);
    }

    public ByteBuffer f() {
        return dataBuffer();
    }
}
