package com.obsatro.remotedisplay.audio;

import android.media.AudioTrack;
import android.util.Log;

import com.obsatro.audio.mix.AudioFormat;
import com.obsatro.audio.schema.AudioDataTable;

import java.nio.ByteBuffer;

/**
 * One output channel of an audio session: plays the PCM samples of its stream through a
 * streaming AudioTrack on the stream's Android stream type, at the volume provider's volume.
 * Runs on the transport thread only.
 */
final class AudioChannel {

    private static final String TAG = "AudioChannel";

    /**
     * Used only in toString.
     */
    private final int sessionId;
    private final StreamSession stream;
    private final VolumeProvider volumeProvider;
    /** Null when the format can't be played; frames are then counted as dropped. */
    private AudioTrack track;
    private int frames;
    private long bytes;
    private long droppedBytes;

    /**
     * @param requester the session's requester; a channel sends nothing itself, so it is not
     *                  kept.
     */
    AudioChannel(int sessionId, StreamSession stream, AudioRequester requester,
            VolumeProvider volumeProvider) {
        this.sessionId = sessionId;
        this.stream = stream;
        this.volumeProvider = volumeProvider;
        track = createTrack(stream);
        if (track != null) {
            // Volume is set before play, so the first samples already play at the provider's
            // volume.
            track.setVolume(volumeProvider.getVolume());
            track.play();
        }
    }

    private static AudioTrack createTrack(StreamSession stream) {
        AudioFormat format = stream.mAudioFormat;
        int minSize = AudioTrack.getMinBufferSize(format.mSampleRate, format.mChannelConfig,
                format.mEncoding);
        // getMinBufferSize returns a negative error code for unsupported parameters; 0 is also
        // refused.
        if (minSize <= 0) {
            Log.e(TAG, "Unsupported audio format: " + format);
            return null;
        }
        AudioTrack track;
        try {
            // Twice the minimum, to ride out the jitter of frames arriving over USB.
            track = new AudioTrack(stream.stream, format.mSampleRate, format.mChannelConfig,
                    format.mEncoding, 2 * minSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to create audio track for " + stream, e);
            return null;
        }
        // The constructor can return an uninitialized track without throwing; it is released to
        // free its native resources.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Audio track not initialized for " + stream);
            track.release();
            return null;
        }
        return track;
    }

    int getChannelId() {
        return stream.mChannelId;
    }

    /** Writes the samples of one data frame, blocking while the track's buffer is full. */
    void write(AudioDataTable frame) {
        frames++;
        ByteBuffer samples = frame.getData();
        int size = samples != null ? samples.remaining() : 0;
        if (track == null) {
            droppedBytes += size;
            return;
        }
        // WRITE_BLOCKING holds the transport thread until the samples fit or an error occurs;
        // errors come back as negative values.
        int written = track.write(samples, size, AudioTrack.WRITE_BLOCKING);
        if (written < 0) {
            Log.e(TAG, "Audio write failed on channel " + getChannelId() + ": " + written);
            droppedBytes += size;
            return;
        }
        bytes += written;
        // A short write counts the rest as dropped; for example, size 4096 and written 4000 adds
        // 96.
        droppedBytes += size - written;
    }

    /** Re-applies the provider's volume and restarts playback if the track stopped. */
    void resume() {
        if (track == null) {
            return;
        }
        track.setVolume(volumeProvider.getVolume());
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }
    }

    /** Logs the frames and bytes played since the last call, then resets the counters. */
    void logStats(String tag) {
        Log.d(tag, "Channel " + getChannelId() + " (stream " + stream.stream + "): " + frames
                + " frames, " + bytes / 1024 + " KB played, " + droppedBytes + " bytes dropped.");
        frames = 0;
        bytes = 0;
        droppedBytes = 0;
    }

    /** Stops and releases the track; the channel plays nothing afterwards. */
    void stop() {
        if (track == null) {
            return;
        }
        track.stop();
        track.release();
        // Once null, write counts frames as dropped and resume and stop return early, so calling
        // stop twice does nothing more.
        track = null;
    }

    @Override
    public String toString() {
        return "AudioChannel{session=" + sessionId + ", " + stream + "}";
    }
}
