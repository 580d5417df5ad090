/*
 * Checks audio over the USB link: MainActivity is launched already attached to a HeadUnit whose
 * part 4 is an AudioSource, and the AudioTracks the app opens are watched through Robolectric. A
 * data-written listener records the format of each track that plays, and VolumeShadow records each
 * track's last volume. With these records, tests count playing tracks, sum sample rates per
 * channel count and read volumes. Setup and teardown reset both records and plug or close a fresh
 * head unit, and tests set the source's public fields before a session to steer its replies. A
 * separate test round-trips an AudioPolicy through FlatBuffers.
 */
package com.obsatro.remotedisplay.audio;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.mix.AudioFormat;
import com.obsatro.audio.mix.AudioMix;
import com.obsatro.audio.mix.AudioPolicy;
import com.obsatro.audio.schema.AudioPolicyTable;
import com.obsatro.remotedisplay.R;
import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.host.AudioSource;
import com.obsatro.remotedisplay.host.HeadUnit;
import com.obsatro.remotedisplay.host.Host;
import com.obsatro.remotedisplay.host.UsbLinkShadow;
import com.obsatro.remotedisplay.ui.MainActivity;
import com.obsatro.remotedisplay.ui.fragment.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio negotiation, playback, volume and stats, with the head unit's audio source stand-in at the far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkShadow.class, AudioTest.VolumeShadow.class})
public class AudioTest {
    /** Keeps the volume each AudioTrack was last given. */
    @Implements(AudioTrack.class)
    public static class VolumeShadow extends ShadowAudioTrack {
        /**
         * Static so that every track's shadow writes into it; it outlives each test, so listen
         * clears it first.
         */
        static final Map<AudioTrack, Float> volumes = new ConcurrentHashMap<>();
        @RealObject
        private AudioTrack track;

        @Implementation
        protected void native_setVolume(float left, float right) {
            volumes.put(track, left);
        }
    }

    private final Map<AudioTrack, android.media.AudioFormat> playing = new ConcurrentHashMap<>();
    // Keyed by track, so a track that writes many buffers counts once, holding the format of its
    // latest write.
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, d, f) -> playing.put(t, f);
    private HeadUnit headUnit;
    private AudioSource source;
    private ActivityController<MainActivity> controller;

    @Before
    public void listen() throws Exception {
        VolumeShadow.volumes.clear();
        ShadowAudioTrack.addAudioDataListener(listener);
        // Feature list {1} is the multi-channel setup most tests use; plug() with no features
        // gives the single-channel case.
        plug(1);
    }

    @After
    public void unplug() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(listener);
        headUnit.close();
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void plug(int... features) throws Exception {
        // Parts 1, 2 and 4 are announced, and the audio source is then placed at part 4.
        headUnit = new HeadUnit("Head unit", "2.0", new int[] {1, 2, 4}, features);
        source = new AudioSource(headUnit);
        headUnit.setPart(4, source);
        UsbLinkShadow.plug(headUnit);
    }

    private void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Granting permission first lets the launching attach intent connect without a prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(HeadUnit.accessory());
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory())).setup();
        Session session = RemoteDisplayApplication.Companion.getRemoteSessionManager();
        Host.await(session::isConnected);
    }

    private void awaitPlaying(int tracks) {
        // Only tracks that have written data and are still initialized count, so released tracks
        // drop out.
        Host.await(() -> playing.keySet().stream().filter(t -> t.getState() == AudioTrack.STATE_INITIALIZED).count() == tracks);
    }

    private int rateOfChannels(int channels) {
        // Sums the rates, so one 48000 Hz stereo track gives 48000 and two would give 96000.
        return playing.values().stream().filter(f -> f.getChannelCount() == channels)
                .mapToInt(android.media.AudioFormat::getSampleRate).sum();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void multiChannelNegotiatesPolicyAndPlaysEachMixInItsFormat() throws Exception {
        connect();
        awaitPlaying(2);
        // One stereo track at 48000 Hz and one mono track at 16000 Hz, after a single policy
        // request.
        assertEquals(48000, rateOfChannels(2));
        assertEquals(16000, rateOfChannels(1));
        assertEquals(1, source.policyRequests);
    }

    @Test
    public void singleChannelPlaysTheFixedMediaChannel() throws Exception {
        headUnit.close();
        plug();
        connect();
        awaitPlaying(1);
        assertEquals(48000, rateOfChannels(2));
        // With no features the app plays one stereo channel at 48000 Hz and never asks for a
        // policy.
        assertEquals(0, source.policyRequests);
    }

    @Test
    public void volumeIsATenthWhileHomeShowsAndFullWhileHidden() throws Exception {
        connect();
        awaitPlaying(2);
        HomeFragment home = (HomeFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The session's display callbacks, which show and hide home.
        home.onDisconnected();
        Host.settle();
        // Every track ends at 0.1 while home shows, then at 1.0 once it is hidden.
        assertTrue(VolumeShadow.volumes.values().stream().allMatch(v -> v == 0.1f));
        home.onConnected();
        Host.settle();
        assertTrue(VolumeShadow.volumes.values().stream().allMatch(v -> v == 1.0f));
    }

    @Test
    public void statsRoundLogsEachChannelsFrames() throws Exception {
        connect();
        awaitPlaying(2);
        Host.advance(5000);
        // Each channel's line gives its stream number and the frames counted in the round.
        assertTrue(logged("Channel 1 (stream 3): 3 frames"));
        assertTrue(logged("Channel 2 (stream 5): 3 frames"));
    }

    @Test
    public void stopReleasesEveryChannel() throws Exception {
        connect();
        awaitPlaying(2);
        controller.pause().stop();
        Host.settle();
        // Stop alone, without destroy, leaves every track that played uninitialized.
        assertTrue(playing.keySet().stream().allMatch(t -> t.getState() == AudioTrack.STATE_UNINITIALIZED));
    }

    @Test
    public void policyRoundTrip() {
        AudioPolicy policy = new AudioPolicy(7);
        AudioMix mix = new AudioMix(2, new AudioFormat(4, 2, 16000));
        mix.addRules(new int[] {1, 12}, 3);
        policy.mMixes.add(mix);
        policy.mMixes.add(new AudioMix(1, new AudioFormat(12, 2, 48000)));
        // 64 bytes is only the starting size; FlatBufferBuilder grows its buffer as the policy
        // needs.
        FlatBufferBuilder builder = new FlatBufferBuilder(ByteBuffer.allocate(64));
        builder.finish(policy.serialize(builder));
        // dataBuffer starts at the finished data, whose first little-endian int is the root
        // table's offset from that start.
        ByteBuffer buffer = builder.dataBuffer().order(ByteOrder.LITTLE_ENDIAN);
        // Adding the buffer position turns the root offset into the absolute index that wrap
        // expects.
        AudioPolicy read = AudioPolicy.from(new AudioPolicyTable().wrap(buffer.getInt(buffer.position()) + buffer.position(), buffer));
        assertEquals(policy, read);
        // toString must match as well as equals.
        assertEquals(policy.toString(), read.toString());

        // Equal policies hash alike: the mixes in another order and repeated.
        AudioPolicy reordered = new AudioPolicy(7);
        reordered.mMixes.add(policy.mMixes.get(1));
        reordered.mMixes.add(mix);
        reordered.mMixes.add(mix);
        // Equality and hashCode ignore mix order and repeats: the reordered copy holding mix twice
        // equals the original.
        assertEquals(policy, reordered);
        assertEquals(policy.hashCode(), reordered.hashCode());
    }

    @Test
    public void policyReplyBranches() throws Exception {
        // The source supports only channel 2, so one mono 16000 Hz track plays and no stereo one.
        source.supportedChannels = new int[] {2};
        connect();
        awaitPlaying(1);
        assertEquals(16000, rateOfChannels(1));
        assertEquals(0, rateOfChannels(2));

        // The head unit's new session restarts the app's audio session, with a new policy request.
        source.code = 5;
        headUnit.announceSession(42);
        Host.await(() -> logged("refused. Error: 5"));
        source.code = 0;
        source.policyIdShift = 1;
        headUnit.announceSession(43);
        Host.await(() -> logged("unknown audio policy"));
        source.policyIdShift = 0;
        source.supportedChannels = new int[] {1, 2};
        source.replies = 2;
        headUnit.announceSession(44);
        Host.await(() -> source.policyRequests == 4);
        awaitPlaying(2);
        // Three tracks got a volume in all: the one from the first session plus the two from the
        // last.
        assertEquals(3, VolumeShadow.volumes.size());
        // No reply in these rounds failed to parse.
        assertFalse(logged("Failed to parse"));
    }
}
