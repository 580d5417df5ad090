/*
 * Writes and reads a one-slot table holding a single 64-bit value; create starts the table, adds
 * the value and ends it in one call.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AudioTimestampTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             long value) {
        builder.startTable(1);
        addValue(builder, value);
        return endTable(builder);
    }

    public static void addValue(FlatBufferBuilder builder, long value) {
        // The default is 0L, so a value of 0 is not written and getValue returns 0 as if the field
        // were absent.
        builder.addLong(0, value, 0L);
    }

    public long getValue() {
        int o = __offset(4);
        return o != 0 ? bb.getLong(o + bb_pos) : 0;
    }
}
