package a.c;

import kotlin.reflect.KDeclarationContainer;

/** Stand-in for the Kotlin runtime's declaration container under its short name. */
public interface c extends KDeclarationContainer {
}
