package a.b.b;

import a.c.c;

import kotlin.jvm.internal.Reflection;

/** Stand-in for the Kotlin runtime's Reflection under its short name; hands on to kotlin-stdlib. */
public final class m {
    private m() {
    }

    public static c a(Class<?> owner) {
        return () -> Reflection.getOrCreateKotlinClass(owner).getMembers();
    }
}
