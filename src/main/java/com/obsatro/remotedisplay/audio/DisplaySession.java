package com.obsatro.remotedisplay.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
    void addFirstFrameListener(Function0<Unit> listener);

    /**
     * Removes a previously added listener.
     *
     * @param listener the listener to remove.
     */
    void removeFirstFrameListener(Function0<Unit> listener);
}
