// Stand-in: a renamed Kotlin-reflection internal (a simple type) that no registry serves under this name.
package x8

open class M_2
