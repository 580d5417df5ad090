/*
 * Reads and writes a FlatBuffers struct holding one int; createValue writes it inline, and
 * getValue reads it at the position set by wrapAt.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class IntStruct extends Struct {
  public IntStruct() {
    super();
  }

  public int getValue() {
    return bb.getInt(bb_pos + 0);
  }

  public void initAt(int j, ByteBuffer bb) {
    __reset(j, bb);
  }

  public IntStruct wrapAt(int j, ByteBuffer bb) {
    initAt(j, bb);
    return this;
  }

  public static int createValue(FlatBufferBuilder builder, int value) {
    // Pads to 4-byte alignment with room for the 4-byte int.
    builder.prep(4, 4);
    builder.putInt(value);
    return builder.offset();
  }
}
