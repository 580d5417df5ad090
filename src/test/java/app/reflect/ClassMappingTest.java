/*
 * Checks that getWrapperClass, given the Kotlin class of a Java class, returns the boxed class for
 * each primitive and for void, and the same class for anything else.
 */
package app.reflect;

import org.junit.Test;

import kotlin.jvm.JvmClassMappingKt;

import static org.junit.Assert.assertEquals;

public class ClassMappingTest {

    private static Class<?> wrapper(Class<?> type) {
        return ClassMappingKt.getWrapperClass(JvmClassMappingKt.getKotlinClass(type));
    }

    @Test
    public void primitivesMapToBoxedClassesOthersToThemselves() {
        // The boxed types and the array show that non-primitives come back unchanged.
        Class<?>[][] pairs = {
                {boolean.class, Boolean.class}, {byte.class, Byte.class}, {char.class, Character.class},
                {double.class, Double.class}, {float.class, Float.class}, {int.class, Integer.class},
                {long.class, Long.class}, {short.class, Short.class}, {void.class, Void.class},
                {String.class, String.class}, {Integer.class, Integer.class}, {int[].class, int[].class},
        };
        for (Class<?>[] pair : pairs) {
            assertEquals(pair[1], wrapper(pair[0]));
        }
    }
}
