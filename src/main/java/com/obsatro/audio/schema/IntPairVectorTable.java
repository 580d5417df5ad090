/*
 * Builds a two-slot table with an int in slot 0 and an offset in slot 1, and provides a helper
 * that writes a vector of offsets. The class has builder methods only.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class IntPairVectorTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int firstValue,
                             int secondValue) {
        builder.startTable(2);
        addSecondValue(builder, secondValue);
        addFirstValue(builder, firstValue);
        return endTable(builder);
    }

    public static int createIntVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Elements go in reverse because the builder writes back to front. addOffset makes each
        // offset relative to its slot, so data must hold offsets of objects that are already
        // finished.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    public static void addFirstValue(FlatBufferBuilder builder, int firstValue) {
        builder.addInt(0, firstValue, 0);
    }

    public static void addSecondValue(FlatBufferBuilder builder, int secondValue) {
        builder.addOffset(1, secondValue, 0);
    }

}
