/*
 * A Kotlin function reference to the android.view.Surface constructor that takes a SurfaceTexture,
 * kept as one shared instance. invoke casts its argument and builds a new Surface, so any other
 * argument type fails with ClassCastException. getName, getSignature and getOwner describe that
 * constructor to Kotlin reflection. UsbRemoteSessionManager wraps the instance in a
 * SurfaceTextureAdapter for each display sink it builds.
 */
package com.obsatro.remotedisplay.audio;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class SurfaceConstructor extends FunctionReference implements Function1 {
    public static final SurfaceConstructor instance;

    @Override
    public final Surface invoke(Object surfaceTexture) {
        return new Surface((SurfaceTexture) surfaceTexture);
    }

    @Override
    public final String getName() {
        return "<init>";
    }

    @Override
    public final String getSignature() {
        return "<init>(Landroid/graphics/SurfaceTexture;)V";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(Surface.class);
    }

    static {
        instance = new SurfaceConstructor();
    }

    SurfaceConstructor() {
        // Arity 1 matches the single SurfaceTexture parameter that invoke accepts.
        super(1);
    }
}
