package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class ScalarPairTable extends c {
    /**
     * Elements are written last to first so the vector reads back in the original order.
     */
    public static int createIntVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.d(data[i]);
        }
        return builder.b();
    }

    /**
     * Two field slots are reserved; slot 0 and slot 1 are then added through the add methods.
     */
    public static void startTable(a_2 builder) {
        builder.g(2);
    }

    public static void addFirstValue(a_2 builder, int firstValue) {
        builder.c(0, firstValue, 0);
    }

    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static void addSecondValue(a_2 builder, int secondValue) {
        builder.b(1, secondValue, 0);
    }


}
