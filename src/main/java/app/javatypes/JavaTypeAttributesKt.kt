/*
 * Builds a JavaTypeAttributes for the receiver usage with inflexible flexibility and no default
 * type; a given type parameter seeds the visited set as its only element, otherwise the set stays
 * null.
 */
package app.javatypes

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.TypeUsage

fun TypeUsage.createJavaTypeAttributes(
    isForAnnotationParameter: Boolean = false,
    isRaw: Boolean = false,
    typeParameter: TypeParameterDescriptor? = null
): JavaTypeAttributes {
    return JavaTypeAttributes(
        howThisTypeIsUsed = this,
        flexibility = JavaTypeFlexibility.INFLEXIBLE,
        isRaw = isRaw,
        visitedTypeParameters = if (typeParameter != null) setOf(typeParameter) else null,
        isForAnnotationParameter = isForAnnotationParameter
    )
}
