package com.obsatro.audio.schema;

import com.a.a.c;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class StatsTable extends c {
  public ByteBuffer getData() {
    // Vector of one-byte elements, field offset 4.
    return a(4, 1);
  }

  public int getSequence() {
    int o = a(6);
    // Absent fields read as 0, so a stored 0 cannot be told apart from a missing one.
    return o != 0 ? c.getInt(o + b) : 0;
  }

  public long getTimeNanos() {
    int o = a(8);
    return o != 0 ? c.getLong(o + b) : 0;
  }

  public short getFlags() {
    int o = a(10);
    return o != 0 ? c.getShort(o + b) : 0;
  }

  public short getKind() {
    int o = a(12);
    return o != 0 ? c.getShort(o + b) : 0;
  }

  public int getSize() {
    int o = a(14);
    return o != 0 ? c.getInt(o + b) : 0;
  }

  public int getCount() {
    int o = a(16);
    return o != 0 ? c.getInt(o + b) : 0;
  }
}
