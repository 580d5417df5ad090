package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * Flag with value and count.
 */
@SuppressWarnings("unused")
public final class AudioFlagTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        // The count in slot 2 is checked here as a required field.
        builder.required(o, 8);
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int value,
                             byte flag,
                             int count) {
        // Three slots are reserved; they are added as count, then value, then flag.
        builder.startTable(3);
        addCount(builder, count);
        addValue(builder, value);
        addFlag(builder, flag);
        return endTable(builder);
    }

    public static void addFlag(FlatBufferBuilder builder, byte flag) {
        builder.addByte(1, flag, 0);
    }

    public static void addValue(FlatBufferBuilder builder, int value) {
        builder.addInt(0, value, 0);
    }

    public static void addCount(FlatBufferBuilder builder, int count) {
        builder.addOffset(2, count, 0);
    }
}
