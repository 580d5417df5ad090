package a.b.b;

import kotlin.jvm.internal.Intrinsics;

/** Stand-in for the Kotlin runtime's Intrinsics under its short name; hands on to kotlin-stdlib. */
public final class g {
    private g() {
    }

    public static void b(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
