package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.b;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class IntStruct extends b {
  public IntStruct() {
    super();
  }

  public int getValue() {
    // The struct holds a single int at its start offset.
    return b.getInt(a + 0);
  }

  public void initAt(int j, ByteBuffer bb) {
    a = j;
    b = bb;
  }

  public IntStruct wrapAt(int j, ByteBuffer bb) {
    initAt(j, bb);
    return this;
  }

  public static int createValue(a_2 builder, int value) {
    // Reserves four bytes at four-byte alignment before writing the value.
    builder.a(4, 4);
    builder.c(value);
    return builder.a();
  }
}
