package com.obsatro.remotedisplay.host;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host's part of running the app: the main looper and the app's other loopers run only when
 * idled, and the link's reader threads need real time.
 */
public final class Host {
    private Host() {
    }

    /** Runs what the app's loopers have due, giving the reader threads real time in between. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // A looper that has quit has nothing left to run.
                }
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Moves the clock on by the given time, running what falls due on the way. */
    public static void advance(long millis) {
        for (long step = Math.min(millis, 250); millis > 0; millis -= step, step = Math.min(millis, 250)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /** Settles until the condition holds; fails after five seconds of real time. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not reached");
            }
            settle();
        }
    }
}
