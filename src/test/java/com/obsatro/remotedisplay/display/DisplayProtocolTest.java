/*
 * Tests the display protocol end to end through DisplayLink. It covers how the app treats the
 * source's replies to its display requests, which frames reach the decoder and in what order, and
 * the rotation deltas and view turns it reports. It also covers the input bytes sent for a tap and
 * the touch latency derived from times echoed in frames. Each test sets the DisplaySource's public
 * fields, sends replies or frames, settles the host, and checks the session info, the decoded list
 * or what the source recorded.
 */
package com.obsatro.remotedisplay.display;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import android.view.TextureView;

import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.SessionInfo;
import com.obsatro.remotedisplay.host.Host;
import com.obsatro.remotedisplay.touch.TouchStatsManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Reply codes, frame order, rotation, UIBC bytes and latency, through the app joined to the head-unit stand-in. */
public class DisplayProtocolTest extends DisplayLink {

    private SessionInfo info() {
        Host.settle();
        return session.getDisplaySession().getSessionInfo();
    }

    @Test
    public void replyCodesAndVideoTypes() throws Exception {
        attach();
        SessionInfo accepted = info();
        // The fields are joined into one string so a single assert checks the accepted session's
        // size, content id, dpi and allowed values.
        assertEquals("800x480 id 7 dpi 160 values [0, 1]", accepted.sessionWidth + "x" + accepted.sessionHeight
                + " id " + accepted.contentId + " dpi " + accepted.dpi + " values " + Arrays.toString(accepted.allowedValues));
        source.videoType = 2;
        // A reply under video type 2 keeps the same SessionInfo object; type 0 clears it and stops
        // running; type 1 makes a new one.
        source.reply(1, 0);
        assertSame(accepted, info());

        source.sendFrame(true, 0, 0, 0);
        Host.await(session::isRunning);
        source.videoType = 0;
        source.reply(1, 0);
        assertNull(info());
        assertFalse(session.isRunning());

        source.videoType = 1;
        source.reply(1, 0);
        assertNotSame(accepted, info());
        // Reply code 9 clears the info without flagging the screen too small; code 6 flags it.
        source.reply(1, 9);
        assertNull(info());
        assertFalse(session.isScreenTooSmall());
        source.reply(1, 6);
        Host.await(session::isScreenTooSmall);
        Host.settle();
    }

    @Test
    public void repliesAndFramesToOlderRequestsAreDropped() throws Exception {
        attachAndRun();
        TextureView view = activity.getTextureView();
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(view.getSurfaceTexture());
        // Recreating the surface at 320x470 makes the app send a third request, which becomes
        // session 3.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        Host.await(() -> source.requests.size() == 3 && info() != null && info().sessionId == 3);
        SessionInfo current = info();
        // Replies to requests 1 and 2 come too late and leave the current info untouched.
        source.reply(2, 0);
        source.reply(1, 0);
        assertSame(current, info());

        source.sendFrame(true, 0, 0, 0);
        source.sessionId = 2;
        source.sendFrame(false, 1, 0, 0);
        source.sessionId = 3;
        source.sendFrame(false, 1, 0, 0);
        Host.settle();
        // The first 0 is attachAndRun's key frame; the frame under session 2 is dropped, leaving
        // session 3's key frame 0 and frame 1.
        assertEquals(Arrays.asList(0, 0, 1), decoded);
    }

    @Test
    public void framesStartAtKeyFrameFollowTheSequenceAndWaitForABusyCodec() throws Exception {
        // The codec config's first byte is 100, which heads the decoded list.
        source.csd = new byte[]{100, 1};
        attach();
        for (int number : new int[]{0, 100, 1, 2, 4, 5, 3, 0, 109, 10}) {
            // Numbers of 100 or more become key frames numbered number % 100, so 109 is key frame
            // 9.
            source.sendFrame(number >= 100, number % 100, 0, 0);
        }
        source.contentId = 8;
        source.sendFrame(false, 11, 0, 0);
        source.contentId = 7;
        Host.settle();
        // Frames 4 and 5 never reach the decoder, nor does frame 11 sent under content id 8.
        assertEquals(Arrays.asList(100, 0, 1, 2, 3, 0, 9, 10), decoded);

        MediaCodec codec = codec();
        List<Integer> held = new ArrayList<>();
        // Takes every free input buffer until dequeue times out and returns a negative index.
        for (int index; (index = codec.dequeueInputBuffer(100_000)) >= 0; ) {
            held.add(index);
        }
        source.sendFrame(false, 11, 0, 0);
        source.sendFrame(false, 12, 0, 0);
        Host.advance(50);
        // With no free input buffer, frames 11 and 12 wait instead of being dropped.
        assertEquals(8, decoded.size());
        for (int index : held) {
            // Queuing the held buffers empty frees them without adding to the decoded list.
            codec.queueInputBuffer(index, 0, 0, 0, 0);
        }
        Host.await(() -> {
            // Each poll moves time 8 ms so the waiting frames can be fed in.
            Host.advance(8);
            return decoded.size() == 10;
        });
        assertEquals(Arrays.asList(11, 12), decoded.subList(8, 10));
    }

    @Test
    public void frameNumbersWrapFromTheLargestToTheSmallest() throws Exception {
        attachAndRun();
        source.sendFrame(true, Short.MAX_VALUE, 0, 0);
        frames(Short.MAX_VALUE + 1, Short.MAX_VALUE + 2);
        // The first byte holds the number's low eight bits: 32767 reads as -1, and 32768 and 32769
        // as 0 and 1, so the frames after the largest number are accepted in order.
        assertEquals(Arrays.asList(0, -1, 0, 1), decoded);
    }

    private MediaCodec codec() throws Exception {
        // Walks the private fields displaySession, session and codec by reflection; renaming any
        // of them breaks this.
        Object owner = session;
        for (String name : new String[]{"displaySession", "session", "codec"}) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return (MediaCodec) owner;
    }

    @Test
    public void rotationDeltasCountFromTheOrientationTheSessionStartedIn() throws Exception {
        rotate(Surface.ROTATION_90);
        attachAndRun();
        // Started in landscape, the first request gives 470 by 320.
        assertArrayEquals(new int[]{1, 470, 320}, Arrays.copyOf(source.requests.get(0), 3));
        int[][] cases = {{Surface.ROTATION_0, 270, 90}, {Surface.ROTATION_180, 90, 270},
                {Surface.ROTATION_270, 180, 180}, {Surface.ROTATION_90, 0, 0}};
        for (int[] turn : cases) {
            rotate(turn[0]);
            assertEquals((short) turn[1], (short) source.rotations.get(source.rotations.size() - 1));
            assertEquals(turn[2], viewRotation());
        }
        rotate(Surface.ROTATION_90);
        // Turning to the orientation already held sends nothing more.
        assertEquals(4, source.rotations.size());
    }

    @Test
    public void uibcBytesForEachRotation() throws Exception {
        attachAndRun();
        int[][] cases = {{Surface.ROTATION_0, 40, 30}, {Surface.ROTATION_90, 290, 40},
                {Surface.ROTATION_180, 280, 440}, {Surface.ROTATION_270, 30, 430}, {-1, 20, 15}};
        for (int[] turn : cases) {
            // The last: a screen twice as large, the view scaled to the session's size.
            turn(turn[0] < 0 ? "w640dp-h940dp" : turn[0] % 2 == 1 ? "+land" : "+port", Math.max(turn[0], 0));
            source.inputs.clear();
            // Every tap is at 40, 30: unchanged at rotation 0 and halved to 20, 15 on the larger
            // screen.
            long down = tap(40, 30, 10);
            int x = turn[1];
            int y = turn[2];
            // Bytes 4 and 5 hold the event time's low 16 bits big-endian, byte 6 is 0 for down,
            // and the last four bytes are x and y big-endian.
            byte[] expected = {0x10, 0, 0, 15, (byte) (down >> 8), (byte) down, 0, 0, 6, 1, 0,
                    (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
            assertArrayEquals("rotation " + turn[0], expected, source.inputs.get(0));
            // The up event is 10 ms later and has 1 in byte 6.
            expected[4] = (byte) ((down + 10) >> 8);
            expected[5] = (byte) (down + 10);
            expected[6] = 1;
            assertArrayEquals(expected, source.inputs.get(1));
        }
    }

    @Test
    public void latencyMatchesDownAndUpOnceToTheFrameThatCarriesTheirTime() throws Exception {
        TouchStatsManager stats = RemoteDisplayApplication.Companion.getTouchStatsManager();
        stats.addListener(() -> { });
        attachAndRun();
        // Only the low 16 bits of the times are compared, as the frames carry them.
        int down = (int) tap(40, 30, 20) & 0xffff;
        int up = (down + 20) & 0xffff;
        Host.advance(30);
        // Frame 1 puts up in the first time slot and down in the second, which matches nothing;
        // frame 2, 60 ms after the down, gives 60.
        source.sendFrame(false, 1, up, down);
        Host.advance(10);
        source.sendFrame(false, 2, down, 0);
        Host.await(() -> stats.getLastFrameTime() == 60);
        Host.advance(10);
        // Frame 3, 70 ms after the down and so 50 after the up, gives 50.
        source.sendFrame(false, 3, 0, up);
        Host.await(() -> stats.getLastFrameTime() == 50);
        Host.advance(10);
        // Both times were already matched once, so frame 4 and the later key frames leave 50 in
        // place.
        source.sendFrame(false, 4, down, up);
        source.sendFrame(true, 2, 0, 0);
        source.sendFrame(true, 3, 0, 0);
        Host.settle();
        assertEquals(50, stats.getLastFrameTime());
    }
}
