package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * Request header with session id, type and body.
 */
@SuppressWarnings("unused")
public final class AudioFlagTable extends Table {
    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        // The body in slot 2 is checked here as a required field.
        builder.required(o, 8);
        return o;
    }

    public static int create(FlatBufferBuilder builder,
                             int sessionId,
                             byte type,
                             int body) {
        // Three slots are reserved; they are added as body, then session id, then type.
        builder.startTable(3);
        addBody(builder, body);
        addSessionId(builder, sessionId);
        addType(builder, type);
        return endTable(builder);
    }

    public static void addType(FlatBufferBuilder builder, byte type) {
        builder.addByte(1, type, 0);
    }

    public static void addSessionId(FlatBufferBuilder builder, int sessionId) {
        builder.addInt(0, sessionId, 0);
    }

    public static void addBody(FlatBufferBuilder builder, int body) {
        builder.addOffset(2, body, 0);
    }
}
