/*
 * Negotiates a remote video display session and renders it into a TextureView. UI-thread surface
 * callbacks turn the current surface and screen size into a DecoderConfig. MessageHandler sends
 * that config to the source as a session request with a fresh session id. Replies arriving through
 * processMessage create or replace a VideoDecoderSession, and per-frame stats are forwarded to it.
 * The handler serializes session starts, orientation changes, one-second retries after send or
 * start failures, and listener notifications. The session is guarded by lock, while textureView
 * and released are guarded by the instance monitor.
 */
package com.obsatro.remotedisplay.audio;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.obsatro.protocol.service.ApplicationService;
import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.schema.AudioExtensionRefTable;
import com.obsatro.audio.schema.AudioMixerTable;
import com.obsatro.audio.schema.AudioShortTable;
import com.obsatro.audio.schema.AudioSpecTable;
import com.obsatro.audio.schema.HeaderBuilder;
import com.obsatro.audio.schema.StatsTable;
import com.obsatro.remotedisplay.touch.FrameListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class DisplaySink extends ApplicationService implements
        TextureView.SurfaceTextureListener {

    /**
     * Handler message codes, each handled in MessageHandler.handleMessage.
     */
    private static final int MSG_UPDATE_CONTENT = 1;

    private static final int MSG_SESSION_PENDING = 2;

    private static final int MSG_SESSION_START = 3;

    private static final int MSG_FIRST_FRAME = 4;

    private static final int MSG_SESSION_STOPPED = 5;

    private static final int MSG_SCREEN_TOO_SMALL = 6;

    private static final int MSG_UPDATE_ORIENTATION = 7;

    private static final int MSG_UPDATE_ORIENTATION_PENDING = 8;

    private static final int MSG_RELEASE_SESSION = 9;

    private static final String TAG = "DisplaySinkService";

    /**
     * Format list sent when a valid surface exists; FALLBACK_FORMATS replaces it when there is
     * none.
     */
    private static final int[] PRIMARY_FORMATS = new int[]{
            1
    };

    private static final int[] FALLBACK_FORMATS = new int[]{
            0
    };

    private static final int[] DEFAULT_LEVELS = new int[]{
            0
    };

    private final DisplayListener listener;

    private final int density;

    private final SurfaceFactory surfaceFactory;

    private final WindowManager windowManager;

    private final DisplaySizeProvider screenInfo;

    private FrameListener frameListener;

    /**
     * Id of the latest session request. It is -1 until the first request; after that, incoming
     * replies must carry this id.
     */
    private int requestedSessionId = -1;

    /**
     * Written under lock; several readers copy it into a local before use.
     */
    private VideoDecoderSession session;

    /**
     * Last requested decoder configuration. While it is null, session replies and orientation
     * updates are dropped.
     */
    DecoderConfig sessionConfig;

    private TextureView textureView;

    private final Object lock = new Object();

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the sink.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * Set by release; once true, updateSurface returns without touching the session or the
     * handler.
     */
    private boolean released;

    public DisplaySink(MessageTransport transport, Context context, int density, DisplayListener listener, SurfaceFactory surfaceFactory, DisplaySizeProvider screenInfo, FrameListener frameListener) {
        super(transport, 3);
        this.density = density;
        this.listener = listener;
        this.surfaceFactory = surfaceFactory;
        this.windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        this.screenInfo = screenInfo;
        this.frameListener = frameListener;
    }

    // runs on handler thread.
    private short rotationDelta(Orientation orientation, SessionInfo config) {
        // Returns the correction between the current orientation and the one the session started
        // with, or -1 when either is unknown. A null orientation falls back to the initial one and
        // gives 0.
        short currentRotation;
        if (orientation != null) {
            currentRotation = orientation.degrees;
        } else {
            currentRotation = config.initialOrientation;
        }

        if (currentRotation == -1 || config.initialOrientation == -1) {
            return -1;
        }

        // The difference is negated and then made positive. Example: initial 0 and current 90 give
        // -90, then 270; initial 270 and current 0 give 270 directly. With both inputs among 0,
        // 90, 180 and 270, the result stays in 0 to 270.
        short rotation = (short) ((short) (currentRotation - config.initialOrientation) * -1);

        // convert to positive rotation.
        if (rotation < 0) {
            rotation = (short) (rotation + 360);
        }
        return rotation;
    }


    // runs on ui thread.
    private void updateSurface(SurfaceTexture surfaceTexture) {
        // Builds the surface and size on the UI thread, then hands them to the handler. A null
        // texture yields no surface and a 0x0 size, which becomes a surfaceless request; an
        // invalid Surface is treated as no surface.
        Surface surface = null;
        if (surfaceTexture != null) {
            surface = surfaceFactory.createSurface(surfaceTexture);
            if (!surface.isValid()) {
                surface = null;
            }
        }
        final Surface providedSurface = surface;

        int width = 0;
        int height = 0;
        if (surfaceTexture != null) {
            // The requested size comes from the screen size provider, not from the texture's own
            // dimensions.
            Point size = screenInfo.getSize();
            width = size.x;
            height = size.y;
        }
        final int surfaceWidth = width;
        final int surfaceHeight = height;

        // set the new surface as part of an atomic gesture.
        synchronized (this) {

            // Checking released and queueing both messages under the instance monitor keeps
            // release from slipping in between them.
            if (released) {
                return;
            }

            // stopSession only stops the decoder and leaves the session field set;
            // handleSessionReply later replaces or clears it.
            stopSession();

            // Queued before the runnable, so the release clears pending retries and reports the
            // stop before the new config is processed.
            handler.sendEmptyMessage(MSG_RELEASE_SESSION);

            // hand the new surface over to the handler.
            handler.post(() -> postSurfaceUpdate(surfaceTexture, surfaceWidth, surfaceHeight, providedSurface));
        }
    }

    /**
     * Runs on the handler thread through the post in updateSurface. dispatchMessage handles
     * MSG_UPDATE_CONTENT inline on this thread instead of queueing it, so the new config is
     * applied before any later queued message.
     */
    private void postSurfaceUpdate(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight, Surface providedSurface) {
        short orientation = currentRotation();

        Log.d(TAG, "updateSurfaceFromUi: " + surfaceTexture + " size="
                + surfaceWidth + "x" + surfaceHeight + " density=" + density
                + " orientation=" + orientation);

        DecoderConfig config;
        // With no usable surface, the request uses FALLBACK_FORMATS and a null surface.
        if (providedSurface == null) {
            config = new DecoderConfig(null, FALLBACK_FORMATS, DEFAULT_LEVELS,
                    surfaceWidth, surfaceHeight, density, orientation);
        } else {
            config = new DecoderConfig(providedSurface,
                    PRIMARY_FORMATS, DEFAULT_LEVELS, surfaceWidth,
                    surfaceHeight, density, orientation);
        }

        handler.dispatchMessage(handler.obtainMessage(MSG_UPDATE_CONTENT,
                config));
    }

    private static void applyTransform(TextureView textureView, Matrix matrix) {
        textureView.setTransform(matrix);
    }

    /**
     * Handles the source's reply to a display session request. Code 0 with video type 0 or 1
     * replaces the session unless the info is equal; type 0 still reports the session as stopped.
     * Code 6 reports the screen as too small, and every other code reports a stop. Any result
     * other than a start also stops and clears the current session.
     */
    private void handleSessionReply(AudioMixerTable reply, int sessionId) {
        int what;
        // With no outstanding request config there is nothing to attach the reply to, so it is
        // dropped without any notification.
        if (sessionConfig == null) {
            return;
        }
        int responseCode = reply.getCode();
        switch (responseCode) {
            case 0:
                int videoType = reply.getVideoType();
                switch (videoType) {
                    case 0:
                    case 1:
                        what = MSG_SESSION_START;
                        int[] allowedValues = new int[reply.getAllowedValuesLength()];
                        for (int i = 0; i < allowedValues.length; i++) {
                            allowedValues[i] = reply.getAllowedValues(i);
                        }
                        ByteBuffer csd = reply.getCsd();

                        // The remaining bytes are copied into a new buffer, so the session keeps
                        // its own buffer rather than the one returned by the reply.
                        if (csd != null) {
                            ByteBuffer copy = ByteBuffer.allocate(csd.remaining());
                            copy.put(csd);
                            csd = copy;
                        }

                        int maxInputSize = reply.getExtra();
                        // An extra value of 0 maps to null. For example, 0 gives null and 65536
                        // gives 65536.
                        Integer maxDecoderInputSize = maxInputSize != 0 ? maxInputSize : null;
                        SessionInfo info = new SessionInfo(sessionId, videoType,
                                allowedValues,
                                reply.getSize().getFirst(),
                                reply.getSize().getSecond(),
                                maxDecoderInputSize,
                                reply.getContentId(),
                                reply.getBitRate(),
                                reply.getOrientation(),
                                csd, sessionConfig);
                        synchronized (lock) {
                            if (session != null) {
                                // An identical reply returns here before any handler dispatch, so
                                // a repeat neither restarts the decoder nor reruns
                                // MSG_SESSION_START.
                                if (info.equals(session.config)) {
                                    return;
                                }
                                // stop session request
                                session.stop();
                                setSession(null);
                            }

                            // The first-frame listener later queues MSG_FIRST_FRAME, which reports
                            // the session as active.
                            setSession(new VideoDecoderSession(info,
                                    firstFrameListener, lock, frameListener));
                        }
                        // For video type 0, the block below stops and clears the session built
                        // above again, because what becomes MSG_SESSION_STOPPED.
                        if (videoType != 0) {
                            Log.i(TAG, "Display session accepted. Session info: "
                                    + info);
                        } else {
                            what = MSG_SESSION_STOPPED;
                            Log.i(TAG, "Display session stopped. Session info:"
                                    + info);
                        }
                        break;
                    default:
                        Log.e(TAG, "Unsupported display video format. Display video type: " + videoType);
                        // Unsupported types return without touching the current session or sending
                        // any message.
                        return;
                }
                break;
            case 6:
                Log.i(TAG, "Display session request refused because the screen is too small. Request data: " + sessionConfig);
                what = MSG_SCREEN_TOO_SMALL;
                break;
            default:
                Log.e(TAG, "Display session request refused. Session id: " + sessionId + ", error: " + responseCode);
                what = MSG_SESSION_STOPPED;
                break;
        }

        // Every result other than a start stops and drops the current session under lock before
        // the listener is told.
        if (what != MSG_SESSION_START) {
            synchronized (lock) {
                if (session != null) {
                    session.stop();
                    setSession(null);
                }
            }
        }

        // Drops any delayed start retry, then runs the chosen message inline on the calling
        // thread; for MSG_SESSION_START this starts the decoder right away.
        handler.removeMessages(MSG_SESSION_START);
        handler.dispatchMessage(handler.obtainMessage(what));
    }

    /**
     * Every call in this file is made while holding lock, so the listener runs with lock held.
     */
    private void setSession(VideoDecoderSession session) {
        this.session = session;
        listener.onSessionUpdated();
    }

    /**
     * Called only from the handler's session-update path; the listener is notified even when the
     * config is null.
     */
    private void setSessionConfig(DecoderConfig config) {
        this.sessionConfig = config;
        listener.onSessionUpdated();
    }

    // runs on handler thread.
    private void applyRotation(Orientation orientation) {
        // Builds a TextureView transform that rotates the video by the delta from rotationDelta
        // around its centre and rescales it so width and height swap at 90 and 270. It does
        // nothing without a session; -1 or any other angle is logged and skipped.
        VideoDecoderSession session = this.session;
        if (session == null) {
            return;
        }
        SessionInfo info = session.config;

        short rotation = rotationDelta(orientation, info);

        Log.d(TAG, "Updating texture view rotation to " + rotation);

        Matrix matrix = new Matrix();

        RectF source = new RectF(0, 0, info.width, info.height);
        RectF dest;
        switch (rotation) {
            case 0:
            case 180:
                dest = new RectF(0, 0, info.width, info.height);
                break;
            case 90:
            case 270:
                // Quarter turns swap the bounds: a 1920x1080 video at 90 gives a dest of
                // 1080x1920.
                dest = new RectF(0, 0, info.height, info.width);
                break;
            default:
                Log.e(TAG, "Failed to update texture view rotation. Invalid view rotation: " + rotation);
                return;
        }
        float xOrigin = dest.centerX();
        float yOrigin = dest.centerY();
        // Centres the video rect on dest's centre. In the 1920x1080 example the offset is (-420,
        // 420), which puts both centres at (540, 960).
        source.offset(xOrigin - source.centerX(), yOrigin - source.centerY());
        // map the rotated bounds onto the centered video bounds.
        matrix.setRectToRect(dest, source, Matrix.ScaleToFit.FILL);
        // The rotation is applied after the scale and around the same centre, so the result stays
        // centred in the view.
        matrix.postRotate(rotation, xOrigin, yOrigin);
        // textureView is read under the instance monitor, as setTextureView writes it, and the
        // transform is applied on the view's UI thread through post.
        synchronized (this) {
            TextureView textureView = this.textureView;
            if (textureView == null) {
                return;
            }
            textureView.post(() -> applyTransform(textureView, matrix));
        }

        // Reached only when a view exists; the listener gets the same 0, 90, 180 or 270 delta.
        listener.onRotationChanged(rotation);
    }

    /**
     * Queues MSG_FIRST_FRAME rather than dispatching it, so the notification runs on the handler
     * thread whichever thread the session calls from.
     */
    private VideoDecoderSession.FirstFrameListener firstFrameListener = () -> notifyFirstFrame();

    private boolean isValidSession(AudioExtensionRefTable ref) {
        // -1 means no request has been sent, so any reply is unexpected. Only replies for the
        // latest request id pass; replies to earlier ids are dropped.
        if (requestedSessionId == -1) {
            Log.e(TAG, "Received message, but we did not request it.");
            return false;
        }

        int remoteSessionId = ref.getSessionId();
        if (remoteSessionId != requestedSessionId) {
            Log.e(TAG, "Received message with invalid session id." +
                    " Expected: " + requestedSessionId + " got: " + remoteSessionId);
            return false;
        }
        return true;
    }

    // runs on the ui thread.
    private void attachTextureView(TextureView textureView) {
        // Registers for texture callbacks first, then applies the texture already present, which
        // is null if it is not yet available.
        textureView.setSurfaceTextureListener(this);
        updateSurface(textureView.getSurfaceTexture());
    }

    // runs on handler thread.
    private void requestDisplaySession(DecoderConfig sessionConfig) throws IOException {
        // Each request uses a new id: the first is 1, later ones add 1, and an overflow past
        // Integer.MAX_VALUE resets to 1, so ids stay positive.
        Log.d(TAG, "Requesting display session for: " + sessionConfig);

        if (requestedSessionId != -1) {
            requestedSessionId++;
            // wrap around to the first valid id.
            if (requestedSessionId < 0) {
                requestedSessionId = 1;
            }
        } else {
            requestedSessionId = 1;
        }
        // Message type 1 carries the session request. The anonymous SessionRequest tags the header
        // with the new id and writes the config in createBody.
        getConnection().sendMessage(1024, new SessionRequest((byte) 1,
                requestedSessionId) {
            @Override
            protected int createBody(com.google.flatbuffers.FlatBufferBuilder builder) {
                // FlatBuffers requires vectors to be built before startTable, so both are created
                // first; -1 marks an absent vector.
                int profiles = sessionConfig.profiles.length > 0 ? AudioSpecTable
                        .createIntVector(builder, sessionConfig.profiles) : -1;
                int levels = sessionConfig.levels.length > 0 ? AudioSpecTable
                        .createSecondIntVector(builder, sessionConfig.levels)
                        : -1;

                AudioSpecTable.startTable(builder);
                AudioSpecTable
                        .addFirstValue(
                                builder,
                                com.obsatro.audio.schema.IntPairStruct.create(
                                        builder, sessionConfig.width,
                                        sessionConfig.height));
                AudioSpecTable.addSecondValue(builder, sessionConfig.dpi);
                AudioSpecTable.addThirdValue(builder, profiles);

                // The levels field is written only when a levels vector exists.
                if (levels != -1) {
                    AudioSpecTable.addFourthValue(builder, levels);
                }

                return AudioSpecTable.endTable(builder);
            }
        });
    }

    // runs on handler thread.
    private void requestContentUpdate(Orientation orientation) throws IOException {
        // Tells the source the screen rotation relative to the orientation in the requested
        // config. Example: current 90 against a config orientation of 270 gives -180, which
        // becomes 180.
        Log.d(TAG, "requestContentUpdate: " + orientation);

        // Without a requested config there is no session to update, so nothing is sent.
        if (sessionConfig == null) {
            return;
        }

        short rotation = (short) (orientation.degrees - sessionConfig.orientation);

        // convert to positive orientation.
        if (rotation < 0) {
            rotation = (short) (360 + rotation);
        }
        final short contentRotation = rotation;

        // Type 3 message under the current request id; its body holds only the rotation.
        getConnection().sendMessage(1024, new SessionRequest((byte) 3,
                requestedSessionId) {
            @Override
            protected int createBody(com.google.flatbuffers.FlatBufferBuilder builder) {
                AudioShortTable.startTable(builder);
                AudioShortTable.addValue(builder, contentRotation);
                return AudioShortTable.endTable(builder);
            }
        });
    }

    // runs on ui thread.
    private void detachTextureView(TextureView textureView) {
        // Unregisters first so no further texture callbacks reach this sink, then requests a
        // surfaceless config.
        textureView.setSurfaceTextureListener(null);
        updateSurface(null);
    }

    // runs on handler thread.
    private boolean startDecoder(DecoderConfig config) {
        // Returns true when there is no session, so MSG_SESSION_START does not retry; otherwise
        // the session's start result decides whether a retry is queued.
        VideoDecoderSession session = this.session;
        if (session == null) {
            return true;
        }
        return session.start(config);
    }

    /**
     * Maps the default display's rotation constant to degrees. Returns -1 when there is no window
     * manager or the value is none of the four constants.
     */
    private short currentRotation() {
        WindowManager windowManager = this.windowManager;
        if (windowManager == null) {
            return -1;
        }

        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return -1;
    }

    /**
     * Stops the decoder but keeps the session reference, so getSessionInfo still returns its
     * config until a later reply replaces or clears it.
     */
    private void stopSession() {
        synchronized (lock) {
            if (session != null) {
                session.stop();
            }
        }
    }

    private void notifyFirstFrame() {
        handler.sendEmptyMessage(MSG_FIRST_FRAME);
    }

    /**
     * Dispatches on the message type. Type 1 is a session reply checked against the latest request
     * id; type 2 is frame stats routed to the active session when its id matches; anything else is
     * logged. The type byte is returned in every case.
     */
    @Override
    public final byte processMessage(ByteBuffer message) {
        AudioExtensionRefTable sessionRef = AudioExtensionRefTable
                .getRootAs(message);
        byte flag = sessionRef.getType();

        int receivedSessionId = sessionRef.getSessionId();
        switch (flag) {
            case 1: {
                if (!isValidSession(sessionRef)) {
                    return flag;
                }
                AudioMixerTable reply = new AudioMixerTable();
                sessionRef.getExtensionInto(reply);

                handleSessionReply(reply, receivedSessionId);
            }
            break;
            case 2:
                // Stats for another or stale session are dropped.
                VideoDecoderSession session = this.session;
                if (session == null
                        || session.config.sessionId != receivedSessionId) {
                    return flag;
                }

                StatsTable stats = new StatsTable();
                sessionRef.getExtensionInto(stats);
                this.session.onVideoFrame(stats);
                break;
            default:
                Log.e(TAG, "Received unknown display sink message. Content type: " + flag);
                break;
        }
        return flag;
    }

    /**
     * Stops the decoder and runs MSG_RELEASE_SESSION inline, so pending retries are cleared and
     * the listener hears of the stop before this returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopSession();
        handler.dispatchMessage(handler.obtainMessage(MSG_RELEASE_SESSION));
    }

    /**
     * Swaps the view under the instance monitor; the old view is detached and the new one
     * attached, each on its own UI thread. Setting the same view again does nothing.
     */
    public void setTextureView(TextureView textureView) {
        synchronized (this) {
            TextureView oldTextureView = this.textureView;

            if (oldTextureView != textureView) {
                this.textureView = textureView;

                if (oldTextureView != null) {
                    oldTextureView.post(() -> detachTextureView(oldTextureView));
                }

                if (textureView != null) {
                    textureView.post(() -> attachTextureView(textureView));
                }
            }
        }
    }

    /**
     * Resets and re-requests a session, dropping queued content updates. The release is queued
     * before MSG_SESSION_PENDING, so its purge cannot remove the new pending message, which
     * resends the stored sessionConfig.
     */
    @Override
    public void onStart() {
        super.onStart();

        stopSession();
        handler.removeMessages(MSG_UPDATE_CONTENT);
        handler.sendEmptyMessage(MSG_RELEASE_SESSION);
        handler.sendEmptyMessage(MSG_SESSION_PENDING);
    }

    /**
     * After this, surface changes no longer reach the handler; messages already queued still run.
     */
    public void release() {
        synchronized (this) {
            stopSession();
            released = true;
        }
    }

    /**
     * Read without lock; returns null when there is no session object.
     */
    public SessionInfo getSessionInfo() {
        VideoDecoderSession session = this.session;
        if (session != null) {
            return session.config;
        }
        return null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        updateSurface(surface);
    }

    /**
     * Size changes are not acted on; the requested size comes from the screen size provider.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture; a surfaceless config is then
     * requested.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        updateSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Queues the new orientation; MessageHandler compares it with the last one sent and skips
     * repeats.
     */
    public void onConfigurationChanged() {
        final short orientation = currentRotation();

        Log.d(TAG, "onConfigurationChanged: orientation=" + orientation);

        handler.obtainMessage(MSG_UPDATE_ORIENTATION, new Orientation(orientation)).sendToTarget();
    }

    public void logStats() {
        VideoDecoderSession session = this.session;
        if (session != null) {
            session.logStats();
        }
    }

    /**
     * Base for requests within a display session: the header carries the session id given at
     * construction, and the application id is fixed at 2.
     */
    public static abstract class SessionRequest extends ApplicationService.Request {

        private final int sessionId;

        protected SessionRequest(byte type, int sessionId) {
            super(type);
            this.sessionId = sessionId;
        }

        @Override
        public final int getApplicationId() {
            return 2;
        }

        @Override
        protected final int createHeader(com.google.flatbuffers.FlatBufferBuilder builder, byte messageType, int messageOffset) {
            return HeaderBuilder.createHeader(builder, sessionId, messageType,
                    messageOffset);
        }
    }

    /**
     * Value holder for a rotation in degrees; equality by degrees lets the handler skip repeated
     * updates.
     */
    private static final class Orientation {
        public final short degrees;

        private Orientation(short degrees) {
            this.degrees = degrees;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Orientation)) {
                return false;
            }
            Orientation orientation = (Orientation) object;
            return orientation.degrees == degrees;
        }

        @Override
        public int hashCode() {
            return degrees;
        }

        @Override
        public String toString() {
            return "{" + "mOrientation: " + degrees + "}";
        }
    }

    public interface DisplayListener {

        /**
         * Called when a display session has started.
         * @param config The video configuration of the stream.
         */
        void onSessionActive(SessionInfo config);

        /**
         * Called when the active display session ended.
         */
        void onSessionEnded();

        /**
         * Called when the source refused the session because the screen is too small.
         */
        void onScreenTooSmall();

        /**
         * Called when the session or the requested session configuration changed.
         */
        void onSessionUpdated();

        /**
         * Called after a transform is posted to the view, with the delta of 0, 90, 180 or 270
         * degrees.
         */
        void onRotationChanged(short rotation);
    }

    /**
     * Runs the session state machine on the handler thread. It holds the sink only weakly, so
     * queued messages do not keep it alive, and it discards messages once the sink is gone.
     */
    private static class MessageHandler extends Handler {
        /**
         * True between onSessionActive and onSessionEnded, so each is reported once per session.
         */
        private boolean started;

        WeakReference<DisplaySink> owner;

        /**
         * Last orientation sent to the source. It is cleared when the sink is inactive or
         * released, so the next update is always processed.
         */
        private Orientation orientation;

        /**
         * Never reset, so onScreenTooSmall is sent at most once for the handler's lifetime.
         */
        private boolean screenTooSmallSent;

        private MessageHandler(DisplaySink displaySinkService) {
            super();
            this.owner = new WeakReference<>(displaySinkService);
        }

        /**
         * Reports the session as active only if one exists, and not again until a stop has been
         * reported.
         */
        private void notifySessionStarted(DisplaySink displaySinkService) {
            if (!started && displaySinkService.session != null) {
                displaySinkService.listener.onSessionActive(displaySinkService.session.config);
                started = true;
            }
        }

        /**
         * With the sink inactive or no config, only records the config, possibly null, and forgets
         * the orientation. Otherwise it drops any pending start, skips an unchanged config on the
         * same surface, stores the new one and sends a request. A send failure retries after 1000
         * ms through MSG_SESSION_PENDING, which passes sameSurface false so the equality check
         * cannot suppress the resend.
         */
        private void handleSessionUpdate(DisplaySink sink, DecoderConfig sessionConfig, boolean sameSurface) {
            if (!sink.isActive() || sessionConfig == null) {
                orientation = null;
                sink.setSessionConfig(sessionConfig);
                return;
            }

            // Cancel pending session starts.
            removeMessages(MSG_SESSION_START);

            // Check if the sessionConfig is not repeated.
            if (sameSurface && sessionConfig.equals(sink.sessionConfig)) {
                return;
            }

            sink.setSessionConfig(sessionConfig);

            try {
                sink.requestDisplaySession(sessionConfig);
            } catch (IOException exception) {
                sendEmptyMessageDelayed(MSG_SESSION_PENDING, 1000);
            }
        }

        /**
         * An unforced update applies the local transform and then asks the source for rotated
         * content. A forced retry skips the equality check and the local transform, which the
         * unforced attempt that first failed already applied. A failed send retries after 1000 ms
         * with the stored orientation.
         */
        private void handleRotationUpdate(DisplaySink displaySinkService, Orientation orientation, boolean force) {
            if (!displaySinkService.isActive() || displaySinkService.sessionConfig == null || orientation == null) {
                return;
            }

            removeMessages(MSG_UPDATE_ORIENTATION_PENDING);
            if (!force && this.orientation != null && this.orientation.equals(orientation)) {
                // Orientation has not changed.
                return;
            }

            // check if we can transform locally first.
            if (!force) {
                displaySinkService.applyRotation(orientation);
            }

            // Stored before sending, so a retry resends this orientation.
            this.orientation = orientation;

            try {
                displaySinkService.requestContentUpdate(orientation);
            } catch (IOException exception) {
                sendEmptyMessageDelayed(MSG_UPDATE_ORIENTATION_PENDING, 1000);
            }
        }

        /**
         * Reports the end only after a start was reported, then allows a new start report.
         */
        private void notifySessionStopped(DisplaySink displaySinkService) {
            if (started) {
                displaySinkService.listener.onSessionEnded();
                started = false;
            }
        }

        private void notifyScreenTooSmall(DisplaySink displaySinkService) {
            if (!screenTooSmallSent) {
                displaySinkService.listener.onScreenTooSmall();
                screenTooSmallSent = true;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            DisplaySink displaySinkService = owner.get();

            if (displaySinkService == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_CONTENT: {
                    DecoderConfig config = (DecoderConfig) msg.obj;

                    // Remove pending session requests
                    removeMessages(MSG_SESSION_PENDING);

                    handleSessionUpdate(displaySinkService, config, true);
                    break;
                }
                case MSG_SESSION_PENDING: {
                    // Remove pending session requests
                    removeMessages(MSG_SESSION_PENDING);

                    handleSessionUpdate(displaySinkService, displaySinkService.sessionConfig, false);
                    break;
                }
                case MSG_SESSION_START: {
                    // If no session is wanted, the start is abandoned and the orientation
                    // forgotten.
                    if (!displaySinkService.isActive() || displaySinkService.sessionConfig == null) {
                        orientation = null;
                        return;
                    }

                    // A failed decoder start is retried every 1000 ms until it succeeds or the
                    // message is removed.
                    if (!displaySinkService.startDecoder(displaySinkService.sessionConfig)) {
                        Log.e(TAG, "Failed to start display message. Retrying later.");
                        sendEmptyMessageDelayed(MSG_SESSION_START, 1000);
                        return;
                    }

                    // Applies the last orientation. A null one makes the transform use the
                    // session's initial orientation, which gives 0.
                    displaySinkService.applyRotation(orientation);
                    break;
                }
                case MSG_FIRST_FRAME: {
                    if (!displaySinkService.isActive()) {
                        return;
                    }
                    notifySessionStarted(displaySinkService);
                    break;
                }
                case MSG_SESSION_STOPPED: {
                    if (!displaySinkService.isActive()) {
                        return;
                    }
                    notifySessionStopped(displaySinkService);
                    break;
                }
                case MSG_SCREEN_TOO_SMALL: {
                    if (!displaySinkService.isActive()) {
                        return;
                    }
                    // Reports the stop before the too-small notice.
                    notifySessionStopped(displaySinkService);
                    notifyScreenTooSmall(displaySinkService);
                    break;
                }
                case MSG_UPDATE_ORIENTATION: {
                    handleRotationUpdate(displaySinkService, (Orientation) msg.obj, false);
                    break;
                }
                case MSG_UPDATE_ORIENTATION_PENDING: {
                    // Forced retry with the stored orientation; if it has since been cleared,
                    // handleRotationUpdate returns without sending.
                    handleRotationUpdate(displaySinkService, orientation, true);
                    break;
                }
                case MSG_RELEASE_SESSION: {
                    // Remove pending session requests
                    removeMessages(MSG_SESSION_PENDING);
                    // Start retries and orientation messages are dropped too, so nothing from the
                    // old session runs after the release.
                    removeMessages(MSG_SESSION_START);
                    removeMessages(MSG_UPDATE_ORIENTATION);
                    removeMessages(MSG_UPDATE_ORIENTATION_PENDING);

                    orientation = null;

                    notifySessionStopped(displaySinkService);
                    break;
                }
                default:
                    Log.e(TAG, "Unknown DisplaySinkService handler message: " + msg.what);
            }
        }
    }
}
