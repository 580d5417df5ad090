package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class HeaderBuilder extends c {
  public HeaderBuilder() {
    super();
  }

  public static int endHeader(a_2 builder) {
    int end = builder.e();
    // Field at offset 8 must be present.
    builder.b(end, 8);
    return end;
  }

  public static int createHeader(a_2 builder, int size, byte flags, int sequence) {
    // Three slots; sequence is added first, then size, then flags.
    builder.g(3);
    HeaderBuilder.addSequence(builder, sequence);
    HeaderBuilder.addSize(builder, size);
    HeaderBuilder.addFlags(builder, flags);
    return HeaderBuilder.endHeader(builder);
  }

  public static void addFlags(a_2 builder, byte flags) {
    builder.a(1, flags, 0);
  }

  public static void addSize(a_2 builder, int size) {
    builder.b(0, size, 0);
  }

  public static void addSequence(a_2 builder, int sequence) {
    builder.c(2, sequence, 0);
  }
}
