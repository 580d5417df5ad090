/*
 * Turns any one-argument function from SurfaceTexture to Surface into a SurfaceFactory.
 * createSurface only delegates, so each call yields whatever the function builds; the manager
 * supplies SurfaceConstructor, which builds a new Surface each time.
 */
package com.obsatro.remotedisplay.audio;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import kotlin.jvm.functions.Function1;

final class SurfaceTextureAdapter implements SurfaceFactory {
    private final Function1<SurfaceTexture, Surface> surfaceCreator;

    @Override
    public final Surface createSurface(SurfaceTexture texture) {
        return surfaceCreator.invoke(texture);
    }

    SurfaceTextureAdapter(Function1<SurfaceTexture, Surface> surfaceCreator) {
        this.surfaceCreator = surfaceCreator;
    }
}
