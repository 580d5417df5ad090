package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class HeaderBuilder extends Table {
  public HeaderBuilder() {
    super();
  }

  public static int endHeader(FlatBufferBuilder builder) {
    int end = builder.endTable();
    // Field at offset 8 must be present.
    builder.required(end, 8);
    return end;
  }

  public static int createHeader(FlatBufferBuilder builder, int size, byte flags, int sequence) {
    // Three slots; sequence is added first, then size, then flags.
    builder.startTable(3);
    HeaderBuilder.addSequence(builder, sequence);
    HeaderBuilder.addSize(builder, size);
    HeaderBuilder.addFlags(builder, flags);
    return HeaderBuilder.endHeader(builder);
  }

  public static void addFlags(FlatBufferBuilder builder, byte flags) {
    builder.addByte(1, flags, 0);
  }

  public static void addSize(FlatBufferBuilder builder, int size) {
    builder.addInt(0, size, 0);
  }

  public static void addSequence(FlatBufferBuilder builder, int sequence) {
    builder.addOffset(2, sequence, 0);
  }
}
