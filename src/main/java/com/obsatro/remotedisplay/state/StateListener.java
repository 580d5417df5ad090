package com.obsatro.remotedisplay.state;

// Notified after the active state has been set.
public interface StateListener {
    /**
     * Called even when the value is unchanged.
     */
    void onStateChanged();
}
