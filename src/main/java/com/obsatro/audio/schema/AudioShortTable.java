package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class AudioShortTable extends c {
    public static void startTable(a_2 builder) {
        builder.g(1);
    }

    public static void addValue(a_2 builder, short value) {
        builder.a(0, value, 0);
    }

    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }
}
