package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class AudioShortPairTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static int create(a_2 builder,
                             int firstValue,
                             int secondValue,
                             short firstShort,
                             short secondShort) {
        // Four slots are reserved; the int fields are added before the short fields.
        builder.g(4);
        addSecondValue(builder, secondValue);
        addFirstValue(builder, firstValue);
        addSecondShort(builder, secondShort);
        addFirstShort(builder, firstShort);
        return endTable(builder);
    }

    public static void addFirstValue(a_2 builder, int firstValue) {
        builder.b(0, firstValue, 0);
    }

    public static void addFirstShort(a_2 builder, short firstShort) {
        builder.a(2, firstShort, 0);
    }

    public static void addSecondValue(a_2 builder, int secondValue) {
        builder.c(1, secondValue, 0);
    }

    public static void addSecondShort(a_2 builder, short secondShort) {
        builder.a(3, secondShort, 0);
    }
}
