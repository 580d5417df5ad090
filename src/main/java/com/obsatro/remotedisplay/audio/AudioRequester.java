package com.obsatro.remotedisplay.audio;

import com.obsatro.audio.mix.AudioPolicy;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends an audio session's requests to the audio source.
 */
public interface AudioRequester {

    /**
     * Asks the source to pick one of the policies for the session; the reply comes back as a
     * policy reply to the session's onAudioInfo.
     */
    void requestPolicies(int sessionId, ArrayList<AudioPolicy> policies) throws IOException;
}
