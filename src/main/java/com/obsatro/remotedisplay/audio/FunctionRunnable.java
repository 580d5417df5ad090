/*
 * Adapts a Kotlin `Function0` to `Runnable`: `run` calls the stored block and fails if it returns
 * null, otherwise discarding the result.
 */
package com.obsatro.remotedisplay.audio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionRunnable implements Runnable {

    private final Function0 block;

    public FunctionRunnable(final Function0 block) {
        super();
        this.block = block;
    }

    @Override
    public final void run() {

        final java.lang.Object invoke = this.block.invoke();
        Intrinsics.checkExpressionValueIsNotNull(invoke, "invoke(...)");

    }
}
