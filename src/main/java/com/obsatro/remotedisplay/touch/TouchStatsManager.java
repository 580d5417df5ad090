package com.obsatro.remotedisplay.touch;

import com.obsatro.remotedisplay.audio.Session;

/**
 * Touch listener which as a side effect gathers statistics about UI timings.
 */
public interface TouchStatsManager extends TouchInput, FrameListener {
    /**
     * Shared marker instance; it has no methods.
     */
    static final Empty NO_OP = Empty.instance;

    static final class Empty {
        static final Empty instance = new Empty();

        private Empty() {}
    }

    /**
     * Registers for session connection changes, which reset the recorded state.
     */
    void attachTo(Session remoteSessionManager);

    long getLastFrameTime();

    void addListener(StatsListener listener);

    void removeListener(StatsListener listener);
}
