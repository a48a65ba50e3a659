/*
 * Declares three flexibility states, in a fixed order, with no other behavior.
 */
package app.javatypes

enum class JavaTypeFlexibility {
    INFLEXIBLE,
    FLEXIBLE_UPPER_BOUND,
    FLEXIBLE_LOWER_BOUND
}
