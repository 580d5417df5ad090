/*
 * Receives touch events and the mask applied to their event times.
 */
package com.obsatro.remotedisplay.touch;

import android.view.MotionEvent;

public interface TouchInput {

    void onTouchEvent(MotionEvent inputEvent);

    void setTimeMask(long timeMask);

}
