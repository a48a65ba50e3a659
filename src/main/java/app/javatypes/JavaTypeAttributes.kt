/*
 * Holds immutable settings for how a type is used: the usage, flexibility, raw and
 * annotation-parameter flags, a default type and the set of type parameters already visited. The
 * with* methods and d() return altered copies and never change the original. Equality and hashing
 * ignore the visited set, so two attributes that differ only in which type parameters were visited
 * compare equal and hash alike.
 */
package app.javatypes

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.TypeUsage
import x8.w_2

/**
 * The usage, visited set and default type go to the w_2 constructor and are also kept here; the a,
 * b and c overrides below return these same three values.
 */
data class JavaTypeAttributes(
    val howThisTypeIsUsed: TypeUsage,
    val flexibility: JavaTypeFlexibility = JavaTypeFlexibility.INFLEXIBLE,
    val isRaw: Boolean = false,
    val isForAnnotationParameter: Boolean = false,
    val visitedTypeParameters: Set<TypeParameterDescriptor>? = null,
    val defaultType: SimpleType? = null
    ) : w_2(howThisTypeIsUsed, visitedTypeParameters, defaultType) {
    override fun a(): SimpleType? = defaultType

    override fun b(): TypeUsage = howThisTypeIsUsed

    override fun c(): Set<TypeParameterDescriptor>? = visitedTypeParameters

    /**
     * Returns a copy whose visited set has typeParameter added, creating a one-element set when
     * none exists yet; since equality ignores that set, the copy still equals this object.
     */
    override fun d(typeParameter: TypeParameterDescriptor)
            = copy(
                visitedTypeParameters = if (visitedTypeParameters != null)
                    visitedTypeParameters + typeParameter
                else
                    setOf(typeParameter)
            )

    fun withIsRaw(isRaw: Boolean) = copy(isRaw = isRaw)
    fun withDefaultType(defaultType: SimpleType?) =
        copy(defaultType = defaultType)
    fun withFlexibility(flexibility: JavaTypeFlexibility) =
        copy(flexibility = flexibility)

    // visitedTypeParameters is left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        // Attributes of another type are never equal, and subclasses of this data class cannot
        // exist, so the check is exact.
        if (other !is JavaTypeAttributes) return false
        return other.defaultType == defaultType &&
            other.howThisTypeIsUsed == howThisTypeIsUsed &&
            other.flexibility == flexibility &&
            other.isRaw == isRaw &&
            other.isForAnnotationParameter == isForAnnotationParameter
    }

    override fun hashCode(): Int {
        // Each step computes result = result + 31 * result + h, that is 32 * result + h; for
        // example a null default type starts result at 0, so the first step leaves just the usage
        // hash.
        var result = defaultType?.hashCode() ?: 0
        result += 31 * result + howThisTypeIsUsed.hashCode()
        result += 31 * result + flexibility.hashCode()
        result += 31 * result + if (isRaw) 1 else 0
        result += 31 * result + if (isForAnnotationParameter) 1 else 0
        return result
    }
}
