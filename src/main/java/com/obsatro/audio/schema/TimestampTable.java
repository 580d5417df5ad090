package com.obsatro.audio.schema;

import com.a.a.c;

@SuppressWarnings("unused")
public final class TimestampTable extends c {
  public long getTimestamp() {
    // Fields that are not present read as 0.
    int o = a(4);
    return o != 0 ? c.getLong(o + b) : 0;
  }
}
