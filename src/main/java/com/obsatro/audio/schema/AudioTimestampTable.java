package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

@SuppressWarnings("unused")
public final class AudioTimestampTable extends c {
    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    /**
     * The table has one field, slot 0, holding a long value whose default is 0.
     */
    public static int create(a_2 builder,
                             long value) {
        builder.g(1);
        addValue(builder, value);
        return endTable(builder);
    }

    public static void addValue(a_2 builder, long value) {
        builder.a(0, value, 0L);
    }

    public long getValue() {
        int o = a(4);
        // An absent field reads as 0.
        return o != 0 ? c.getLong(o + b) : 0;
    }
}
