package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class SessionMessage extends c {
  public SessionMessage() {
    super();
  }

  /**
   * Number of entries in the vector read by {@link #getOffsetAt}.
   */
  public int getChannel() {
    int o = a(12);
    return o != 0 ? d(o) : 0;
  }

  public int getSizeAt(int j) {
    int o = a(8);
    // No bounds check; j must stay below the count given by getStatus.
    return o != 0 ? c.getInt(e(o) + j * 4) : 0;
  }

  public int getOffsetAt(int j) {
    int o = a(12);
    // No bounds check; j must stay below the count given by getChannel.
    return o != 0 ? c.getInt(e(o) + j * 4) : 0;
  }

  public static int createIntVector(a_2 builder, int[] data) {
    // Elements are written last to first because the builder grows backward, so the vector reads
    // in array order.
    builder.a(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.d(data[i]);
    return builder.b();
  }

  public static void startSessionTable(a_2 builder) {
    // Five field slots.
    builder.g(5);
  }

  public static void addVersion(a_2 builder, int version) {
    builder.d(0, version, 0);
  }

  public static void addTimestamp(a_2 builder, long timestamp) {
    builder.a(3, timestamp, 0L);
  }

  /**
   * Fields at offsets 4, 6 and 8 must be present.
   */
  public static int endSessionTable(a_2 builder) {
    int end = builder.e();
    builder.b(end, 4);
    builder.b(end, 6);
    builder.b(end, 8);
    return end;
  }

  public static int createIntVectorCopy(a_2 builder, int[] data) {
    builder.a(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.d(data[i]);
    return builder.b();
  }

  public static void addSessionId(a_2 builder, int sessionId) {
    builder.c(1, sessionId, 0);
  }

  public static void addChannel(a_2 builder, int channel) {
    builder.c(2, channel, 0);
  }

  public static void addStatus(a_2 builder, int status) {
    builder.c(4, status, 0);
  }

  public AudioNameTable readInfo(AudioNameTable audioName) {
    int o = a(6);
    // Follows the stored offset to the nested table; null when absent.
    return o != 0 ? audioName.wrap(b(o + b), c) : null;
  }

  public IntStruct getPayload() {
    return readPayload(new IntStruct());
  }

  public IntStruct readPayload(IntStruct intStruct) {
    int o = a(4);
    // The struct is stored inline in the table, so no offset is followed.
    return o != 0 ? intStruct.wrapAt(o + b, c) : null;
  }

  public AudioNameTable getInfo() {
    return readInfo(new AudioNameTable());
  }

  /**
   * Number of entries in the vector read by {@link #getSizeAt}.
   */
  public int getStatus() {
    int o = a(8);
    return o != 0 ? d(o) : 0;
  }

  public long getTimestamp() {
    int o = a(10);
    return o != 0 ? c.getLong(o + b) : 0;
  }
}
