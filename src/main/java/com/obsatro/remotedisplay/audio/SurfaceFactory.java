package com.obsatro.remotedisplay.audio;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Callback to create a Surface for a SurfaceTexture.
 */
public interface SurfaceFactory {
    /**
     * Creates a surface.
     * 
     * @return a surface.
     */
    Surface createSurface(SurfaceTexture texture);
}
