/*
 * Writes a FlatBuffers table with an int session id in slot 0, a byte type in slot 1 and a body
 * offset in slot 2. createHeader runs startTable, the three adds and endHeader in one call, and
 * the body object must be finished before it starts.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class HeaderBuilder extends Table {
  public HeaderBuilder() {
    super();
  }

  /**
   * Vtable offset 8 is slot 2 (4 + 2 × 2), so a header without a body is rejected.
   */
  public static int endHeader(FlatBufferBuilder builder) {
    int end = builder.endTable();
    builder.required(end, 8);
    return end;
  }

  public static int createHeader(FlatBufferBuilder builder, int sessionId, byte type, int body) {
    // Three slots; body is added first, then session id, then type.
    builder.startTable(3);
    HeaderBuilder.addBody(builder, body);
    HeaderBuilder.addSessionId(builder, sessionId);
    HeaderBuilder.addType(builder, type);
    return HeaderBuilder.endHeader(builder);
  }

  public static void addType(FlatBufferBuilder builder, byte type) {
    builder.addByte(1, type, 0);
  }

  public static void addSessionId(FlatBufferBuilder builder, int sessionId) {
    builder.addInt(0, sessionId, 0);
  }

  public static void addBody(FlatBufferBuilder builder, int body) {
    builder.addOffset(2, body, 0);
  }
}
