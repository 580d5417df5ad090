package com.obsatro.remotedisplay.audio;

import android.media.AudioManager;
import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.mix.AudioFormat;
import com.obsatro.audio.mix.AudioPolicy;
import com.obsatro.audio.schema.AudioDataTable;
import com.obsatro.audio.schema.AudioExtensionTable;
import com.obsatro.audio.schema.AudioFlagTable;
import com.obsatro.audio.schema.AudioRootTable;
import com.obsatro.audio.schema.IntPairVectorTable;
import com.obsatro.audio.schema.ScalarPairTable;
import com.obsatro.protocol.service.ApplicationService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Audio sink service (service 5): opens audio sessions with the peer's audio source service (4)
 * and plays the samples it streams back. Runs on the transport thread only.
 * <p>
 * Requests have an AudioFlagTable header {session id, type, body}:
 * <ul>
 *   <li>type 1, session request: ScalarPairTable {int vector of the channel ids opened at once
 *   (empty when a policy request follows), 1 if the source is to play its audio here else 0};
 *   <li>type 2, policy request: IntPairVectorTable {session id, vector of AudioPolicy tables}.
 * </ul>
 * Replies are AudioExtensionTable {session id (code), type (flag), extension}:
 * <ul>
 *   <li>type 1, policy reply: AudioRootTable {code, AudioPolicyTable};
 *   <li>type 2, samples: AudioDataTable whose flags field carries the channel id and whose data
 *   vector holds the PCM samples in the channel's format.
 * </ul>
 * Replies for any session but the current one are dropped.
 */
public final class AudioSinkService extends ApplicationService implements AudioRequester {

    private static final String TAG = "AudioSinkService";

    private static final int SERVICE_ID = 5;
    private static final int SOURCE_SERVICE_ID = 4;

    private static final byte TYPE_SESSION_REQUEST = 1;
    private static final byte TYPE_POLICY_REQUEST = 2;
    private static final byte TYPE_POLICY_REPLY = 1;
    private static final byte TYPE_AUDIO_DATA = 2;

    /**
     * POLICY_ID is sent in the policy request; the channel ids are matched against the flags of
     * incoming data frames.
     */
    private static final int POLICY_ID = 1;
    private static final int MEDIA_CHANNEL = 1;
    private static final int PROMPT_CHANNEL = 2;

    private final boolean multiChannel;
    private final VolumeProvider volumeProvider;
    /**
     * Increases with each startStreaming, so replies for an earlier session never match the
     * current one.
     */
    private int nextSessionId = 1;
    private AudioSession session;

    /**
     * @param multiChannel true to negotiate a media and a prompt channel by policy; false or null
     *                     for the media channel only.
     */
    public AudioSinkService(MessageTransport transport, Boolean multiChannel, VolumeProvider volumeProvider) {
        super(transport, SERVICE_ID);
        // Boolean.TRUE.equals treats null as false.
        this.multiChannel = Boolean.TRUE.equals(multiChannel);
        this.volumeProvider = volumeProvider;
    }

    /** Media: 48 kHz stereo 16-bit PCM on the music stream. */
    private static StreamSession createMediaStream() {
        // 48000 Hz, 2 channels, 2 bytes per sample: 192000 bytes per second. The prompt mix below
        // needs 32000.
        return new StreamSession(MEDIA_CHANNEL, new AudioFormat(
                android.media.AudioFormat.CHANNEL_OUT_STEREO,
                android.media.AudioFormat.ENCODING_PCM_16BIT, 48000), AudioManager.STREAM_MUSIC);
    }

    /** The one policy offered: media plus navigation prompts (16 kHz mono 16-bit PCM). */
    private static ArrayList<AudioPolicy> createPolicies() {
        AudioPolicy policy = new AudioPolicy(POLICY_ID);
        policy.mMixes.add(createMediaStream());
        policy.mMixes.add(new StreamSession(PROMPT_CHANNEL, new AudioFormat(
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT, 16000),
                AudioManager.STREAM_NOTIFICATION));
        ArrayList<AudioPolicy> policies = new ArrayList<>();
        policies.add(policy);
        return policies;
    }

    /**
     * Drops any current session, sends a session request for a new one and starts it.
     *
     * @param remote whether the source is to play its audio on this device.
     */
    public void startStreaming(final boolean remote) throws IOException {
        // The old session is released first, so its tracks stop and its late replies are dropped
        // from here on.
        releaseSession();
        final int sessionId = nextSessionId++;
        // Multi-channel opens no channels here; they come from the policy reply. Otherwise the
        // media channel opens at once.
        final int[] channels = multiChannel ? new int[0] : new int[] {MEDIA_CHANNEL};
        Log.i(TAG, "Requesting audio session " + sessionId + ", multi-channel: " + multiChannel);
        getConnection().sendMessage(256, new AudioRequest(TYPE_SESSION_REQUEST, sessionId) {
            @Override
            protected int createBody(FlatBufferBuilder builder) {
                int channelIds = ScalarPairTable.createIntVector(builder, channels);
                ScalarPairTable.startTable(builder);
                ScalarPairTable.addFirstValue(builder, channelIds);
                ScalarPairTable.addSecondValue(builder, remote ? 1 : 0);
                return ScalarPairTable.endTable(builder);
            }
        });
        // Assigned only after the request was sent. If sendMessage throws, session stays null and
        // every reply is dropped.
        session = multiChannel
                ? new AudioPolicyRequest(sessionId, remote, createPolicies(), this, volumeProvider)
                : new SingleChannelPolicyRequest(sessionId, remote, createMediaStream(), this, volumeProvider);
        // A failed start is only logged; the session stays current.
        if (!session.start()) {
            Log.e(TAG, "Audio session " + sessionId + " failed to start.");
        }
    }

    @Override
    public void requestPolicies(final int sessionId, final ArrayList<AudioPolicy> policies)
            throws IOException {
        getConnection().sendMessage(1024, new AudioRequest(TYPE_POLICY_REQUEST, sessionId) {
            @Override
            protected int createBody(FlatBufferBuilder builder) {
                // Each policy is serialized before the vector that holds its offset, since
                // FlatBuffers builds children first.
                int[] offsets = new int[policies.size()];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = policies.get(i).serialize(builder);
                }
                int vector = IntPairVectorTable.createIntVector(builder, offsets);
                return IntPairVectorTable.create(builder, sessionId, vector);
            }
        });
    }

    /** Re-applies the volume on every channel, e.g. after the volume changed. */
    public void resumeAudio() {
        if (session != null) {
            session.resume();
        }
    }

    public void logStats() {
        if (session != null) {
            session.logStats();
        }
    }

    @Override
    public byte processMessage(ByteBuffer message) {
        AudioExtensionTable reply = AudioExtensionTable.getRootAs(message);
        byte type = reply.getType();
        AudioSession current = session;
        // Only the current session's replies are handled; the type is still returned for
        // statistics.
        if (current == null || reply.getSessionId() != current.sessionId) {
            Log.w(TAG, "Dropping audio message of type " + type + " for session " + reply.getSessionId());
            return type;
        }
        switch (type) {
            case TYPE_POLICY_REPLY: {
                current.onAudioInfo((AudioRootTable) reply.getExtensionInto(new AudioRootTable()));
                break;
            }
            case TYPE_AUDIO_DATA: {
                AudioDataTable data = (AudioDataTable) reply.getExtensionInto(new AudioDataTable());
                // The channel id travels in the data table's flags field.
                current.onAudioData(data.getFlags(), data);
                break;
            }
            default:
                Log.e(TAG, "Received unknown audio sink message. Type: " + type);
                break;
        }
        return type;
    }

    /** Stops and releases every channel, then unregisters. */
    @Override
    public void onStop() {
        // Channels are stopped before unregistering, so no track outlives the service.
        releaseSession();
        super.onStop();
    }

    private void releaseSession() {
        if (session != null) {
            session.release();
            session = null;
        }
    }

    /** A request to the audio source whose header carries the session id. */
    private abstract static class AudioRequest extends ApplicationService.Request {

        private final int sessionId;

        AudioRequest(byte type, int sessionId) {
            super(type);
            this.sessionId = sessionId;
        }

        @Override
        public int getApplicationId() {
            return SOURCE_SERVICE_ID;
        }

        @Override
        protected int createHeader(FlatBufferBuilder builder, byte type, int body) {
            // An AudioFlagTable replaces the RootMessage header, so every request carries its
            // session id.
            return AudioFlagTable.create(builder, sessionId, type, body);
        }
    }
}
