/*
 * Supplies the display size as an Android Point.
 */
package com.obsatro.remotedisplay.audio;

import android.graphics.Point;

/**
 * Display size.
 */
public interface DisplaySizeProvider {
    Point getSize();
}
