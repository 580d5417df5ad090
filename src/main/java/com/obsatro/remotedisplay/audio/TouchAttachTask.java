/*
 * A Runnable that startTouchSession posts to a TextureView. When it runs on the view's thread, it
 * installs a touch listener that forwards every event to the given UibcHandler and returns true,
 * so the view consumes all touches.
 */
package com.obsatro.remotedisplay.audio;

import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

final class TouchAttachTask implements Runnable {
    final TextureView view;
    final UibcHandler touch;

    TouchAttachTask(TextureView view, UibcHandler touch) {
        this.view = view;
        this.touch = touch;
    }

    @Override
    public final void run() {
        this.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                touch.onTouch(view, motionEvent);
                return true;
            }
        });
    }
}
