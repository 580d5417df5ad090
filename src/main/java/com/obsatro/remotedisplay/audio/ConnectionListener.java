/*
 * Callbacks for connection lifecycle, pause state and a too-small screen.
 */
package com.obsatro.remotedisplay.audio;

public interface ConnectionListener {

    void onStateChanged(boolean paused);
    void onConnected();
    void onDisconnected();
    void onScreenTooSmall();
    void onClosed();

}
