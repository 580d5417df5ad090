package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class SessionMessage extends Table {
  public SessionMessage() {
    super();
  }

  /**
   * Number of entries in the vector read by {@link #getOffsetAt}.
   */
  public int getChannel() {
    int o = __offset(12);
    return o != 0 ? __vector_len(o) : 0;
  }

  public int getSizeAt(int j) {
    int o = __offset(8);
    // No bounds check; j must stay below the count given by getStatus.
    return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
  }

  public int getOffsetAt(int j) {
    int o = __offset(12);
    // No bounds check; j must stay below the count given by getChannel.
    return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
  }

  public static int createIntVector(FlatBufferBuilder builder, int[] data) {
    // Elements are written last to first because the builder grows backward, so the vector reads
    // in array order.
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
    return builder.endVector();
  }

  public static void startSessionTable(FlatBufferBuilder builder) {
    // Five field slots.
    builder.startTable(5);
  }

  public static void addVersion(FlatBufferBuilder builder, int version) {
    builder.addStruct(0, version, 0);
  }

  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) {
    builder.addLong(3, timestamp, 0L);
  }

  /**
   * Fields at offsets 4, 6 and 8 must be present.
   */
  public static int endSessionTable(FlatBufferBuilder builder) {
    int end = builder.endTable();
    builder.required(end, 4);
    builder.required(end, 6);
    builder.required(end, 8);
    return end;
  }

  public static int createIntVectorCopy(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
    return builder.endVector();
  }

  public static void addSessionId(FlatBufferBuilder builder, int sessionId) {
    builder.addOffset(1, sessionId, 0);
  }

  public static void addChannel(FlatBufferBuilder builder, int channel) {
    builder.addOffset(2, channel, 0);
  }

  public static void addStatus(FlatBufferBuilder builder, int status) {
    builder.addOffset(4, status, 0);
  }

  public AudioNameTable readInfo(AudioNameTable audioName) {
    int o = __offset(6);
    // Follows the stored offset to the nested table; null when absent.
    return o != 0 ? audioName.wrap(__indirect(o + bb_pos), bb) : null;
  }

  public IntStruct getPayload() {
    return readPayload(new IntStruct());
  }

  public IntStruct readPayload(IntStruct intStruct) {
    int o = __offset(4);
    // The struct is stored inline in the table, so no offset is followed.
    return o != 0 ? intStruct.wrapAt(o + bb_pos, bb) : null;
  }

  public AudioNameTable getInfo() {
    return readInfo(new AudioNameTable());
  }

  /**
   * Number of entries in the vector read by {@link #getSizeAt}.
   */
  public int getStatus() {
    int o = __offset(8);
    return o != 0 ? __vector_len(o) : 0;
  }

  public long getTimestamp() {
    int o = __offset(10);
    return o != 0 ? bb.getLong(o + bb_pos) : 0;
  }
}
