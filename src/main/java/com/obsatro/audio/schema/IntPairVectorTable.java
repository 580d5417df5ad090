package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class IntPairVectorTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    /**
     * Two slots are reserved; the second value (slot 1) is added before the first (slot 0).
     */
    public static int create(a_2 builder,
                             int firstValue,
                             int secondValue) {
        builder.g(2);
        addSecondValue(builder, secondValue);
        addFirstValue(builder, firstValue);
        return endTable(builder);
    }

    /**
     * Elements are written last to first so the vector reads back in the original order.
     */
    public static int createIntVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.e(data[i]);
        }
        return builder.b();
    }

    public static void addFirstValue(a_2 builder, int firstValue) {
        builder.b(0, firstValue, 0);
    }

    public static void addSecondValue(a_2 builder, int secondValue) {
        builder.c(1, secondValue, 0);
    }

}
