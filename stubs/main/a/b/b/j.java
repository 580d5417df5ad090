package a.b.b;

import a.c.c;

import kotlin.jvm.internal.PropertyReference0;
import kotlin.reflect.KDeclarationContainer;

/**
 * Stand-in for the Kotlin runtime's bound property reference under its short names: b is the
 * receiver, a() the name, b() the signature, c() the owner and d() the value. Hands on to
 * kotlin-stdlib's PropertyReference0.
 */
public abstract class j extends PropertyReference0 {
    protected final Object b;

    public j(Object receiver) {
        super(receiver);
        b = receiver;
    }

    public abstract String a();

    public abstract String b();

    public abstract c c();

    public abstract Object d();

    @Override
    public String getName() {
        return a();
    }

    @Override
    public String getSignature() {
        return b();
    }

    @Override
    public KDeclarationContainer getOwner() {
        return c();
    }

    @Override
    public Object get() {
        return d();
    }
}
