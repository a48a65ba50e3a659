// Stand-in: a renamed Kotlin-reflection internal, the base of type attributes used in erasure. The
// served kotlin-reflect has it as ErasureTypeAttributes, but with Java getters that a Kotlin data
// class's properties can't override, so this name and shape stay here.
package x8

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.TypeUsage

abstract class w_2(
    howThisTypeIsUsed: TypeUsage,
    visitedTypeParameters: Set<TypeParameterDescriptor>?,
    defaultType: SimpleType?
) {
    abstract fun a(): SimpleType?

    abstract fun b(): TypeUsage

    abstract fun c(): Set<TypeParameterDescriptor>?

    abstract fun d(typeParameter: TypeParameterDescriptor): w_2
}
