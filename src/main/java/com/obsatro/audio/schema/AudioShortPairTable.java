/*
 * Builds a four-slot table with an int in slot 0, an offset in slot 1 and two shorts in slots 2
 * and 3. The class has builder methods only.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AudioShortPairTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int firstValue,
                             int secondValue,
                             short firstShort,
                             short secondShort) {
        builder.startTable(4);
        // The 4-byte fields are added before the 2-byte ones, largest first. secondValue must be
        // the offset of an object that is already built, because addSecondValue stores it with
        // addOffset.
        addSecondValue(builder, secondValue);
        addFirstValue(builder, firstValue);
        addSecondShort(builder, secondShort);
        addFirstShort(builder, firstShort);
        return endTable(builder);
    }

    public static void addFirstValue(FlatBufferBuilder builder, int firstValue) {
        builder.addInt(0, firstValue, 0);
    }

    public static void addFirstShort(FlatBufferBuilder builder, short firstShort) {
        builder.addShort(2, firstShort, 0);
    }

    public static void addSecondValue(FlatBufferBuilder builder, int secondValue) {
        builder.addOffset(1, secondValue, 0);
    }

    public static void addSecondShort(FlatBufferBuilder builder, short secondShort) {
        builder.addShort(3, secondShort, 0);
    }
}
