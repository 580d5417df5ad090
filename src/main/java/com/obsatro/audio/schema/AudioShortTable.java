/*
 * Builds a one-slot table holding a 16-bit value: call startTable, then addValue, then endTable. A
 * value of 0 matches the default and is left out.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AudioShortTable extends Table {
    public static void startTable(FlatBufferBuilder builder) {
        builder.startTable(1);
    }

    public static void addValue(FlatBufferBuilder builder, short value) {
        builder.addShort(0, value, 0);
    }

    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }
}
