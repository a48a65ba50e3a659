// Stand-in: a renamed Kotlin-reflection internal (a type parameter) that no registry serves under this name.
package G7

interface f0_2
