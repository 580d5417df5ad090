package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

/**
 * Flag with value and count.
 */
@SuppressWarnings("unused")
public final class AudioFlagTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        // The count in slot 2 is checked here as a required field.
        builder.b(o, 8);
        return o;
    }

    public static int create(a_2 builder,
                             int value,
                             byte flag,
                             int count) {
        // Three slots are reserved; they are added as count, then value, then flag.
        builder.g(3);
        addCount(builder, count);
        addValue(builder, value);
        addFlag(builder, flag);
        return endTable(builder);
    }

    public static void addFlag(a_2 builder, byte flag) {
        builder.a(1, flag, 0);
    }

    public static void addValue(a_2 builder, int value) {
        builder.b(0, value, 0);
    }

    public static void addCount(a_2 builder, int count) {
        builder.c(2, count, 0);
    }
}
