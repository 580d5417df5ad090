/*
 * Feeds incoming AVC video frames into a MediaCodec decoder that renders onto a surface. start
 * creates and starts the codec, launches a render thread that pulls decoded output and reports
 * presentation times, primes the codec with stored codec-specific data, and then waits for a key
 * frame. onVideoFrame filters frames by content id and sequence number and submits them directly
 * when possible. Otherwise it copies them into a pending queue, which a handler retries every 8 ms
 * through drainPending. stop ends the stream, joins the render thread and releases the codec,
 * after which the session cannot restart; logStats reports and resets the counters.
 */
package com.obsatro.remotedisplay.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.obsatro.audio.core.Logger;
import com.obsatro.audio.schema.StatsTable;
import com.obsatro.remotedisplay.touch.FrameListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

class VideoDecoderSession {
    final SessionInfo config;
    private final FirstFrameListener listener;
    private final FrameListener frameSink;
    /**
     * Created during construction, so it binds to the constructing thread's Looper; drainPending
     * runs on that thread whenever a retry message fires.
     */
    private final Handler handler = new DecoderHandler(this);
    /**
     * Supplied by the caller; held while start sets up the codec and while tryDecodeFrame submits
     * input.
     */
    private final Object lock;
    /**
     * Fetched lazily on the first successful dequeue and cleared in stop.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Starts at -1 so that the expected next number, (short)(-1 + 1), is 0.
     */
    private short lastFrameNumber = -1;
    private MediaCodec codec;
    /**
     * FIFO of copied frames waiting for a free input buffer; while it is non-empty, new frames go
     * behind it so their order is kept.
     */
    private Queue<PendingFrame> pendingQueue = new LinkedList<>();
    private BufferPool bufferPool = new BufferPool(256 * 1024);
    private RenderThread renderThread;
    private boolean stopped = false;
    /**
     * Filled only while VideoFrameDebug debug logging is on; logStats prints and clears it.
     */
    private ArrayList<FrameRecord> frameLog = new ArrayList<>();
    /**
     * true while waiting for a key frame: after the codec was started, or after the codec
     * encountered an exception.
     */
    private boolean codecFailed;
    /**
     * waitCount counts recoveries on a key frame, skippedCount counts dropped frames, queuedCount
     * counts frames copied for retry, and maxQueueSize holds the peak queue length; logStats
     * zeroes all four.
     */
    private int waitCount;
    private int skippedCount;
    private int queuedCount;
    private int maxQueueSize;

    VideoDecoderSession(
            SessionInfo config,
            FirstFrameListener listener,
            Object lock,
            FrameListener frameSink) {
        this.config = config;
        this.listener = listener;
        this.lock = lock;
        this.frameSink = frameSink;
    }

    /**
     * Copies the remaining bytes into a pooled buffer, leaving the source's position at its limit,
     * so the pending entry owns its data; the pool is reset only when no pending entry remains.
     */
    private void queueFrame(ByteBuffer buffer, int flags, long timestampUs, short frameNumber) {
        // Copy the buffer.
        final ByteBuffer copy = bufferPool.acquire(buffer.remaining());
        copy.put(buffer);
        copy.rewind();

        PendingFrame pendingFrame = new PendingFrame(copy, flags, timestampUs, frameNumber);
        pendingQueue.add(pendingFrame);

        // Every queued frame posts its own retry in 8 ms; drainPending walks the whole queue, so
        // extra messages find less work or none.
        handler.sendEmptyMessageDelayed(DecoderHandler.MSG_TRY_DECODE, TimeUnit.MILLISECONDS.toMillis(8));
        queuedCount++;
        final int thisQueueSize = pendingQueue.size();
        if (thisQueueSize > maxQueueSize) {
            maxQueueSize = thisQueueSize;
        }
    }

    /**
     * Returns false only when no input buffer is free; with no codec it reports success, so the
     * frame is dropped.
     */
    private boolean submitInput(ByteBuffer source, int flags, long timestampUs, boolean block) {
        if (codec == null) {
            return true;
        }
        // -1 waits indefinitely for a free buffer; 0 returns at once.
        int timeoutUs = block ? -1 : 0;
        int bufferIndex;
        bufferIndex = codec.dequeueInputBuffer(timeoutUs);
        if (bufferIndex < 0) {
            return false;
        }
        if (inputBuffers == null) {
            inputBuffers = codec.getInputBuffers();
        }
        ByteBuffer buffer = inputBuffers[bufferIndex];
        int bufferLimit = buffer.capacity();
        buffer.clear();
        // A source larger than the buffer is cut to capacity by narrowing its limit; e.g. 1500
        // bytes into a 1000-byte buffer copies the first 1000 and restores the limit, leaving 500
        // unread.
        if (source.remaining() <= bufferLimit) {
            buffer.put(source);
        } else {
            int savedLimit = source.limit();
            source.limit(source.position() + bufferLimit);
            buffer.put(source);
            source.limit(savedLimit);
        }
        // flip sets the limit to the number of bytes written, which becomes the submitted size.
        buffer.flip();
        codec.queueInputBuffer(bufferIndex, 0, buffer.limit(), timestampUs, flags);
        return true;
    }

    /**
     * Returns true when the frame needs no retry (it was submitted, or there is no codec) and the
     * codec has not failed; false means retry later or, with codecFailed set, wait for a key
     * frame.
     */
    private boolean tryDecodeFrame(ByteBuffer buffer, int flags, long timeUs, short frameNumber) {
        // Read before submission because submitInput advances the buffer's position.
        final int size = buffer.remaining();
        boolean requeue;
        synchronized (lock) {
            if (codec == null) {
                return true;
            }
            // Codec-config frames wait for an input buffer; other frames fail fast and are
            // retried.
            boolean block = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            try {
                requeue = !submitInput(buffer, flags, timeUs, block);
            } catch (IllegalStateException e) {
                // Mark the codec as failed so that decoding resumes at the next key frame.
                Logger.logException("DisplayContentSession", "IllegalStateException while trying to provide codec input! ", e);
                codecFailed = true;
                // A failed frame is not retried; codecFailed makes onVideoFrame drop the following
                // non-key frames instead.
                requeue = false;
            }
        }
        if (Log.isLoggable("VideoFrameDebug", Log.DEBUG)) {
            frameLog.add(new FrameRecord(SystemClock.elapsedRealtime(), flags, frameNumber, size, requeue));
        }
        return !requeue && !codecFailed;
    }

    /**
     * Submits queued frames in order until one cannot be submitted, then schedules another attempt
     * in 8 ms unless the codec failed; a failed codec leaves the queue for the next key frame to
     * clear.
     */
    private void drainPending() {
        while (!codecFailed) {
            PendingFrame pending = pendingQueue.peek();
            if (pending != null) {
                boolean handled = tryDecodeFrame(pending.buffer, pending.flags, pending.timestampUs, pending.frameNumber);
                if (handled) {
                    // This frame was correctly handled. Remove it from the queue.
                    pendingQueue.remove();
                } else {
                    if (!codecFailed) {
                        handler.sendEmptyMessageDelayed(DecoderHandler.MSG_TRY_DECODE, TimeUnit.MILLISECONDS.toMillis(8));
                    }
                    break;
                }
            } else {
                // The queue is empty, so no pooled copy is still in use.
                bufferPool.reset();
                break;
            }
        }
    }

    /**
     * The end-of-stream flag is sent while the codec is still running and the render thread still
     * drains its output, so a free input buffer comes; the render thread is interrupted after it,
     * and the codec is stopped only after the thread has joined. Once stopped, start() becomes a
     * no-op.
     */
    void stop() {
        if (renderThread != null) {
            // A zero-length buffer carries only the end-of-stream flag.
            final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
            try {
                submitInput(emptyBuffer, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, true);
            } catch (RuntimeException e) {
                Log.e("DisplayContentSession", "Failed to flag end of stream.", e);
            }
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Log.e("DisplayContentSession", "mRenderThread.join was interrupted " + e);
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // Cleared so that a second stop skips this block.
            renderThread = null;
        }
        if (codec != null) {
            Log.d("DisplayContentSession", "DisplaySinkService stopping decoder");
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.logException("DisplayContentSession", "Stopping decoder failed.", e);
            }
            codec.release();
            codec = null;
            inputBuffers = null;
        }
        stopped = true;
    }

    void onVideoFrame(StatsTable frame) {
        ByteBuffer buffer = frame.getData();
        final short contentId = frame.getContentId();
        final int flags = frame.getFlags();
        long timeUs = frame.getTimeUs();
        short frameNumber = frame.getFrameNumber();
        int touchDownTime = frame.getTouchDownTime();
        int touchUpTime = frame.getTouchUpTime();
        if (contentId != config.contentId) {
            // Ignore frames that are not for this content.
            return;
        }
        final boolean isCodecConfig;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isCodecConfig = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        } else {
            isCodecConfig = (flags & 0x02) != 0;
        }

        // Reject frames that are not a key frame or a config frame, and which don't have
        // an incremental frame number relative to the last accepted frame number.
        final boolean isKeyFrame;
        isKeyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // Only key frames and config frames bypass the sequence and failure checks below.
        final boolean isSkippable = !isKeyFrame && !isCodecConfig;

        // The codec config from the session info was already used to configure the codec.
        if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG && config.csd != null) {
            return;
        }

        // Frame number 0 always restarts the sequence. The next number is taken as a short, so
        // 32767 followed by -32768 is continuous.
        boolean isContinuous = (frameNumber == 0 || frameNumber == (short) (lastFrameNumber+1));
        if (!isContinuous && isSkippable) {
            skippedCount++;
            return;
        }
        // Any accepted frame, including a key frame that broke the sequence, becomes the new base;
        // e.g. after frame 10, an accepted key frame 50 makes 51 the next continuous number, so a
        // non-key frame 12 is then skipped.
        lastFrameNumber = frameNumber;

        if (Log.isLoggable("RemoteDisplayTest", Log.DEBUG))
            Log.d("RemoteDisplayTest", "Got video frame number: " + frameNumber + ", type: " + (isKeyFrame ? "" : "non-") + "keyframe");

         // Reported before the codecFailed check, so frames dropped below still report their touch
         // times, while out-of-sequence non-key frames do not.
         frameSink.onTouchTimes(touchDownTime, touchUpTime, timeUs, isSkippable);

        // When the codec is e.g. still waiting for the first key frame, or has failed
        // decoding a frame, there's no point in decoding other non-key frames besides
        // the frame that makes the codec useful again.
        if (codecFailed && isSkippable) {
            skippedCount++;
            return;
        }

        // A key frame discards everything still queued and cancels pending retries, so decoding
        // restarts from it; if the codec was waiting, the wait ends and is counted.
        if (isKeyFrame) {
            pendingQueue.clear();
            bufferPool.reset();
            handler.removeMessages(DecoderHandler.MSG_TRY_DECODE);
            if (codecFailed) {
                waitCount++;
                codecFailed = false;
            }
        }

        // Adding a source frame to an empty queue means it will be tried instantly.
        // Otherwise it'll eventually be tried by the drainPending() caller.
        if (!pendingQueue.isEmpty()) {
            queueFrame(buffer, flags, timeUs, frameNumber);
            return;
        }
        // The queue is empty, so the frame is submitted right away without copying.
        boolean queued = tryDecodeFrame(buffer, flags, timeUs, frameNumber);

        // If the decoder has no free input buffer, queue the frame to retry later.
        if (!queued && !codecFailed) {
            queueFrame(buffer, flags, timeUs, frameNumber);
        }
    }

    /**
     * Tries to start/resume decoding to this surface with this size.
     *
     * @param decoderConfig   the configuration for the decoder.
     * @return true on success, otherwise false.
     */
    boolean start(DecoderConfig decoderConfig) {
        synchronized (lock) {
            if (stopped) {
                return true;
            }
            Log.d("DisplayContentSession", "tryStart: size=" + decoderConfig.width + "x" + decoderConfig.height);
            // The decoder output size comes from decoderConfig, not from the session size.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, decoderConfig.width, decoderConfig.height);
            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // The null check sends a missing decoder down the same failure path as an
                // IOException.
                if (codec == null) {
                    throw new IOException("failed to create video/avc decoder");
                }
            } catch (IOException e) {
                Log.e("DisplayContentSession", "Failed to create decoder. " + e, e);
                return false;
            }
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);

            // Request realtime priority (API 23+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                format.setInteger(MediaFormat.KEY_PRIORITY, 0x00);
            }

            try {
                // Decoded frames render onto the configured surface; no crypto is used, and flags
                // 0 selects decoding.
                codec.configure(format, decoderConfig.surface, null /* crypto */, 0 /* flags */);
            } catch (RuntimeException e) {
                Log.e("DisplayContentSession", "Failed to configure decoder. " + e);
                // Released and cleared so that later submissions and stop see no codec.
                codec.release();
                codec = null;
                return false;
            }
            try {
                codec.start();
            } catch (RuntimeException e) {
                Log.e("DisplayContentSession", "Failed to start decoder." + e);
                codec.release();
                codec = null;
                return false;
            }
            renderThread = new RenderThread();
            renderThread.start();

            if (config.csd != null) {
                ((Buffer)config.csd).rewind();
                boolean queued = submitInput(config.csd, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, true);
                if (!queued) {
                    // Failed to queue -> stop.
                    stop();
                    return false;
                }
            }
            lastFrameNumber = -1;
            codecFailed = true;   // Wait for a key frame before decoding.
            // Frames queued for an earlier codec are discarded before decoding resumes.
            pendingQueue.clear();
            bufferPool.reset();
            return true;
        }
    }

    /**
     * Prints the per-frame log with times relative to the first record and to the previous one.
     * Then, when any counter is nonzero, it prints the counters and pool statistics and resets the
     * counters.
     */
    void logStats() {
        // With a single record nothing is printed, but the log is still cleared.
        if (Log.isLoggable("VideoFrameDebug", Log.DEBUG) && frameLog.size() > 1) {
            final long initialTimestamp = frameLog.get(0).timestamp;
            long previousTimestamp = initialTimestamp;
            for (FrameRecord record : frameLog) {
                Log.d("VideoFrameDebug", record.describe(previousTimestamp, initialTimestamp));
                previousTimestamp = record.timestamp;
            }
        }
        frameLog.clear();

        if (waitCount != 0 || skippedCount != 0 || queuedCount != 0) {
            StringBuilder b = new StringBuilder();
            b.append("Frame wait/skipped/retries/seq-queued: ");
            b.append(waitCount).append("/");
            b.append(skippedCount).append("/");
            b.append(queuedCount).append("/");
            b.append(maxQueueSize);
            b.append(". Re-queue pool: ");
            bufferPool.appendStats(b);
            Log.d("DisplayContentSession", b.toString());
            waitCount = skippedCount = queuedCount = maxQueueSize = 0;
        }
    }

    public interface FirstFrameListener {

        void onFirstFrameRendered();
    }

    static private class DecoderHandler extends Handler {

        static final int MSG_TRY_DECODE = 1;
        /**
         * Held weakly; once the session is collected, messages are ignored.
         */
        WeakReference<VideoDecoderSession> owner;

        private DecoderHandler(VideoDecoderSession owner) {
            super();
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoDecoderSession session = owner.get();
            if (session == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TRY_DECODE:
                    session.drainPending();
                    break;
                default:
                    Log.e("DisplayContentSession", "Unknown DisplayContentSessionHandler handler message: " + msg.what);
            }
        }
    }

    private static class PendingFrame {

        private final ByteBuffer buffer;
        private final int flags;
        private final long timestampUs;
        private final short frameNumber;

        private PendingFrame(ByteBuffer buffer, int flags, long timestampUs, short frameNumber) {
            this.buffer = buffer;
            this.flags = flags;
            this.timestampUs = timestampUs;
            this.frameNumber = frameNumber;
        }
    }


    private final static class FrameRecord {

        private final long timestamp;
        private final int flags;
        private final int size;
        private final short sequence;
        private final boolean requeued;

        private FrameRecord(long timestamp, int flags, short frameNumber, int size, boolean requeued) {
            this.timestamp = timestamp;
            this.flags = flags;
            this.sequence = frameNumber;
            this.size = size;
            this.requeued = requeued;
        }

        /**
         * E.g. records at 1000 and 1016 ms print t=0 and +0, then t=16 and +16, since the first
         * record is compared with itself.
         */
        private String describe(long previousTimestamp, long initialTimestamp) {
            final long now = timestamp;
            final long toPrevious = now - previousTimestamp;
            final long toBegin = now - initialTimestamp;
            return String.format(Locale.US, "[s=%04d,f=0x%08x,t=%4dms,+%4dms,s=%7d,%s] ",
                    sequence, flags, toBegin, toPrevious, size, requeued ? "re-queued" : "");
        }
    }

    private class RenderThread extends Thread {

        /**
         * Reused for every dequeue; its presentation time is read right after a successful one.
         */
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        /**
         * Kept per thread, and start creates a new thread, so the listener fires once per start.
         */
        private boolean firstFrameSent;

        private void renderNext() {
            int decoderStatus;
            if (codec == null) {
                return;
            }
            // Waits up to 40000 us, i.e. 40 ms; negative statuses, such as no output yet or a
            // format change, are ignored and the loop tries again.
            decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 40000);
            if (decoderStatus >= 0) {
                // true renders the buffer onto the configured surface before the frame time is
                // reported.
                codec.releaseOutputBuffer(decoderStatus, true);
                frameSink.onFrame(bufferInfo.presentationTimeUs);
                if (!firstFrameSent) {
                    listener.onFirstFrameRendered();
                    firstFrameSent = true;
                }
            }
        }

        @Override
        public void run() {
            // The interrupt is seen only between calls, so stop may wait out one 40 ms dequeue.
            while (!isInterrupted()) {
                renderNext();
            }
        }
    }
}
