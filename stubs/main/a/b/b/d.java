package a.b.b;

/** Stand-in for the Kotlin runtime's default-constructor marker under its short name. */
public final class d {
    private d() {
    }
}
