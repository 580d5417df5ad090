/*
 * Runs a Kotlin `Function0` when posted to a `Handler`, calling the block and failing if it
 * returns null.
 */
package com.obsatro.remotedisplay.ui.fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class MainThreadBlockRunnable implements Runnable {

    private final Function0 block;

    MainThreadBlockRunnable(final Function0 block) {
        super();
        this.block = block;
    }

    @Override
    public final void run() {
        final java.lang.Object invoke = this.block.invoke();
        Intrinsics.checkExpressionValueIsNotNull(invoke, "invoke(...)");
    }
}
