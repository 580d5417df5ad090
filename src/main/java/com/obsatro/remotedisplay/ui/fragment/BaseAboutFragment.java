/*
 * Base for the about screens. Between `onStart` and `onStop` it registers the fragment as a
 * `ConnectionListener` on the application's session, with every callback an empty default that
 * subclasses can override. It also offers `runOnMainThread`, which wraps a block in a `Runnable`
 * and posts it to a main-looper `Handler` created on first use.
 */
package com.obsatro.remotedisplay.ui.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.ConnectionListener;
import com.obsatro.remotedisplay.audio.Session;

public abstract class BaseAboutFragment extends Fragment implements ConnectionListener {

    /**
     * Created on the first `runOnMainThread` call, not at construction.
     */
    private final Lazy mainThreadHandlerLazy;
    public Session remoteSessionManager;

    /**
     * Sets up the lazily created main thread handler.
     */
    public BaseAboutFragment() {
        super();
        this.mainThreadHandlerLazy = LazyKt.lazy(MainThreadHandlerFactory.INSTANCE);
    }

    /**
     * Always queues the block through `Handler.post`, even when already on the main thread, so it
     * runs later and never inside the call.
     */
    protected final void runOnMainThread(final Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.getMainThreadHandler().post(new MainThreadBlockRunnable(block));
    }

    /**
     * Throws `UninitializedPropertyAccessException` if read before the first `onStart` has set the
     * field.
     */
    public final Session getRemoteSessionManager() {

        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        return session;

    }

    /**
     * Returns true when the fragment used up the Back press. It never handles Back here, so this
     * returns false; subclasses may override it.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched again on every start and then registered. `onStop` removes the same listener, so
        // registration lasts only while the fragment is started.
        this.remoteSessionManager = RemoteDisplayApplication.Companion.getRemoteSessionManager();

        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        session.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        final Session session = this.remoteSessionManager;

        if (this.remoteSessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteSessionManager");
        }

        session.removeListener(this);
    }

    /**
     * Empty defaults, so a subclass overrides only the connection events it cares about.
     */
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
    public void onScreenTooSmall() {
    }

    @Override
    public void onClosed() {
    }

    private final Handler getMainThreadHandler() {
        return (Handler) this.mainThreadHandlerLazy.getValue();
    }



    /**
     * Subclasses return the tag that identifies this fragment.
     */
    public abstract String getFragmentTag();
}
