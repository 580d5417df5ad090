package com.obsatro.remotedisplay.touch;

/**
 * Receives frame times together with the touch event times linked to a frame.
 */
public interface FrameListener {
    /**
     * Frame time as compared against touch frame times.
     */
    public abstract void onFrame(long frameTime);

    /**
     * Links touch event times to the frame that shows them.
     */
    public abstract void onTouchTimes(long downTime, long upTime, long frameTime, boolean isDeltaFrame);
}
