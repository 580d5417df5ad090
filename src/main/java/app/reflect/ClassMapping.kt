/*
 * Maps a KClass to its boxed Java class. For example, a primitive int yields java.lang.Integer and
 * void yields java.lang.Void, while any non-primitive class is returned unchanged.
 */
package app.reflect

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
inline val <T : Any> KClass<T>.wrapperClass: Class<T>
    get() = if (java.isPrimitive) when (java.name) {
        "boolean" -> Boolean::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "void" -> Void::class.java
        else -> java
    } as Class<T> else java
