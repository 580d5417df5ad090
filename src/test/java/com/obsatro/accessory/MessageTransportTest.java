/*
 * Drives an AccessoryTransport from the head unit's end of a test link. Raw frames are pushed in,
 * text reaching the callback for service 7 is collected, and its error codes are collected
 * separately. The tests cover split, joined and oversized frames, a negative length and an unknown
 * service. One test checks BufferPool's reuse and growth rules directly, and the last sends a
 * message to the head unit's service 3 and compares the bytes that arrive.
 */
package com.obsatro.accessory;

import android.os.Looper;

import com.obsatro.remotedisplay.host.HeadUnit;
import com.obsatro.remotedisplay.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** The transport's framing rules, read through AccessoryTransport from the head unit's end. */
@RunWith(RobolectricTestRunner.class)
public class MessageTransportTest {
    private HeadUnit link;
    private MessageTransport transport;
    private final List<String> received = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void open() throws Exception {
        link = HeadUnit.standard();
        transport = new AccessoryTransport(link.openAppEnd(), Looper.getMainLooper());
        transport.registerService(7, new MessageTransport.Callback() {
            @Override
            public byte onMessage(ByteBuffer buffer) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                received.add(new String(bytes, StandardCharsets.UTF_8));
                return 1;
            }

            @Override
            public void onError(int errorCode, Throwable t) {
                errors.add(errorCode);
            }
        });
        transport.start();
    }

    @After
    public void close() throws Exception {
        transport.stop();
        link.close();
    }

    /**
     * Builds frames as the transport reads them: a little-endian service id and byte length, eight
     * bytes in all, then the UTF-8 text; the arguments come as service and text pairs.
     */
    private static ByteBuffer frames(Object... serviceAndText) {
        ByteBuffer out = ByteBuffer.allocate(128 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < serviceAndText.length; i += 2) {
            byte[] text = ((String) serviceAndText[i + 1]).getBytes(StandardCharsets.UTF_8);
            out.putInt((Integer) serviceAndText[i]).putInt(text.length).put(text);
        }
        out.flip();
        return out;
    }

    @Test
    public void splitJoinedAndLargeMessagesArriveWhole() throws Exception {
        char[] large = new char[40000];
        Arrays.fill(large, 'x');
        ByteBuffer all = frames(7, "one", 7, "two", 7, new String(large), 7, "three");
        ByteBuffer head = all.duplicate();
        // Five bytes end partway through the first frame's length field, so the transport must
        // keep a partial header until the rest arrives.
        head.limit(5);
        link.sendRaw(head);
        Host.settle();
        all.position(5);
        link.sendRaw(all);
        Host.await(() -> received.size() == 4);
        assertEquals(Arrays.asList("one", "two", new String(large), "three"), received);
    }

    @Test
    public void badSizeIsReportedAndParsingStartsOver() throws Exception {
        // A length of -5 gets error code 2 at the callback, and the frame sent afterwards must
        // still parse from its start.
        link.sendRaw(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(-5).flip());
        Host.await(() -> errors.size() == 1);
        assertEquals(Integer.valueOf(2), errors.get(0));
        link.sendRaw(frames(7, "after"));
        Host.await(() -> received.size() == 1);
        assertEquals("after", received.get(0));
    }

    @Test
    public void messageForUnregisteredServiceIsDiscarded() throws Exception {
        // Service 9 has no callback, so its body is skipped by its length and the next frame is
        // still found.
        link.sendRaw(frames(9, "lost", 7, "kept"));
        Host.await(() -> received.size() == 1);
        assertEquals("kept", received.get(0));
    }

    @Test
    public void releasedBuffersAreReusedAndGrowKeepsBytesAndPosition() {
        // allocate(8) gives 16 bytes, the initial size. Growing to 40 copies the 3 written bytes,
        // keeps position 3 and releases the 16-byte buffer to the one free slot, where
        // allocate(10) finds it.
        BufferPool pool = new BufferPool(16, 64, 1);
        ByteBuffer first = pool.allocate(8);
        assertEquals(16, first.capacity());
        first.put(new byte[]{1, 2, 3});
        ByteBuffer grown = pool.grow(first, 40);
        assertEquals(3, grown.position());
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(grown.array(), 3));
        assertSame(grown, pool.grow(grown, 40));
        assertSame(first, pool.allocate(10));

        // The 40-byte buffer takes the free slot. The 100-byte one finds no slot and exceeds the
        // 64-byte limit, so it is dropped on release, while allocate(20) gets the 40-byte buffer
        // back.
        pool.release(grown);
        ByteBuffer big = pool.allocate(100);
        pool.release(big);
        assertNotSame(big, pool.allocate(100));
        assertSame(grown, pool.allocate(20));
    }

    @Test
    public void messageLeavingUnderEightFreeBytesInItsBuildBufferArrivesWhole() throws Exception {
        List<byte[]> arrived = new CopyOnWriteArrayList<>();
        link.setPart(3, content -> {
            byte[] bytes = new byte[content.remaining()];
            content.get(bytes);
            arrived.add(bytes);
        });
        // The root offset, a byte vector of 16372 bytes and its length leave 4 of 16384 bytes free.
        byte[] data = new byte[16 * 1024 - 12];
        Arrays.fill(data, (byte) 5);
        transport.sendMessage(0, new MessageTransport.OutgoingMessage() {
            public byte getWhat() { return 1; }
            public int getServiceId() { return 3; }
            public void writeTo(com.google.flatbuffers.FlatBufferBuilder builder) { builder.finish(builder.createByteVector(data)); }
        });
        Host.await(() -> arrived.size() == 1);
        // The head unit must get exactly the finished FlatBuffer: root offset 4 pointing at the
        // vector's length, then the data; eight free bytes would fit one frame header as frames()
        // builds it.
        ByteBuffer expected = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4).putInt(data.length).put(data);
        assertArrayEquals(expected.array(), arrived.get(0));
    }
}
