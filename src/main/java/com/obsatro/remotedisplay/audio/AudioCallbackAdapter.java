package com.obsatro.remotedisplay.audio;

/**
 * A {@link ConnectionListener} that ignores every callback; subclasses override the ones they need.
 */
public class AudioCallbackAdapter implements ConnectionListener {

    /**
     * Every body stays empty, so overriding one callback brings no behaviour from the others.
     */
    @Override
    public void onStateChanged(boolean paused) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onScreenTooSmall() {
    }

    @Override
    public void onClosed() {
    }
}
