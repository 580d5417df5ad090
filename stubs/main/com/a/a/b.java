package com.a.a;

import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

/**
 * Stand-in for the FlatBuffers struct base under the short names the schema classes use: a
 * (position) and b (buffer), set by the schema classes themselves.
 */
public class b extends Struct {
    public int a;
    public ByteBuffer b;
}
