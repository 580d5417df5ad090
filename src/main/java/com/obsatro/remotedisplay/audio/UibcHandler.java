/*
 * Turns touch events from a view into binary UIBC messages sent over a MessageTransport. onTouch
 * copies the event and the view size and posts them to a UibcThread. On that thread, writeHistory
 * sends one message per historical sample and one for the current position through writeEvent,
 * which scales and rotates coordinates into the display's frame, hands the event to the TouchInput
 * and sends the packed bytes in a session request. start, stop and setOrientation post their work
 * to the main looper, so thread lifecycle and orientation changes run in order there.
 */
package com.obsatro.remotedisplay.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.schema.AudioShortPairTable;
import com.obsatro.remotedisplay.touch.TouchInput;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handler UIBC
 */
public class UibcHandler {
    private final MessageTransport channel;
    private final SessionInfo displayInfo;
    private Handler mainHandler;
    private TouchInput touchSink;
    /**
     * Message sequence number, kept in 0..32767 by writeEvent.
     */
    private short sequence;
    /**
     * Rotation in degrees; writeEvent rotates for 0, 90, 180 and 270, and any other value leaves
     * coordinates unrotated.
     */
    private short orientation;
    private UibcThread handlerThread;

    public static class UibcThread extends HandlerThread {

        private Handler handler;

        private UibcThread(String name) {
            super(name);
        }

        /**
         * Creates the Handler lazily on first use; getLooper waits until the thread has started
         * and prepared its looper.
         */
        public Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getLooper());
            }
            return handler;
        }

        @Override
        public boolean quit() {
            handler = null;
            return super.quit();
        }

        @Override
        public boolean quitSafely() {
            handler = null;
            return super.quitSafely();
        }
    }

    public UibcHandler(MessageTransport channel, SessionInfo displayInfo, TouchInput touchSink) {
        this.channel = channel;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.displayInfo = displayInfo;
        this.touchSink = touchSink;
        // Fixed bit mask for the touch sink's event times; 65535 keeps their low 16 bits.
        touchSink.setTimeMask(65535L);
    }

    /**
     * Down and pointer-down map to 0, and up and pointer-up map to 1; any other masked action
     * passes through as its own code, so a move (2) stays 2.
     */
    private static byte toUibcAction(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            return 0;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            return 1;

        default:
            return (byte) event.getActionMasked();
        }
    }

    /**
     * Divides first in float, then truncates: x 540 in a 1080-wide view, scaled to a 1920-wide
     * display, gives 960.
     */
    private static int scale(float fromPos, int fromSize, int toSize) {
        return (int) (fromPos / fromSize * toSize);
    }

    private void writeEvent(MotionEvent event, int historyPos, byte action, int fromWidth,
            int fromHeight, short orientation) throws IOException {
        final int pointers = event.getPointerCount();
        // Only the low 16 bits of this millisecond time reach the message, in bytes 4 and 5.
        final int time = (int) event.getEventTime();
        int toWidth;
        int toHeight;
        // At 90 and 270 degrees the target frame swaps the display's width and height before
        // scaling.
        if (orientation == 90 || orientation == 270) {
            //if landscape mode
            // rotate touch coordinates
            toWidth = this.displayInfo.height;
            toHeight = this.displayInfo.width;
        } else {
            toWidth = this.displayInfo.width;
            toHeight = this.displayInfo.height;
        }

        // Message length
        final int messageLen = 10 + pointers * 5;
        // Payload length
        final int payloadLen = 1 + pointers * 5;

        // Format UIBC buffer
        byte[] buf = new byte[messageLen];
        // Layout: 10 header bytes, then 5 bytes per pointer (id, x high, x low, y high, y low);
        // two pointers give messageLen 20 and payloadLen 11, each stored in a single byte.
        buf[0] = 0x10;
        buf[1] = 0;
        buf[2] = 0;
        buf[3] = (byte) messageLen;
        buf[4] = (byte) (time >> 8);
        buf[5] = (byte) time;
        buf[6] = action;
        buf[7] = 0; // reserved
        buf[8] = (byte) payloadLen;
        buf[9] = (byte) pointers;

        // Write contacts
        for (int i = 0; i < pointers; ++i) {
            byte pointer = (byte) event.getPointerId(i);

            float x;
            float y;
            // historyPos -1 selects the current coordinates rather than a historical sample.
            if (historyPos != -1) {
                x = event.getHistoricalX(i, historyPos);
                y = event.getHistoricalY(i, historyPos);
            } else {
                x = event.getX(i);
                y = event.getY(i);
            }

            // Scale event coordinates
            int toX = scale(x, fromWidth, toWidth);
            int toY = scale(y, fromHeight, toHeight);

            // Rotate event coordinates
            int tempX;
            switch (orientation) {
            case 0:
                // Portrait mode
                break;

            // With a 1920x1080 display, toWidth is 1080, so scaled (200, 500) becomes (500, 880).
            case 90:
                tempX = toWidth - toX;
                toX = toY;
                toY = tempX;
                break;

            case 180:
                toX = toWidth - toX;
                toY = toHeight - toY;
                break;

            case 270:
                tempX = toHeight - toY;
                toY = toX;
                toX = tempX;
                break;
            }

            // Coordinates are written big-endian, keeping only their low 16 bits.
            byte xH = (byte) ((toX & 0xFF00) >> 8);
            byte xL = (byte) (toX & 0x00FF);
            byte yH = (byte) ((toY & 0xFF00) >> 8);
            byte yL = (byte) (toY & 0x00FF);
            buf[10 + i * 5 + 0] = pointer;
            buf[10 + i * 5 + 1] = xH;
            buf[10 + i * 5 + 2] = xL;
            buf[10 + i * 5 + 3] = yH;
            buf[10 + i * 5 + 4] = yL;
        }

        // Send contacts
        touchSink.onTouchEvent(event);
        // The TouchInput is called in every writeEvent, so an event with history reaches it once
        // per sample.
        send(ByteBuffer.wrap(buf), displayInfo.sessionId, sequence, displayInfo.contentId);
        sequence++;

        // Ensure sequence never goes negative
        if (sequence < 0) {
            // A short incremented past 32767 wraps to -32768, so the counter restarts at 0.
            sequence = 0;
        }
    }

    private void writeHistory(MotionEvent event, int fromWidth, int fromHeight, short orientation) {
        int sequenceLen = event.getHistorySize();
        byte action = toUibcAction(event);

        // An IOException abandons the remaining samples of this event; handleEvent still recycles
        // it.
        try {
            // Write sequence up to current position
            for (int h = 0; h < sequenceLen; ++h) {
                writeEvent(event, h, action, fromWidth, fromHeight, orientation);
            }

            // Write current position
            writeEvent(event, -1, action, fromWidth, fromHeight, orientation);
        } catch (IOException e) {
            Log.e("UibcHandler", "Error when writing to output stream", e);
        }
    }

    private void send(ByteBuffer buffer, int sessionId, short msnr, short contentId)
            throws IOException {
        // Type 2 is the UIBC input request; 1024 is the initial build-buffer size.
        channel.sendMessage(1024, new DisplaySink.SessionRequest((byte) 2, sessionId) {
            @Override
            protected int createBody(com.google.flatbuffers.FlatBufferBuilder builder) {
                int data = builder.createByteVector(buffer);
                // The message bytes are copied into the builder as a byte vector and packed with
                // msnr and contentId.
                return AudioShortPairTable.create(builder, 0, data, msnr, contentId);
            }
        });
    }

    private void handleEvent(MotionEvent event, int width, int height, short orientation) {
        writeHistory(event, width, height, orientation);
        // The copy made in onTouch belongs to this task and is recycled once all its samples are
        // sent.
        event.recycle();
    }

    private void applyOrientation(short orientation) {
        this.orientation = orientation;
    }

    private void stopThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * A HandlerThread can be started only once, so only a new thread is started: after a stop,
     * stopThread has cleared the field, and a second start keeps the running thread.
     */
    private void startThread() {
        // Each start restarts numbering at 0, even when the thread is already running.
        sequence = 0;
        if (handlerThread == null) {
            handlerThread = new UibcThread("UIBC handler thread");
            handlerThread.start();
        }
    }

    public void start() {
        // Run in main handler to serialize with stopping
        mainHandler.post(() -> startThread());
    }

    public void onTouch(View view, MotionEvent motionEvent) {
        // Touches that arrive before start's posted task runs, or after stop's, are dropped.
        if (handlerThread == null) {
            return; // Stopped
        }
        // Copy the event
        final int width = view.getWidth();
        final int height = view.getHeight();
        // The framework may recycle the caller's event after onTouch returns, so a copy is posted;
        // the view size and orientation are also captured now, at touch time.
        final MotionEvent event = MotionEvent.obtain(motionEvent);

        final short orientation = this.orientation;

        // Write event to UIBC in handler thread
        handlerThread.getHandler().post(() -> handleEvent(event, width, height, orientation));
    }

    /**
     * The new value applies to touches received after the posted task has run.
     */
    public void setOrientation(short orientation) {
        // Safely set orientation from main thread
        mainHandler.post(() -> applyOrientation(orientation));
    }

    public void stop() {
        // Run in main handler to serialize with starting
        mainHandler.post(() -> stopThread());
    }
}
