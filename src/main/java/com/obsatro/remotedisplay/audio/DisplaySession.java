package com.obsatro.remotedisplay.audio;

import app.Session;
import app.reflect.event.Listener;

/**
 * Provides access to an RD session.
 */
public interface DisplaySession {

    /**
     * @return the current SessionInfo object
     */
    SessionInfo getSessionInfo();

    /**
     * @return the current DecoderConfig object
     */
    DecoderConfig getDecoderConfig();

    /**
     * Adds a listener.
     *
     * @param listener the listener to add.
     */
    void addFirstFrameListener(Listener<Session> listener);

    /**
     * Removes a previously added listener.
     *
     * @param listener the listener to remove.
     */
    void removeFirstFrameListener(Listener<Session> listener);
}
