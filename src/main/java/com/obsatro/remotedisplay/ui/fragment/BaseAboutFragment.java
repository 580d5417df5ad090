package com.obsatro.remotedisplay.ui.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.ConnectionListener;
import com.obsatro.remotedisplay.audio.Session;

public abstract class BaseAboutFragment extends Fragment implements ConnectionListener {

    /**
     * Kotlin reflection metadata for the lazy mainThreadHandler property; it is looked up on read
     * but not otherwise used.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseAboutFragment.class), "mainThreadHandler", "getMainThreadHandler()Landroid/os/Handler;"))};
    private final Lazy mainThreadHandler$delegate;
    public Session remoteSessionManager;

    /**
     * Sets up the lazily created main thread handler.
     */
    public BaseAboutFragment() {
        super();
        // The Handler is created on first use, not at construction.
        this.mainThreadHandler$delegate = LazyKt.lazy((Function0) MainThreadHandlerFactory.INSTANCE);
    }

    /**
     * Always posts, even when already on the main thread, so the block runs later and never
     * synchronously.
     */
    protected final void runOnMainThread(final Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.getMainThreadHandler2().post((Runnable) (new MainThreadBlockRunnable(block)));
    }

    /**
     * Valid only after onStart has run; before that it throws an uninitialized-property exception
     * instead of returning null.
     */
    public final Session getRemoteSessionManager() {

        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        return session;

    }

    /**
     * Always false here; subclasses may override it.
     */
    public boolean isRemoteSupported() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set on each start so connection callbacks reach this fragment only between onStart and
        // onStop.
        this.remoteSessionManager = RemoteDisplayApplication.Companion.getRemoteSessionManager();

        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        session.addListener((ConnectionListener) this);
    }

    @Override
    public void onStop() {
        super.onStop();
        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        // Throws if onStart never ran, since the manager would still be unset.
        session.removeListener((ConnectionListener) this);
    }

    @Override
    public void onStateChanged(boolean connected) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onClosed() {
    }

    private final Handler getMainThreadHandler2() {
        final Lazy delegate = this.mainThreadHandler$delegate;
        KProperty property = $$delegatedProperties[0];
        Handler handler = (Handler) delegate.getValue();
        return handler;
    }



    public abstract String getFragmentTag();
}
