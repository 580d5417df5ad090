package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class RootMessage extends c {
  public RootMessage() {
    super();
  }

  public byte getKind() {
    int o = a(4);
    return o != 0 ? c.get(o + b) : 0;
  }

  public c readPayload(c obj) {
    int o = a(6);
    // Returns null when the payload field is not present.
    return o != 0 ? a(obj, o) : null;
  }

  public static RootMessage getRootAs(ByteBuffer bb) {
    return getRootAs(bb, new RootMessage());
  }

  public static RootMessage getRootAs(ByteBuffer bb, RootMessage obj) {
    // Root offset is a little-endian int at the buffer position, relative to that position.
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Absolute table position is the stored offset plus the current position.
    return (obj.wrapAt(bb.getInt(bb.position()) + bb.position(), bb));
  }

  public void initAt(int j, ByteBuffer bb) {
    this.b = j;
    c = bb;
  }

  public RootMessage wrapAt(int j, ByteBuffer bb) {
    initAt(j, bb);
    return this;
  }

  /**
   * Field at offset 6 must be set before the table is accepted.
   */
  public static int endRoot(a_2 builder) {
    int end = builder.e();
    builder.b(end, 6);
    return end;
  }

  public static int createRoot(a_2 builder, byte kind, int payloadSize) {
    // Two field slots; payload size is added before kind.
    builder.g(2);
    RootMessage.addPayloadSize(builder, payloadSize);
    RootMessage.addKind(builder, kind);
    return RootMessage.endRoot(builder);
  }

  public static void addKind(a_2 builder, byte kind) {
    builder.a(0, kind, 0);
  }

  public static void addPayloadSize(a_2 builder, int payloadSize) {
    builder.c(1, payloadSize, 0);
  }
}
