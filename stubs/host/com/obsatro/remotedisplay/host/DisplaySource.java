package com.obsatro.remotedisplay.host;

import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.schema.AudioSpecTable;
import com.obsatro.audio.schema.IntPairStruct;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The head unit's display-source part (service 2) of the head-unit stand-in. It answers the app's
 * display session requests (header {session id, type, body}; type 1 request {size, dpi, profiles,
 * levels}) on the app's display sink (service 3) with {session id, type 1, reply}: accepted with
 * its session size, content id and allowed values, code 6 when the requested surface is below its
 * minimum size, or the refusal code it is given. It sends video frames {data, MediaCodec flags,
 * time, frame number, content id, touch down and up times} (type 2) and keeps the UIBC inputs
 * (type 2) and content rotations (type 3) it receives. Tables without a writer in the schema
 * classes are written and read with the raw builder and table calls at the slots the app uses.
 */
public final class DisplaySource implements HeadUnit.Part {
    private static final String TAG = "DisplaySource";
    private static final int KEY_FRAME = 1; // MediaCodec.BUFFER_FLAG_KEY_FRAME

    private final HeadUnit unit;
    /** Requests below this size are answered with code 6. */
    public volatile int minWidth;
    public volatile int minHeight;
    /** Answer code for requests of a large enough size: 0 accepts. */
    public volatile int code;
    /** Video type of an accepted reply: 1 start, 0 stopped. */
    public volatile int videoType = 1;
    public volatile int width = 800;
    public volatile int height = 480;
    public volatile int dpi = 160;
    public volatile short contentId = 7;
    public volatile int[] allowed = {0, 1};
    public volatile byte[] csd;
    /**
     * Sends frames by itself: a key frame and two delta frames after each accepted reply, and a
     * delta frame with the touch time after each UIBC down or up.
     */
    public volatile boolean live = true;
    /** Requests received: {session id, width, height, dpi, first profile, first level}. */
    public final List<int[]> requests = new CopyOnWriteArrayList<>();
    /** UIBC inputs received: the UIBC bytes. */
    public final List<byte[]> inputs = new CopyOnWriteArrayList<>();
    /** Content rotations received, in degrees. */
    public final List<Short> rotations = new CopyOnWriteArrayList<>();
    /** Session id of the last request, which replies and frames carry. */
    public volatile int sessionId;
    private int nextFrame;

    public DisplaySource(HeadUnit unit) {
        this.unit = unit;
    }

    /** Raw reads at a table's slots (vtable offset 4 + 2 * slot). */
    private static final class Table extends com.google.flatbuffers.Table {
        Table(ByteBuffer buffer, int position) {
            __reset(position, buffer);
        }

        int field(int slot) {
            return __offset(4 + 2 * slot);
        }

        int getInt(int slot) {
            int o = field(slot);
            return o != 0 ? bb.getInt(bb_pos + o) : 0;
        }

        int struct(int slot) {
            return bb_pos + field(slot);
        }

        Table table(int slot) {
            return new Table(bb, __indirect(bb_pos + field(slot)));
        }

        short getShort(int slot) {
            int o = field(slot);
            return o != 0 ? bb.getShort(bb_pos + o) : 0;
        }

        byte getByte(int slot) {
            int o = field(slot);
            return o != 0 ? bb.get(bb_pos + o) : 0;
        }

        byte[] bytes(int slot) {
            ByteBuffer data = __vector_as_bytebuffer(4 + 2 * slot, 1);
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            return bytes;
        }

        int[] ints(int slot) {
            int o = field(slot);
            int[] values = new int[o != 0 ? __vector_len(o) : 0];
            for (int i = 0; i < values.length; i++) {
                values[i] = bb.getInt(__vector(o) + 4 * i);
            }
            return values;
        }
    }

    @Override
    public void onMessage(ByteBuffer content) throws IOException {
        Table header = new Table(content, content.getInt(content.position()) + content.position());
        int session = header.getInt(0);
        int type = header.getByte(1);
        Table body = header.table(2);
        switch (type) {
            case 1:
                IntPairStruct size = new IntPairStruct().wrap(body.struct(0), content);
                int[] profiles = body.ints(2);
                int[] levels = body.ints(3);
                requests.add(new int[]{session, size.getFirst(), size.getSecond(), body.getInt(1),
                        profiles.length > 0 ? profiles[0] : -1, levels.length > 0 ? levels[0] : -1});
                Log.d(TAG, "Session request " + session + ": " + size.getFirst() + "x" + size.getSecond()
                        + " dpi " + body.getInt(1) + " profile " + requests.get(requests.size() - 1)[4]);
                sessionId = session;
                int answer = size.getFirst() < minWidth || size.getSecond() < minHeight ? 6 : code;
                reply(session, answer);
                for (int i = 0; live && answer == 0 && videoType == 1 && i < 3; i++) {
                    sendFrame(i == 0, i, 0, 0);
                }
                break;
            case 2:
                byte[] bytes = body.bytes(1);
                inputs.add(bytes);
                ByteBuffer uibc = ByteBuffer.wrap(bytes);
                int time = uibc.getShort(4) & 0xffff;
                Log.d(TAG, "UIBC action " + bytes[6] + " at " + (uibc.getShort(11) & 0xffff) + ","
                        + (uibc.getShort(13) & 0xffff) + ", time " + time);
                if (live && bytes[6] <= 1) {
                    sendFrame(false, nextFrame, bytes[6] == 0 ? time : 0, bytes[6] == 1 ? time : 0);
                }
                break;
            case 3:
                short rotation = body.getShort(0);
                rotations.add(rotation);
                Log.d(TAG, "Content rotation " + rotation);
                break;
            default:
                Log.d(TAG, "Display message of type " + type);
        }
    }

    /** Answers a session request: code 0 with the session values, or the given refusal code. */
    public void reply(int session, int answer) throws IOException {
        FlatBufferBuilder builder = HeadUnit.builder();
        int levels = AudioSpecTable.createIntVector(builder, allowed);
        int payload = csd != null ? builder.createByteVector(ByteBuffer.wrap(csd)) : 0;
        builder.startTable(9);
        builder.addInt(0, answer, 0);
        if (answer == 0) {
            builder.addStruct(1, IntPairStruct.create(builder, width, height), 0);
            builder.addInt(2, videoType, -1);
            builder.addOffset(3, levels, 0);
            builder.addShort(4, contentId, 0);
            builder.addShort(5, (short) 0, 0);
            builder.addInt(6, 4_000_000, 0);
            builder.addOffset(7, payload, 0);
            builder.addInt(8, dpi, 0);
        }
        sendToSink(builder, session, 1, builder.endTable());
    }

    /** Sends a frame with the given number, time number * 1000, and touch down and up times. */
    public void sendFrame(boolean key, int number, int downTime, int upTime) throws IOException {
        nextFrame = number + 1;
        FlatBufferBuilder builder = HeadUnit.builder();
        int data = builder.createByteVector(ByteBuffer.wrap(new byte[]{(byte) number, 1, 2, 3}));
        builder.startTable(7);
        builder.addLong(2, number * 1000L, 0L);
        builder.addOffset(0, data, 0);
        builder.addInt(1, key ? KEY_FRAME : 0, -1);
        builder.addInt(5, downTime, -1);
        builder.addInt(6, upTime, -1);
        builder.addShort(3, (short) number, 0);
        builder.addShort(4, contentId, 0);
        sendToSink(builder, sessionId, 2, builder.endTable());
    }

    private void sendToSink(FlatBufferBuilder builder, int session, int type, int extension) throws IOException {
        builder.startTable(3);
        builder.addOffset(2, extension, 0);
        builder.addInt(0, session, 0);
        builder.addByte(1, (byte) type, 0);
        builder.finish(builder.endTable());
        unit.send(3, builder.dataBuffer());
    }
}
