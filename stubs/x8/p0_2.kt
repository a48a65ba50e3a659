// Stand-in: a renamed Kotlin-reflection internal (how a type is used) that no registry serves under this name.
package x8

enum class p0_2 {
    SUPERTYPE,
    COMMON
}
