/*
 * Reads a FlatBuffers table whose slot 0 holds a long session uuid, or 0 when absent.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class TimestampTable extends Table {
  public long getSessionUuid() {
    int o = __offset(4);
    return o != 0 ? bb.getLong(o + bb_pos) : 0;
  }
}
