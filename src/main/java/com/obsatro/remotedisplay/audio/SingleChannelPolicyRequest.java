package com.obsatro.remotedisplay.audio;

import android.util.Log;

import com.obsatro.audio.schema.AudioRootTable;

/**
 * Audio session with one fixed channel; policy replies are not expected and are only logged.
 */
class SingleChannelPolicyRequest extends AudioSession {

    private final StreamSession policy;

    SingleChannelPolicyRequest(final int sessionId, final boolean isRemote, StreamSession policy,
        final AudioRequester requester,
        final VolumeProvider provider) {
        super(sessionId, isRemote, requester, provider, SingleChannelPolicyRequest.class.getSimpleName());
        this.policy = policy;
    }

    @Override
    public void onAudioInfo(AudioRootTable audio) {
        Log.e(tag, "Received audio policy config while multiple audio channels are not supported");
    }

    @Override
    public boolean isReady() {
        // The channel is added on every call, so this must run once per session.
        addChannel(new AudioChannel(sessionId, policy, callback, volumeProvider));
        return true;
    }
}
