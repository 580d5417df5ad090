/*
 * Reads and writes the root FlatBuffers table, with a byte kind in slot 0 and a union payload in
 * slot 1. getRootAs finds the table, after which getKind and readPayload read it; createRoot
 * builds one from a payload that is already finished.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class RootMessage extends Table {
  public RootMessage() {
    super();
  }

  public byte getKind() {
    int o = __offset(4);
    return o != 0 ? bb.get(o + bb_pos) : 0;
  }

  public Table readPayload(Table obj) {
    int o = __offset(6);
    return o != 0 ? __union(obj, o + bb_pos) : null;
  }

  public static RootMessage getRootAs(ByteBuffer bb) {
    return getRootAs(bb, new RootMessage());
  }

  public static RootMessage getRootAs(ByteBuffer bb, RootMessage obj) {
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Switches the caller's buffer to little-endian, the FlatBuffers byte order, then adds the
    // offset stored at the buffer's position to that position to reach the table.
    return (obj.wrapAt(bb.getInt(bb.position()) + bb.position(), bb));
  }

  public void initAt(int j, ByteBuffer bb) {
    __reset(j, bb);
  }

  public RootMessage wrapAt(int j, ByteBuffer bb) {
    initAt(j, bb);
    return this;
  }

  public static int endRoot(FlatBufferBuilder builder) {
    int end = builder.endTable();
    // Vtable offset 6 is slot 1, so the payload is required.
    builder.required(end, 6);
    return end;
  }

  public static int createRoot(FlatBufferBuilder builder, byte kind, int payload) {
    // Two field slots; payload is added before kind.
    builder.startTable(2);
    RootMessage.addPayload(builder, payload);
    RootMessage.addKind(builder, kind);
    return RootMessage.endRoot(builder);
  }

  public static void addKind(FlatBufferBuilder builder, byte kind) {
    builder.addByte(0, kind, 0);
  }

  public static void addPayload(FlatBufferBuilder builder, int payload) {
    builder.addOffset(1, payload, 0);
  }
}
