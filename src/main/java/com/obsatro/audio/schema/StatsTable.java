/*
 * Reads a seven-slot FlatBuffers table: a byte vector, int flags, a long time, two shorts and two
 * int touch times. Scalars read as 0 when absent.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class StatsTable extends Table {
  public ByteBuffer getData() {
    // Slot 0 is viewed as 1-byte elements; the result is null when the vector is absent.
    return __vector_as_bytebuffer(4, 1);
  }

  public int getFlags() {
    int o = __offset(6);
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }

  public long getTimeUs() {
    int o = __offset(8);
    return o != 0 ? bb.getLong(o + bb_pos) : 0;
  }

  public short getFrameNumber() {
    int o = __offset(10);
    return o != 0 ? bb.getShort(o + bb_pos) : 0;
  }

  public short getContentId() {
    int o = __offset(12);
    return o != 0 ? bb.getShort(o + bb_pos) : 0;
  }

  public int getTouchDownTime() {
    int o = __offset(14);
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }

  public int getTouchUpTime() {
    int o = __offset(16);
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }
}
