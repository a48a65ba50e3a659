// Stand-in: a renamed Kotlin-reflection internal (the base of type attributes used in erasure) that no
// registry serves under this name.
package x8

import G7.f0_2

abstract class w_2(
    howThisTypeIsUsed: p0_2,
    visitedTypeParameters: Set<f0_2>?,
    defaultType: M_2?
) {
    abstract fun a(): M_2?

    abstract fun b(): p0_2

    abstract fun c(): Set<f0_2>?

    abstract fun d(typeParameter: f0_2): w_2
}
