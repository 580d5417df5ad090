/*
 * Stores one boolean and calls every listener after each set, in the order they were first added;
 * the LinkedHashSet ignores duplicate adds.
 */
package com.obsatro.remotedisplay.state;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the active flag and notifies the registered listeners when it is set.
 */
public final class ActiveStateHolderImpl implements ActiveStateHolder {
    private boolean active;
    private final Set<StateListener> listeners = new LinkedHashSet<>();

    @Override
    public void addListener(StateListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    @Override
    public void setActive(boolean active) {
        // The flag is stored before notifying, so listeners read the new value from isActive;
        // every call notifies, even when the value is unchanged.
        this.active = active;
        Iterator<StateListener> iterator = listeners.iterator();
        // Listeners must not add or remove listeners from onStateChanged, since changing the set
        // during this iteration throws ConcurrentModificationException.
        while (iterator.hasNext()) {
            StateListener listener = iterator.next();
            listener.onStateChanged();
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void removeListener(StateListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }
}
