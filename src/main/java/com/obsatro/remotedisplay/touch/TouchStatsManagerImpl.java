/*
 * Measures how long a touch takes to reach the screen. onTouchEvent stores the masked times of the
 * latest down and up, and onTouchTimes ties each to the first delta frame reported for that time.
 * When that frame arrives, onFrame publishes the masked clock minus the stored time. Nothing is
 * tracked unless the session is connected and at least one listener exists. Each connection change
 * from the attached Session clears pending touches and the mask and publishes 0, and -1 marks an
 * unset time.
 */
package com.obsatro.remotedisplay.touch;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.obsatro.remotedisplay.audio.AudioCallbackAdapter;
import com.obsatro.remotedisplay.audio.ConnectionListener;
import com.obsatro.remotedisplay.audio.Session;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Measures the time from a touch down or up event to the frame that shows it and reports it to
 * the registered listeners.
 */
public final class TouchStatsManagerImpl implements TouchStatsManager {
    @Deprecated
    public static final DefaultMarker DEFAULT = new DefaultMarker(null);

    private static final class DefaultMarker {
        private DefaultMarker() {
        }

        public DefaultMarker(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Registered on a Session by attachTo; each connection state report goes through applyActive
     * to resetTouchState.
     */
    private final ConnectionListener sessionListener = new AudioCallbackAdapter() {
        @Override
        public void onStateChanged(boolean isConnected) {
            TouchStatsManagerImpl.applyActive(TouchStatsManagerImpl.this, isConnected);
        }
    };
    private final Set<StatsListener> listeners = new LinkedHashSet<>();
    /**
     * These hold the masked event time of the pending down touch and the frame that carries it,
     * with -1 meaning unset; the two up fields do the same for the up touch.
     */
    private long downEventTime = -1L;
    private long downFrameTime = -1L;
    private long upEventTime = -1L;
    private long upFrameTime = -1L;
    /**
     * Starts at 0 and returns to 0 on every connection change. While it is 0, every masked time is
     * 0 and each delay comes out 0, so a nonzero mask must be set after connecting.
     */
    private long timeMask;
    private boolean active;
    /**
     * Latest published delay in milliseconds, or 0 after a reset.
     */
    private long lastFrameTime;

    /**
     * Any connection change drops pending touches and the mask, then publishes zero so listeners
     * see the cleared state.
     */
    private final void resetTouchState(boolean isConnected) {
        this.active = isConnected;
        setTimeMask(0L);
        this.downEventTime = -1L;
        this.downFrameTime = -1L;
        this.upEventTime = -1L;
        this.upFrameTime = -1L;
        // Publishes even when not recording, so listeners always see the reset.
        publishLastFrameTime(0);
    }

    private void publishLastFrameTime(long elapsed) {
        // Stored before notifying, so listeners calling getLastFrameTime see the new value.
        this.lastFrameTime = elapsed;
        Iterator<StatsListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            StatsListener it = iterator.next();
            it.onStatsChanged();
        }
    }

    private final boolean isRecording() {
        return !listeners.isEmpty() && active;
    }

    private final long elapsedSince(long previousTime) {
        // Masking with timeMask keeps the clock in the same range as the stored event times; a
        // negative difference means the masked clock wrapped, so the mask value is added back.
        long timeNow = ((SystemClock.uptimeMillis() & timeMask));
        // With mask 255, a stored time of 250 and a masked clock of 10, this gives 10 - 250 =
        // -240, and adding 255 makes 15.
        long elapsed = timeNow - previousTime;
        if (timeNow < previousTime) {
            elapsed += timeMask;
        }
        return elapsed;
    }

    @Override
    public long getLastFrameTime() {
        return this.lastFrameTime;
    }

    @Override
    public void onFrame(long frameTime) {
        long elapsed;
        if (!isRecording()) {
            return;
        }
        // Each pair is cleared before publishing, so a frame matches only once. If down and up
        // land on the same frame, both are published and the up delay is the value left in
        // lastFrameTime.
        if (this.downFrameTime != -1 && this.downFrameTime == frameTime) {
            elapsed = this.elapsedSince(this.downEventTime);
            this.downFrameTime = -1;
            this.downEventTime = -1;
            this.publishLastFrameTime(elapsed);
            Log.d("TouchStatsManagerImpl", "Down->Frame diff: " + elapsed);
        }
        if (this.upFrameTime != -1 && this.upFrameTime == frameTime) {
            elapsed = this.elapsedSince(this.upEventTime);
            this.upFrameTime = -1;
            this.upEventTime = -1;
            this.publishLastFrameTime(elapsed);
            Log.d("TouchStatsManagerImpl", "Up->Frame diff: " + elapsed);
        }
    }

    @Override
    public void onTouchTimes(long downTime, long upTime, long frameTime, boolean isDeltaFrame) {
        // Only delta frames count, and each touch keeps the first frame reported for it. downTime
        // and upTime must be in the same masked form as the stored event times to match.
        if (!isRecording() || !isDeltaFrame) {
            return;
        }
        if (this.downEventTime != -1 && downTime == this.downEventTime && this.downFrameTime == -1) {
            this.downFrameTime = frameTime;
        }
        if (this.upEventTime != -1 && upTime == this.upEventTime && this.upFrameTime == -1) {
            this.upFrameTime = frameTime;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isRecording()) {
            return;
        }
        long eventTime = event.getEventTime();
        // A new down or up replaces any pending one and clears its frame, so only the latest touch
        // of each kind is measured; other actions are ignored.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.downFrameTime = -1L;
            this.downEventTime = eventTime & timeMask;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.upFrameTime = -1L;
            this.upEventTime = eventTime & timeMask;
        }
    }

    @Override
    public void addListener(StatsListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    @Override
    public void attachTo(Session remoteSessionManager) {
        Intrinsics.checkNotNullParameter(remoteSessionManager, "remoteSessionManager");
        remoteSessionManager.addListener(sessionListener);
    }

    public long getTimeMask() {
        return timeMask;
    }

    @Override
    public void setTimeMask(long newMask) {
        // Affects only times stored after this call; pending event times keep the mask they were
        // taken with.
        this.timeMask = newMask;
    }

    @Override
    public void removeListener(StatsListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    public static final void applyActive(final TouchStatsManagerImpl touchStats, boolean isConnected) {
        touchStats.resetTouchState(isConnected);
    }
}
