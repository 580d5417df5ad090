package com.obsatro.audio.schema;

import com.a.a.a_2;
import com.a.a.c;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class AudioNameTable extends c {
    public static void startTable(a_2 builder) {
        // Five slots are reserved for name, alias, tag, description and label, in that slot order.
        builder.g(5);
    }

    public static void addName(a_2 builder, int name) {
        builder.c(0, name, 0);
    }

    public static int endTable(a_2 builder) {
        int o = builder.e();
        return o;
    }

    public static void addAlias(a_2 builder, int alias) {
        builder.c(1, alias, 0);
    }

    public static void addTag(a_2 builder, int tag) {
        builder.c(2, tag, 0);
    }

    public static void addDescription(a_2 builder, int description) {
        builder.c(3, description, 0);
    }

    public static void addLabel(a_2 builder, int label) {
        builder.c(4, label, 0);
    }

    public String getName() {
        int o = a(4);
        // Every string getter returns null when its field is absent.
        return o != 0 ? c(o + b) : null;
    }

    /**
     * Initialize element.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public void init(int off,
                     ByteBuffer buf) {
        b = off;
        c = buf;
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
        o = a(6);
        return o != 0 ? c(o + b) : null;
    }

    public String getTag() {
        int o;
        o = a(8);
        return o != 0 ? c(o + b) : null;
    }

    public String getDescription() {
        int o;
        o = a(10);
        return o != 0 ? c(o + b) : null;
    }

    public String getLabel() {
        int o;
        o = a(12);
        return o != 0 ? c(o + b) : null;
    }
}
