/*
 * Audio session with one fixed stream: start adds a single AudioChannel for it without sending any
 * request, and any policy reply from the source is only logged as unsupported.
 */
package com.obsatro.remotedisplay.audio;

import android.util.Log;

import com.obsatro.audio.schema.AudioRootTable;

class SingleChannelPolicyRequest extends AudioSession {

    private final StreamSession stream;

    SingleChannelPolicyRequest(final int sessionId, final boolean isRemote, StreamSession stream,
        final AudioRequester requester,
        final VolumeProvider provider) {
        super(sessionId, isRemote, requester, provider, SingleChannelPolicyRequest.class.getSimpleName());
        this.stream = stream;
    }

    @Override
    public void onAudioInfo(AudioRootTable audio) {
        Log.e(tag, "Received audio policy config while multiple audio channels are not supported");
    }

    @Override
    public boolean start() {
        addChannel(new AudioChannel(sessionId, stream, requester, volumeProvider));
        return true;
    }
}
