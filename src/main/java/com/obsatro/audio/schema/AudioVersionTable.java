package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table holding a version.
 */
@SuppressWarnings("unused")
public final class AudioVersionTable extends Table {
    public static AudioVersionTable getRootAs(ByteBuffer _bb) {
        return getRootAsInto(_bb, new AudioVersionTable());
    }

    public static AudioVersionTable getRootAsInto(ByteBuffer _bb, AudioVersionTable table) {
        // This sets the caller's buffer to little-endian; the order change stays on that buffer.
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The root table position is the offset stored at the buffer's current position, added to
        // that position.
        return table.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public int getVersion() {
        int o = __offset(4);
        // An absent version field reads as 6, not 0.
        return o != 0 ? bb.getInt(o + bb_pos) : 6;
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
    public AudioVersionTable wrap(int off,
                                  ByteBuffer buf) {
        init(off, buf);
        return this;
    }
}
