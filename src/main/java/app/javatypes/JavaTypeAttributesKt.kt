package app.javatypes

import G7.f0_2
import x8.p0_2

/**
 * The attributes always start inflexible with no default type. A non-null typeParameter becomes
 * the only visited entry.
 */
fun p0_2.createJavaTypeAttributes(
    isForAnnotationParameter: Boolean = false,
    isRaw: Boolean = false,
    typeParameter: f0_2? = null
): JavaTypeAttributes {
    return JavaTypeAttributes(
        howThisTypeIsUsed = this,
        flexibility = JavaTypeFlexibility.INFLEXIBLE,
        isRaw = isRaw,
        visitedTypeParameters = if (typeParameter != null) setOf(typeParameter) else null,
        isForAnnotationParameter = isForAnnotationParameter
    )
}
