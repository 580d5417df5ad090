/*
 * Manages one USB accessory link to a remote display source and the sink sessions carried over it.
 * Public calls post their work to a private "Transport" handler thread, and the private steps
 * throw unless they run there. An attach connects the accessory, starts its message transport, a
 * 5-second stats round and an identification heartbeat. Once the remote identifies itself,
 * startServices builds a display sink and an audio sink for the services the remote offers.
 * Display callbacks then start and stop a touch handler tied to the texture view. State changes
 * reach ConnectionListener objects, and first-frame listeners hang off the SessionHandle.
 */
package com.obsatro.remotedisplay.audio;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.obsatro.accessory.MessageTransport;
import com.obsatro.accessory.UsbAccessoryConnector;
import com.obsatro.accessory.UsbConnector;
import com.obsatro.remotedisplay.touch.TouchStatsManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UsbRemoteSessionManager implements Session {
    @Deprecated
    public static final Companion companion = new Companion();
    private static final String TAG = "UsbRemoteSessionManager";

    /**
     * The device name reported through SessionInfoProvider is the manufacturer, brand and model
     * separated by single spaces, built once when the class loads.
     */
    private static final String deviceInfo = Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL;
    /**
     * The reported OS description is the release string followed by the API level; for example,
     * release r and level n give "r (Api: n)".
     */
    private static final String osVersion = Build.VERSION.RELEASE + " (Api: " + Build.VERSION.SDK_INT + ")";
    /**
     * Returned as is by SessionInfoProvider.getServiceIds(), so callers share this array rather
     * than getting a copy.
     */
    private static final int[] serviceIds = {1, 3, 5};
    /**
     * The empty feature list that getFeatureFlags() returns; it is shared in the same way as
     * serviceIds.
     */
    private static final int[] noFeatures = new int[0];

    /**
     * Set from onIdentified. It is null until the first identification and keeps its value after a
     * disconnect, because nothing clears it.
     */
    private String remoteName;
    private String remoteVersion;
    // Whether new display sessions get the texture view attached.
    private boolean started;
    /**
     * True from notifyReady until resetSession and returned by isConnected(), so it means the
     * remote has identified itself, not merely that USB is connected.
     */
    private boolean ready;
    /**
     * Counts identifications over the whole life of this manager and is never reset.
     */
    private int identificationCount;
    /**
     * Set by notifyDisplayStarted and cleared by notifyDisplayStopped and releaseSessions;
     * isRunning() returns it.
     */
    private boolean displayActive;
    private boolean screenTooSmall;
    /**
     * Non-null exactly while a link exists (see hasConnection). It is set only on a CONNECTED
     * result and cleared as the last step of disconnectAccessory.
     */
    private UsbConnector usbConnection;
    /**
     * The self-reposting stats Runnable of the current link; cancelStats uses it to remove the
     * pending round.
     */
    private Runnable statsTask;
    /**
     * The live touch forwarder, non-null from startTouchSession until stopTouchHandling.
     */
    private UibcHandler touchHandler;
    /**
     * Survives releaseSessions(true), so an alive timeout can restart the same heartbeat on the
     * same link; only releaseSessions(false) stops it and drops it.
     */
    private SinkIdentification heartbeatSession;
    private DisplaySink displaySession;
    private AudioSinkService audioSession;
    private boolean disposed;
    private final Context context;
    private final UsbManager usbManager;
    /**
     * Invoked again on each getTextureView() call; stopTouchHandling and startTouchSession skip
     * their view work when it returns null.
     */
    private final Function0<? extends TextureView> textureViewProvider;
    /**
     * The template for the broadcast that carries the user's answer to a USB permission request; a
     * new PendingIntent is built from it on each attach.
     */
    private final Intent usbAccessoryPermissionIntent;
    private final DisplaySizeProvider surfaceResolutionProvider;
    private final TouchStatsManager touchStatsManager;
    private float volume;
    private final SessionHandle sessionHandle;
    /**
     * Owns the looper that every posted task runs on; checkTransportThread compares the caller's
     * looper with it.
     */
    private final HandlerThread transportThread;
    private Handler transportHandler;
    /**
     * Because this is a LinkedHashSet, a listener added twice is notified once, and notifications
     * follow insertion order.
     */
    private final Set<ConnectionListener> listeners;
    /**
     * Passed to every heartbeat as this side's identity.
     */
    private final SessionInfoProvider protocolInfo;
    /**
     * One listener shared by every DisplaySink that startServices builds.
     */
    private final DisplaySink.DisplayListener displaySessionListener;

    public UsbRemoteSessionManager(Context context, UsbManager usbManager,
            Function0<? extends TextureView> textureViewProvider, Intent usbAccessoryPermissionIntent,
            DisplaySizeProvider surfaceResolutionProvider, TouchStatsManager touchStatsManager) {
        this.context = context;
        this.usbManager = usbManager;
        this.textureViewProvider = textureViewProvider;
        this.usbAccessoryPermissionIntent = usbAccessoryPermissionIntent;
        this.surfaceResolutionProvider = surfaceResolutionProvider;
        this.touchStatsManager = touchStatsManager;
        volume = 1.0F;
        sessionHandle = new SessionHandle();
        transportThread = new HandlerThread("Transport");
        transportThread.start();
        // Null after dispose(); every poster reads it into a local and skips the post when null, so
        // calls after disposal do nothing.
        transportHandler = new Handler(transportThread.getLooper());
        listeners = new LinkedHashSet<>();
        protocolInfo = new SessionInfoProvider();
        displaySessionListener = new DisplaySink.DisplayListener() {
            @Override
            public void onSessionUpdated() {
                // Passes the sink's update on to the first-frame listeners registered on the
                // SessionHandle.
                getSessionHandle().notifyListeners();
            }

            @Override
            public void onSessionActive(SessionInfo contentSessionInfo) {
                Log.d(TAG, "onDisplaySessionStart. Content session info: " + contentSessionInfo);
                // Ignored when no link remains, because startTouchSession reads the transport from
                // usbConnection.
                if (hasConnection()) {
                    // Drops any earlier touch handler before a new one may start.
                    // stopTouchHandling throws unless this callback arrives on the transport
                    // thread.
                    stopTouchHandling();
                    // A touch session starts only when the content session info contains the value
                    // 0; otherwise the display runs without input.
                    if (contentSessionInfo.containsValue(0)) {
                        startTouchSession(contentSessionInfo);
                    }
                    notifyDisplayStarted();
                }
            }

            @Override
            public void onRotationChanged(short rotation) {
                UibcHandler handler = touchHandler;
                if (handler != null) {
                    handler.setOrientation(rotation);
                }
            }

            @Override
            public void onSessionEnded() {
                Log.d(TAG, "onDisplaySessionStop()");
                // Only the touch teardown needs a link; listeners still hear of the stop after the
                // link is gone.
                if (hasConnection()) {
                    stopTouchHandling();
                }
                notifyDisplayStopped();
            }

            @Override
            public void onScreenTooSmall() {
                // Marks the screen as too small; isScreenTooSmall() returns the flag that notifyScreenTooSmall sets.
                Log.d(TAG, "onScreenTooSmall()");
                notifyScreenTooSmall();
            }
        };
    }

    /**
     * Clears the ready and too-small state and tells every listener the link closed; it does not release
     * any session.
     */
    private void resetSession() {
        ready = false;
        screenTooSmall = false;
        for (ConnectionListener listener : listeners) {
            listener.onClosed();
        }
    }

    /**
     * Connect, send and listen on the USB heartbeat socket.
     */
    private void startHeartbeat() {
        // Requires usbConnection to be set; connect() calls this only after storing a connector
        // that returned CONNECTED.
        MessageTransport socket = usbConnection.getTransport();
        SinkIdentification heartbeat = new SinkIdentification(socket, new SinkIdentification.IdentificationListener() {
            @Override
            public void onAliveTimeout() {
                Log.d(TAG, "onAliveTimeout()");
                // A timeout keeps the USB link open. Listeners get onClosed, every session except
                // the heartbeat is released, and the same heartbeat is started again to wait for a
                // new identification.
                resetSession();
                releaseSessions(true);
                SinkIdentification current = heartbeatSession;
                if (current != null) {
                    current.onStart();
                }
            }

            @Override
            public void onIdentified(String name, String version) {
                remoteName = name;
                remoteVersion = version;
                // startServices must run on the transport thread, so it is posted rather than
                // called here, and it is skipped if the link closed in the meantime.
                Handler handler = transportHandler;
                if (handler != null) {
                    handler.post(() -> {
                        if (hasConnection()) {
                            startServices();
                        }
                    });
                }
            }
        }, protocolInfo);
        heartbeat.onStart();
        heartbeatSession = heartbeat;
    }

    /**
     * Creates and starts {@link #displaySession} and {@link #audioSession}.
     */
    private void startServices() {
        // Preconditions are the transport thread and a live usbConnection; the lambda posted by
        // onIdentified checks the latter.
        checkTransportThread();
        SinkIdentification heartbeat = heartbeatSession;
        // Feature 1 of the identified remote becomes the value passed to each listener's
        // onStateChanged.
        Boolean sessionFlag = heartbeat != null ? heartbeat.hasFeature(1) : null;
        notifyReady(sessionFlag);
        // Releases the sessions of any earlier identification on this link, but keeps the
        // heartbeat that triggered this call.
        releaseSessions(true);
        heartbeat = heartbeatSession;
        // A display sink is built only when the remote offers service 2; otherwise the only effect
        // is a log line.
        if (heartbeat != null && heartbeat.hasService(2)) {
            MessageTransport socket = usbConnection.getTransport();
            // The screen density goes to the sink together with a surface factory, which turns a
            // SurfaceTexture into a Surface through SurfaceConstructor.
            int densityDpi = context.getResources().getConfiguration().densityDpi;
            DisplaySink displaySessionLocal = new DisplaySink(
                    socket, context, densityDpi, displaySessionListener,
                    new SurfaceTextureAdapter(SurfaceConstructor.instance),
                    surfaceResolutionProvider, touchStatsManager
            );
            // Guards against dispose() disposing the manager while the sink was being built; a sink
            // built after disposal is released at once and never stored.
            synchronized (this) {
                if (!disposed) {
                    displaySession = displaySessionLocal;
                } else {
                    displaySessionLocal.release();
                }
            }
            // Read back from the field, which releaseSessions(true) left null, so a sink that was
            // released because of disposal is never started.
            DisplaySink display = displaySession;
            if (display != null) {
                display.onStart();
            }
            // The view is attached only if start() has already run; setting started later does not
            // attach a view to a sink that already exists.
            if (started) {
                display = displaySession;
                if (display != null) {
                    display.setTextureView(getTextureView());
                }
            }
        } else {
            Log.d(TAG, "No display source service.");
        }
        heartbeat = heartbeatSession;
        // An audio sink is built only when the remote offers service 4. It also receives feature 1
        // and this manager.
        if (heartbeat != null && heartbeat.hasService(4)) {
            SinkIdentification heartbeatLocal = heartbeatSession;
            Boolean audioFlag = heartbeatLocal != null ? heartbeatLocal.hasFeature(1) : null;
            MessageTransport audioSocket = usbConnection.getTransport();
            AudioSinkService audioSink = new AudioSinkService(audioSocket, audioFlag, this);
            audioSink.onStart();
            // A failed streaming request is only logged. The sink is still stored, so
            // releaseSessions stops it later.
            try {
                audioSink.startStreaming(true);
            } catch (IOException ex) {
                Log.e(TAG, "Failed to request audio session.", ex);
            }
            audioSession = audioSink;
        } else {
            Log.d(TAG, "No audio source service.");
        }
    }

    /**
     * Stops touch session.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void stopTouchHandling() {
        // Does nothing without a handler. Otherwise it removes the view's touch listener, so
        // events stop reaching the handler, then stops the handler and forgets it.
        checkTransportThread();
        UibcHandler handler = touchHandler;
        if (handler != null) {
            TextureView view = getTextureView();
            if (view != null) {
                view.setOnTouchListener(null);
            }
            handler.stop();
            touchHandler = null;
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        // The value is stored at once on the caller's thread. Only the sink's resumeAudio() call
        // is posted, and it is skipped while no audio sink exists.
        this.volume = volume;
        Handler handler = transportHandler;
        if (handler != null) {
            handler.post(() -> {
                AudioSinkService audio = audioSession;
                if (audio != null) {
                    audio.resumeAudio();
                }
            });
        }
    }

    /**
     * Returns the texture view to be used for decoding.
     */
    private TextureView getTextureView() {
        return textureViewProvider.invoke();
    }

    @Override
    public void detachAccessory(UsbAccessory usbAccessory) {
        Handler handler = transportHandler;
        if (handler != null) {
            handler.post(() -> {
                Log.d(TAG, "USB accessory detached: " + String.valueOf(usbAccessory));
                // Only a detach of the accessory behind the current connection tears the link
                // down; detaches of other accessories are ignored.
                if (hasConnection()) {
                    if (usbConnection.matchesAccessory(usbAccessory)) {
                        disconnectAccessory();
                    }
                }
            });
        }
    }

    @Override
    public void attachAccessoryWithMode(UsbAccessory usbAccessory, boolean ignoreWhenConnected) {
        Log.d(TAG, "onUsbAccessoryAttached()");
        Handler handler = transportHandler;
        if (handler != null) {
            handler.post(() -> {
                Log.d(TAG, String.format("onAccessoryAttached(ignoreWhenConnected=%s) runnable. connected=%s, accessory=%s",
                        ignoreWhenConnected, hasConnection(), usbAccessory));
                // Always connect if not yet connected.
                // If already connected, only reconnect if ignoreWhenConnected is false.
                if (!hasConnection() || !ignoreWhenConnected) {
                    // A fresh one-shot broadcast is built per attach, so each permission request
                    // can fire only once; it is mutable so the system can add the accessory and
                    // the answer to it.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(
                            context, 0, usbAccessoryPermissionIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                    );
                    connect(new UsbAccessoryConnector(usbAccessory, usbManager, permissionIntent, transportThread.getLooper()));
                }
            });
        }
    }

    @Override
    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isRunning() {
        return displayActive;
    }

    @Override
    public boolean isConnected() {
        return ready;
    }

    @Override
    public int getIdentificationCount() {
        return identificationCount;
    }

    @Override
    public boolean isScreenTooSmall() {
        return screenTooSmall;
    }

    @Override
    public String getName() {
        return remoteName;
    }

    @Override
    public String getVersion() {
        return remoteVersion;
    }

    @Override
    public DisplaySession getDisplaySession() {
        return getSessionHandle();
    }

    @Override
    public void start() {
        Handler handler = transportHandler;
        if (handler != null) {
            // Affects only the display sinks that startServices builds afterwards.
            handler.post(() -> started = true);
        }
    }

    @Override
    public void stop() {
        Handler handler = transportHandler;
        if (handler != null) {
            // Clears started first so no new sink gets the view, disconnects the link, calls
            // onStart on the heartbeat, then runs disconnectAccessory. That last step releases
            // every session including the heartbeat, cancels stats, disconnects again and forgets
            // the connection.
            handler.post(() -> {
                started = false;
                UsbConnector connection = usbConnection;
                if (connection != null) {
                    connection.disconnect();
                }
                SinkIdentification heartbeat = heartbeatSession;
                if (heartbeat != null) {
                    heartbeat.onStart();
                }
                disconnectAccessory();
            });
        }
    }

    @Override
    public void onConfigurationChanged() {
        Handler handler = transportHandler;
        if (handler != null) {
            handler.post(() -> {
                DisplaySink display = displaySession;
                if (display != null) {
                    display.onConfigurationChanged();
                }
            });
        }
    }

    @Override
    public void dispose() {
        // The lock stops this check of disposed and the sink hand-off in startServices from
        // interleaving. The display sink is released at once on the caller's thread.
        synchronized (this) {
            if (!disposed) {
                DisplaySink display = displaySession;
                if (display != null) {
                    display.release();
                }
                Handler handler = transportHandler;
                if (handler != null) {
                    // The rest of the teardown is posted. quitSafely still runs messages that are
                    // already due, so this disconnect runs before the looper stops, while delayed
                    // ones such as a stats round or a connect retry are dropped.
                    handler.post(this::disconnectAccessory);
                }
                transportThread.quitSafely();
                transportHandler = null;
                disposed = true;
            }
        }
    }

    public final boolean hasConnection() {
        // A link counts as connected from the CONNECTED result until disconnectAccessory, even
        // before identification.
        return usbConnection != null;
    }

    public SessionHandle getSessionHandle() {
        return sessionHandle;
    }

    /**
     * Disconnects the current USB connection and all associated sessions.
     */
    private void disconnectAccessory() {
        checkTransportThread();
        // Listeners get onClosed only when a link exists. The remaining steps do nothing on null
        // fields, so a call while idle only logs and clears displayActive.
        if (hasConnection()) {
            resetSession();
        }
        Log.d(TAG, "Disconnecting from: " + usbConnection);
        releaseSessions(false);
        // Stats stop before usbConnection is cleared, because each stats round reads the
        // connection's transport.
        cancelStats();
        Log.i(TAG, "Disconnected.");
        UsbConnector connection = usbConnection;
        if (connection != null) {
            connection.disconnect();
        }
        usbConnection = null;
    }

    /**
     * Closes all active sessions.
     *
     * @param keepHeartbeat Whether or not the heartbeat session should be kept.
     */
    private void releaseSessions(boolean keepHeartbeat) {
        // displayActive is cleared here without any listener call.
        displayActive = false;
        if (!keepHeartbeat) {
            SinkIdentification heartbeat = heartbeatSession;
            if (heartbeat != null) {
                heartbeat.onStop();
            }
            heartbeatSession = null;
        }
        // The texture view is detached from the display sink before the sink is stopped.
        DisplaySink display = displaySession;
        if (display != null) {
            display.setTextureView(null);
        }
        display = displaySession;
        if (display != null) {
            display.onStop();
        }
        displaySession = null;
        AudioSinkService audio = audioSession;
        if (audio != null) {
            audio.onStop();
        }
        audioSession = null;
        // Touch handling stops last. Because stopTouchHandling checks the thread, this method must
        // also run on the transport thread.
        stopTouchHandling();
    }

    /**
     * Connect to the remote display manager using the specified USB connection.
     *
     * @param connection the USB connection to use.
     */
    private void connect(UsbConnector connection) {
        checkTransportThread();
        Log.d(TAG, "connect()");
        // The connector decides whether the accessory is a display source. If it is not, the
        // attach is ignored and any current link is left untouched.
        if (!connection.isTomTomDisplay()) {
            Log.d(TAG, "Not connecting to USB accessory because it is not an accessory display source: " + connection);
            return;
        }

        // Stop existing
        if (hasConnection()) {
            disconnectAccessory();
        }
        switch (connection.connect()) {
            case CONNECTED: {
                // The order matters: the connection is stored first because the stats task and
                // startHeartbeat both read usbConnection, and the transport is started before the
                // heartbeat session is built on it.
                usbConnection = connection;
                Log.i(TAG, "Connected.");
                scheduleStats();
                connection.getTransport().start();
                startHeartbeat();
                break;
            }
            case FAILED_TRY_AGAIN_LATER: {
                Handler handler = transportHandler;
                if (handler != null) {
                    // Retried after 1000 ms through connectIfIdle, which gives up if another link
                    // was made in the meantime; a retry that gets this result again schedules one
                    // more.
                    handler.postDelayed(() -> connectIfIdle(connection), 1000L);
                }
                break;
            }
            case FAILED:
                Log.e(TAG, "Connect failed");
                break;
            // No retry is scheduled for these results; they are only logged.
            case PERMISSION_REQUESTED:
                Log.i(TAG, "Permission requested");
                break;
            case WAIT_FOR_REENUMERATION:
                Log.i(TAG, "Waiting for re-enumeration");
                break;
            default:
                break;
        }
    }

    /**
     * Connects using the specified {@link UsbConnector} if this manager is currently idle.
     *
     * @param connection the USB connection to use.
     */
    private void connectIfIdle(UsbConnector connection) {
        if (!hasConnection()) {
            connect(connection);
        }
    }

    /**
     * Start the local touch session.
     *
     * @param touchSession Session information regarding the touch service.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void startTouchSession(SessionInfo touchSession) {
        checkTransportThread();
        // Requires a live usbConnection; onSessionActive checks hasConnection before calling.
        MessageTransport socket = usbConnection.getTransport();
        UibcHandler handler = new UibcHandler(socket, touchSession, touchStatsManager);
        touchHandler = handler;
        handler.start();
        TextureView view = getTextureView();
        if (view != null) {
            // View.post runs the task on the view's UI thread, where the touch listener is
            // installed.
            view.post(new TouchAttachTask(view, handler));
        }
    }

    /**
     * Notifies observers the accessory has connected to the head unit and the remote display is available.
     *
     * @param notify the value passed on to each observer.
     */
    private void notifyReady(boolean notify) {
        // Increments the counter returned by getIdentificationCount(), e.g. 0 becomes 1 on the first
        // identification.
        identificationCount = getIdentificationCount() + 1;
        // A new identification marks the link ready and clears any earlier too-small report before
        // the listeners are told.
        ready = true;
        screenTooSmall = false;
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged(notify);
        }
    }

    /**
     * Uses the transport handler to schedule the stats round of the connection.
     */
    private void scheduleStats() {
        checkTransportThread();
        // Reschedules itself every 5000 ms until cancelStats removes it; logs transport,
        // video and audio statistics.
        statsTask = () -> {
            usbConnection.getTransport().dumpStats();
            DisplaySink display = displaySession;
            if (display != null) {
                display.logStats();
            }
            AudioSinkService audio = audioSession;
            if (audio != null) {
                audio.logStats();
            }
            Handler handler = transportHandler;
            if (handler != null) {
                handler.postDelayed(statsTask, 5000L);
            }
        };
        // The first round runs 5000 ms after the connection is made.
        Handler handler = transportHandler;
        if (handler != null) {
            handler.postDelayed(statsTask, 5000L);
        }
    }

    /**
     * Uses the transport handler to cancel the pending stats round of the connection.
     */
    private void cancelStats() {
        checkTransportThread();
        // Both this method and the stats round run on the transport thread, so at most one round
        // is pending, and removing it ends the cycle.
        Runnable task = statsTask;
        if (task != null) {
            Handler handler = transportHandler;
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            statsTask = null;
        }
    }

    /**
     * Notifies listeners of a started display session.
     */
    private void notifyDisplayStarted() {
        displayActive = true;
        for (ConnectionListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Notifies listeners of a stopped display session.
     */
    private void notifyDisplayStopped() {
        displayActive = false;
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /**
     * Notifies listeners that the source found the screen too small.
     */
    private void notifyScreenTooSmall() {
        screenTooSmall = true;
        for (ConnectionListener listener : listeners) {
            listener.onScreenTooSmall();
        }
    }

    /**
     * Checks that the caller runs on the transport thread.
     */
    private void checkTransportThread() {
        // Looper.myLooper() is null on a thread without a looper, so callers from such a thread
        // also fail.
        if (Looper.myLooper() != transportThread.getLooper()) {
            throw new IllegalStateException("This method must be called from the transport handler thread.");
        }
    }

    /**
     * Implementation of {@link DisplaySession}.
     */
    public final class SessionHandle implements DisplaySession {
        /**
         * The first-frame listeners, kept apart from the manager's ConnectionListener set;
         * notifyListeners invokes all of them whenever the display sink reports an update.
         */
        private final Set<Function0<Unit>> listeners = new LinkedHashSet<>();

        @Override
        public DecoderConfig getDecoderConfig() {
            // Null while no display sink exists, for example before identification or after a
            // release.
            DisplaySink display = displaySession;
            return display != null ? display.sessionConfig : null;
        }

        @Override
        public void addFirstFrameListener(Function0<Unit> listener) {
            listeners.add(listener);
        }

        @Override
        public SessionInfo getSessionInfo() {
            DisplaySink display = displaySession;
            return display != null ? display.getSessionInfo() : null;
        }

        @Override
        public void removeFirstFrameListener(Function0<Unit> listener) {
            listeners.remove(listener);
        }

        public final void notifyListeners() {
            for (Function0<Unit> l : listeners) {
                l.invoke();
            }
        }
    }

    /**
     * Static access to the identity values that SessionInfoProvider reports; each getter returns
     * the shared field itself.
     */
    static final class Companion {
        private Companion() {
        }

        public final String getDeviceInfo() {
            return deviceInfo;
        }

        public final String getOsVersion() {
            return osVersion;
        }

        public final int[] getServiceIds() {
            return serviceIds;
        }

        public final int[] getNoFeatures() {
            return noFeatures;
        }
    }
}
