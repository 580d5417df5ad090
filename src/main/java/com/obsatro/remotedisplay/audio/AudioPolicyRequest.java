/*
 * Negotiates a multi-channel audio policy with the source and opens one audio channel for each
 * channel the source accepts. start sends every requested policy through the requester.
 * onAudioInfo then matches the reply's policy id against the requested list and keeps only the
 * requested mixes whose channel id also appears in the reply. The first accepted reply becomes the
 * active policy, and any later reply is ignored.
 */
package com.obsatro.remotedisplay.audio;

import android.util.Log;

import com.obsatro.audio.mix.AudioMix;
import com.obsatro.audio.mix.AudioPolicy;
import com.obsatro.audio.schema.AudioPolicyTable;
import com.obsatro.audio.schema.AudioRootTable;

import java.io.IOException;
import java.util.ArrayList;

class AudioPolicyRequest extends AudioSession {

    /**
     * Policies offered to the source. Their mixes must be StreamSession instances, because
     * onAudioInfo casts them to reach the stream.
     */
    private final ArrayList<AudioPolicy> requestedConfigs;
    /**
     * Stays null until an accepted reply is processed; once it is set, every further reply is
     * dropped.
     */
    private AudioPolicy activeConfig;

    AudioPolicyRequest(final int sessionId, final boolean isRemote,
        final ArrayList<AudioPolicy> requestedConfigs, final AudioRequester requester,
        final VolumeProvider provider) {
        super(sessionId, isRemote, requester, provider, AudioPolicyRequest.class.getSimpleName());
        this.requestedConfigs = requestedConfigs;
    }

    /**
     * Linear search that returns the first mix with the channel id, or null when the policy has
     * none.
     */
    private AudioMix findChannel(AudioPolicy policy, int channelId) {
        for (AudioMix mix : policy.mMixes) {
            if (mix.mChannelId == channelId) {
                return mix;
            }
        }
        return null;
    }

    /**
     * Returns the first requested policy with the id, or null, which onAudioInfo treats as an
     * unknown reply.
     */
    private AudioPolicy findPolicy(int id) {
        for (AudioPolicy config : requestedConfigs) {
            if (config.mPolicyId == id) {
                return config;
            }
        }
        return null;
    }

    @Override
    public void onAudioInfo(AudioRootTable audio) {
        if (activeConfig != null) {
            Log.d(tag, "Ignoring duplicated policy config reply");
            return;
        }

        int code = audio.getCode();
        switch (code) {
            case 0:
                AudioPolicyTable table = audio.getPolicy();
                Log.i(tag, "Received audio config policy reply. Policy id: " + table.getPolicyId());
                AudioPolicy config = AudioPolicy.from(table);
                // The reply supplies only the policy id and each channel's format and mixing
                // rules; the stream objects come from the matching requested policy.
                AudioPolicy requested = findPolicy(config.mPolicyId);
                // An unknown policy id leaves activeConfig null, so a later reply can still be
                // accepted.
                if (requested == null) {
                    Log.e(tag, "Source did reply an unknown audio policy. Policy id: " + config.mPolicyId);
                    return;
                }

                AudioPolicy activeConfig = new AudioPolicy(requested.mPolicyId);

                // Example: requesting channels 1, 2 and 3 and getting a reply that names 1 and 3
                // yields an active policy with channels 1 and 3; channel 2 is logged and dropped.
                for (AudioMix requestedMix : requested.mMixes) {
                    AudioMix match = findChannel(config, requestedMix.mChannelId);
                    if (match == null) {
                        Log.d(tag, "Source is not supported channel: " + requestedMix.mChannelId);
                        continue;
                    }

                    StreamSession stream = new StreamSession(requestedMix.mChannelId, match.mAudioFormat, ((StreamSession) requestedMix).stream);
                    stream.mMixingRules.addAll(match.mMixingRules);
                    activeConfig.mMixes.add(stream);
                }

                this.activeConfig = activeConfig;

                for (AudioMix mix : this.activeConfig.mMixes) {
                    addChannel(new AudioChannel(sessionId, (StreamSession) mix, requester, volumeProvider));
                }
                break;
            default:
                Log.e(tag, "Audio policy config request refused. Error: " + code);
                break;
        }
    }

    @Override
    public boolean start() {
        try {
            // An IOException makes start return false; no retry is made here.
            requester.requestPolicies(sessionId, requestedConfigs);
            return true;
        } catch (IOException e) {
            Log.e(tag, "Failed to send policy config request");
        }
        return false;
    }
}
