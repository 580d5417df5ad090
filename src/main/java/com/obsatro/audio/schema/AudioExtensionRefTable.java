package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio reference extension descriptor with code.
 */
@SuppressWarnings("unused")
public final class AudioExtensionRefTable extends Table {
    public static AudioExtensionRefTable getRootAs(ByteBuffer _bb) {
        return getRootAsInto(_bb, new AudioExtensionRefTable());
    }

    public static AudioExtensionRefTable getRootAsInto(ByteBuffer _bb, AudioExtensionRefTable table) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // This sets the caller's buffer to little-endian and resolves the root offset relative to
        // its current position.
        return table.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    // Session id.
    public int getSessionId() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public com.google.flatbuffers.Table getExtensionInto(com.google.flatbuffers.Table output) {
        int o = __offset(8);
        // Returns null when the extension field is absent.
        return o != 0 ? __union(output, o + bb_pos) : null;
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
     * Extension flag.
     *
     * @return Flag value, 0 if absent.
     */
    public byte getType() {
        int o;
        o = __offset(6);
        // The flag is one byte; an absent field reads as 0.
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }

    /**
     * Wrap elements.
     *
     * @param off Offset of element.
     * @param buf Associated ByteBuffer.
     */
    public AudioExtensionRefTable wrap(int off,
                                    ByteBuffer buf) {
        init(off, buf);
        return this;
    }

}
