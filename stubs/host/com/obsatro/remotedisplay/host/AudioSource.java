package com.obsatro.remotedisplay.host;

import android.media.AudioFormat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import com.obsatro.audio.schema.AudioExtensionTable;
import com.obsatro.audio.schema.AudioFlagTable;
import com.obsatro.audio.schema.AudioFormatTable;
import com.obsatro.audio.schema.AudioMixTable;
import com.obsatro.audio.schema.AudioPolicyTable;
import com.obsatro.audio.schema.IntPairVectorTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the head unit's audio source part (service 4) of the head-unit stand-in
 * (HeadUnit), a device that can't be had here. It reads the app's requests, AudioFlagTable
 * {session id, type, body} (read with AudioExtensionTable, the same layout), and answers on the
 * app's audio sink (5) with AudioExtensionTable {session id, type, extension}:
 * <ul>
 *   <li>a session request (type 1) naming channel ids starts a tone on each of them in the
 *   source's own format for that channel; one naming none waits for a policy request;
 *   <li>a policy request (type 2) gets a policy reply (type 1): AudioRootTable {code,
 *   AudioPolicyTable} with the first requested policy cut to the supported channels, and with
 *   code 0 a tone on each of those channels in the requested format.
 * </ul>
 * The tone is sent as AudioDataTable frames {frame count, channel count, 16-bit PCM samples of
 * a 440 Hz sine, channel id}.
 */
public final class AudioSource implements HeadUnit.Part {
    private static final byte TYPE_SESSION = 1;
    private static final byte TYPE_POLICY = 2;
    private static final byte REPLY_POLICY = 1;
    private static final byte REPLY_DATA = 2;
    /** The source's own {channel mask, rate} by channel id: 1 media, 2 prompts. */
    private static final int[][] OWN_FORMATS = {{}, {AudioFormat.CHANNEL_OUT_STEREO, 48000},
            {AudioFormat.CHANNEL_OUT_MONO, 16000}};

    private final HeadUnit unit;
    /** Channel ids the source plays; requested mixes of others are left out of its reply. */
    public volatile int[] supportedChannels = {1, 2};
    /** Code of the policy reply: 0 accepts, any other refuses. */
    public volatile int code;
    /** Added to the requested policy id in the reply; not 0 names a policy never requested. */
    public volatile int policyIdShift;
    /** How often the policy reply is sent. */
    public volatile int replies = 1;
    /** Frames of 10 ms of tone sent on each channel played. */
    public volatile int frames = 3;
    public volatile int policyRequests;

    public AudioSource(HeadUnit unit) {
        this.unit = unit;
    }

    @Override
    public void onMessage(ByteBuffer content) throws IOException {
        AudioExtensionTable header = AudioExtensionTable.getRootAs(content);
        int sessionId = header.getSessionId();
        Body body = (Body) header.getExtensionInto(new Body());
        if (header.getType() == TYPE_SESSION) {
            for (int i = 0; i < body.length(0); i++) {
                int[] format = OWN_FORMATS[body.intAt(0, i)];
                sendTone(sessionId, body.intAt(0, i), format[0], format[1]);
            }
        } else if (header.getType() == TYPE_POLICY) {
            policyRequests++;
            answerPolicy(sessionId, body.policyAt(1, 0));
        }
    }

    private void answerPolicy(int sessionId, AudioPolicyTable requested) throws IOException {
        FlatBufferBuilder builder = HeadUnit.builder();
        int[] mixes = new int[requested.getMixesLength()];
        int count = 0;
        int[][] played = new int[mixes.length][]; // {channel id, channel mask, rate}
        for (int j = 0; j < mixes.length; j++) {
            AudioMixTable mix = requested.getMixes(j);
            if (Arrays.stream(supportedChannels).anyMatch(id -> id == mix.getChannelId())) {
                AudioFormatTable f = mix.getFormat();
                played[count] = new int[] {mix.getChannelId(), f.getChannelConfig(), f.getSampleRate()};
                int format = AudioFormatTable.create(builder, f.getChannelConfig(), f.getEncoding(),
                        f.getSampleRate());
                mixes[count++] = AudioMixTable.create(builder, mix.getChannelId(), format,
                        AudioMixTable.createIntVector(builder, new int[0]));
            }
        }
        int policy = AudioPolicyTable.create(builder, requested.getPolicyId() + policyIdShift,
                AudioPolicyTable.createOffsetVector(builder, Arrays.copyOf(mixes, count)));
        // AudioRootTable {code, policy} has no builder; IntPairVectorTable has its layout.
        int root = IntPairVectorTable.create(builder, code, policy);
        builder.finish(AudioFlagTable.create(builder, sessionId, REPLY_POLICY, root));
        ByteBuffer reply = builder.dataBuffer();
        for (int i = 0; i < replies; i++) {
            unit.send(5, reply.duplicate());
        }
        for (int i = 0; code == 0 && i < count; i++) {
            sendTone(sessionId, played[i][0], played[i][1], played[i][2]);
        }
    }

    /** Sends the tone's frames on a channel, 16-bit PCM in the given channel mask and rate. */
    private void sendTone(int sessionId, int channelId, int channelMask, int sampleRate)
            throws IOException {
        int channels = Integer.bitCount(channelMask);
        int samples = sampleRate / 100;
        for (int frame = 0; frame < frames; frame++) {
            ByteBuffer pcm = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int n = frame * samples; n < (frame + 1) * samples; n++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / sampleRate));
                for (int ch = 0; ch < channels; ch++) {
                    pcm.putShort(value);
                }
            }
            pcm.flip();
            FlatBufferBuilder builder = HeadUnit.builder();
            int data = builder.createByteVector(pcm);
            // AudioDataTable {frame count, channel count, data, flags = channel id}; no builder.
            builder.startTable(4);
            builder.addInt(3, channelId, 0);
            builder.addOffset(2, data, 0);
            builder.addInt(1, channels, 0);
            builder.addInt(0, samples, 0);
            int table = builder.endTable();
            builder.finish(AudioFlagTable.create(builder, sessionId, REPLY_DATA, table));
            unit.send(5, builder.dataBuffer());
        }
    }

    /** Reads a request body, whose schema class has no getters, by field slot. */
    private static final class Body extends Table {
        int length(int slot) {
            return __vector_len(__offset(4 + 2 * slot));
        }

        int intAt(int slot, int i) {
            return bb.getInt(__vector(__offset(4 + 2 * slot)) + 4 * i);
        }

        AudioPolicyTable policyAt(int slot, int i) {
            return new AudioPolicyTable().wrap(__indirect(__vector(__offset(4 + 2 * slot)) + 4 * i), bb);
        }
    }
}
