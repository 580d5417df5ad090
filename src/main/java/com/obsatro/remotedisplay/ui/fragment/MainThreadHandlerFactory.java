/*
 * Supplies the lazy initializer for `BaseAboutFragment`'s handler. `invoke` builds a `Handler`
 * bound to the main looper, so posted work runs on the main thread.
 */
package com.obsatro.remotedisplay.ui.fragment;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainThreadHandlerFactory extends Lambda implements Function0 {

    public static final MainThreadHandlerFactory INSTANCE = new MainThreadHandlerFactory();

    MainThreadHandlerFactory() {
        super(0);

    }

    public final Handler createHandler() {

        // A new `Handler` is created on each call. The lazy holder calls this once per fragment.
        return new Handler(Looper.getMainLooper());
    }

    @Override
    public java.lang.Object invoke() {
        return this.createHandler();
    }
}
