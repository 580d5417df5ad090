/*
 * Builds a two-slot table in which slot 0 holds an offset, such as one returned by
 * createIntVector, and slot 1 holds an int.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class ScalarPairTable extends Table {
    public static int createIntVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            // The values are plain ints rather than offsets and are written last to first, so
            // data[0] becomes element 0.
            builder.addInt(data[i]);
        }
        return builder.endVector();
    }

    public static void startTable(FlatBufferBuilder builder) {
        builder.startTable(2);
    }

    public static void addFirstValue(FlatBufferBuilder builder, int firstValue) {
        builder.addOffset(0, firstValue, 0);
    }

    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static void addSecondValue(FlatBufferBuilder builder, int secondValue) {
        builder.addInt(1, secondValue, 0);
    }


}
