package com.obsatro.remotedisplay.state;

/**
 * Holds an active flag and notifies listeners whenever it is set.
 */
public interface ActiveStateHolder {

    /**
     * Listeners are notified each time this is called.
     */
    void setActive(boolean active);

    boolean isActive();

    void addListener(StateListener listener);

    void removeListener(StateListener listener);
}
