/*
 * Builds and reads a table of five strings: name, alias, model, version and serial. A writer
 * creates the strings, calls startTable, calls any of the add methods with those string offsets,
 * then calls endTable. Each getter returns null when its string is absent.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioNameTable extends Table {
    /**
     * Strings must be created before this call, because the builder throws if a string is started
     * while a table is open.
     */
    public static void startTable(FlatBufferBuilder builder) {
        // Five slots are reserved for name, alias, model, version and serial, in that slot order.
        builder.startTable(5);
    }

    public static void addName(FlatBufferBuilder builder, int name) {
        // An offset of 0 equals the default and is skipped, so the name stays absent.
        builder.addOffset(0, name, 0);
    }

    public static int endTable(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }

    public static void addAlias(FlatBufferBuilder builder, int alias) {
        builder.addOffset(1, alias, 0);
    }

    public static void addModel(FlatBufferBuilder builder, int model) {
        builder.addOffset(2, model, 0);
    }

    public static void addVersion(FlatBufferBuilder builder, int version) {
        builder.addOffset(3, version, 0);
    }

    public static void addSerial(FlatBufferBuilder builder, int serial) {
        builder.addOffset(4, serial, 0);
    }

    /**
     * Vtable offsets 4 through 12 step by 2 and map to slots 0 to 4, matching the add methods.
     * __string follows the stored offset and decodes the bytes as UTF-8.
     */
    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    /**
     * Initialize element.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public void init(int off,
                     ByteBuffer buf) {
        __reset(off, buf);
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioNameTable wrap(int off,
                               ByteBuffer buf) {
        init(off, buf);
        return this;
    }

    public String getAlias() {
        int o;
        o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getModel() {
        int o;
        o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getVersion() {
        int o;
        o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getSerial() {
        int o;
        o = __offset(12);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
