package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class AudioSpecTable extends c {
    public static int createIntVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.d(data[i]);
        }
        return builder.b();
    }

    public static void startTable(a_2 builder) {
        builder.g(5);
    }

    public static void addFirstValue(a_2 builder, int firstValue) {
        builder.d(0, firstValue, 0);
    }

    public static int endTable(a_2 builder) {
        int o = builder.e();
        // The fields at vtable entries 4 and 8, that is slots 0 and 2, are checked here as
        // required.
        builder.b(o, 4);
        builder.b(o, 8);
        return o;
    }

    /**
     * Like createIntVector, this writes elements last to first so they read back in the original
     * order.
     */
    public static int createSecondIntVector(a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.d(data[i]);
        }
        return builder.b();
    }

    public static void addSecondValue(a_2 builder, int secondStringOffset) {
        builder.b(1, secondStringOffset, 0);
    }

    public static void addThirdValue(a_2 builder, int secondValueOffset) {
        builder.c(2, secondValueOffset, 0);
    }

    public static void addFourthValue(a_2 builder, int fourthValueOffset) {
        builder.c(3, fourthValueOffset, 0);
    }

}
