package com.obsatro.remotedisplay.audio;

import android.util.Log;
import android.util.SparseArray;

import com.obsatro.audio.schema.AudioDataTable;
import com.obsatro.audio.schema.AudioRootTable;

/**
 * One audio session with the source and its channels, keyed by channel id. Runs on the transport
 * thread only.
 */
abstract class AudioSession {

    protected final String tag;
    protected final int sessionId;
    protected final AudioRequester requester;
    protected final VolumeProvider volumeProvider;

    /** Whether the session request asked the source to play its audio on this device. */
    private final boolean isRemote;
    /**
     * put with an id that is already present replaces the earlier entry.
     */
    private final SparseArray<AudioChannel> channels = new SparseArray<>();

    AudioSession(int sessionId, boolean isRemote, AudioRequester requester,
            VolumeProvider provider, String tag) {
        this.sessionId = sessionId;
        this.isRemote = isRemote;
        this.requester = requester;
        this.volumeProvider = provider;
        this.tag = tag;
    }

    /** Handles the source's policy reply. */
    abstract void onAudioInfo(AudioRootTable audio);

    /**
     * Starts the session: requests policies or adds the fixed channel.
     *
     * @return false if the session could not be started.
     */
    abstract boolean start();

    /** Adds a channel under its channel id. */
    void addChannel(AudioChannel channel) {
        channels.put(channel.getChannelId(), channel);
        Log.i(tag, "Added audio channel. Session id: " + sessionId + ", " + channel);
    }

    /** Plays a data frame on the channel with the given id; frames for no channel are dropped. */
    void onAudioData(int channelId, AudioDataTable frame) {
        // Frames for an id with no channel are dropped, including any that arrive before the
        // channel is added.
        AudioChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.write(frame);
        }
    }

    /** Re-applies the current volume to every channel and restarts any that stopped playing. */
    void resume() {
        for (int i = 0; i < channels.size(); i++) {
            channels.valueAt(i).resume();
        }
    }

    /** Logs each channel's counters since the last call. */
    void logStats() {
        Log.d(tag, "Audio session " + sessionId + (isRemote ? " (remote)" : " (local)")
                + ": " + channels.size() + " channels.");
        for (int i = 0; i < channels.size(); i++) {
            channels.valueAt(i).logStats(tag);
        }
    }

    /** Stops and releases every channel. */
    void release() {
        for (int i = 0; i < channels.size(); i++) {
            channels.valueAt(i).stop();
        }
        // Cleared after stopping, so later frames find no channel and are dropped.
        channels.clear();
    }
}
