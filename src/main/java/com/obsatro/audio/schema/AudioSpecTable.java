/*
 * Builds a five-slot table with a struct in slot 0, an int in slot 1 and offsets in slots 2 and 3.
 * Callers build the int vectors first, then call startTable, add the fields, and call endTable,
 * which requires slots 0 and 2 to be present.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AudioSpecTable extends Table {
    public static int createIntVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addInt(data[i]);
        }
        return builder.endVector();
    }

    public static void startTable(FlatBufferBuilder builder) {
        builder.startTable(5);
    }

    public static void addFirstValue(FlatBufferBuilder builder, int firstValue) {
        // addStruct stores the struct inline, so firstValue must be the offset returned right
        // after the struct was written inside the open table.
        builder.addStruct(0, firstValue, 0);
    }

    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        builder.required(o, 4);
        builder.required(o, 8);
        return o;
    }

    public static int createSecondIntVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addInt(data[i]);
        }
        return builder.endVector();
    }

    public static void addSecondValue(FlatBufferBuilder builder, int secondValue) {
        builder.addInt(1, secondValue, 0);
    }

    public static void addThirdValue(FlatBufferBuilder builder, int thirdValueOffset) {
        builder.addOffset(2, thirdValueOffset, 0);
    }

    public static void addFourthValue(FlatBufferBuilder builder, int fourthValueOffset) {
        builder.addOffset(3, fourthValueOffset, 0);
    }

}
