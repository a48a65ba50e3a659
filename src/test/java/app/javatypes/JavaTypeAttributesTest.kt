/*
 * Checks JavaTypeAttributes from the Kotlin reflection internals. The tests cover what
 * createJavaTypeAttributes starts with, that the with… copies change one field and leave the
 * original as it was, what c() holds after d, and that equals and hashCode ignore that set.
 */
package app.javatypes

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.TypeUsage
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JavaTypeAttributesTest {
    /**
     * Two distinct parameters, so the sets can hold one or two members.
     */
    private val t = typeParameter()
    private val u = typeParameter()

    // Only identity is needed of a type parameter here.
    private fun typeParameter() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TypeParameterDescriptor::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> null
        }
    } as TypeParameterDescriptor

    @Test
    fun createStartsInflexibleWithTheParameterVisited_andCopiesChangeOneField() {
        val created = TypeUsage.COMMON.createJavaTypeAttributes(isRaw = true, typeParameter = t)
        assertEquals(JavaTypeFlexibility.INFLEXIBLE, created.flexibility)
        assertEquals(setOf(t), created.c())
        assertEquals(TypeUsage.COMMON, created.b())
        assertNull(created.a())
        // With no typeParameter given, c() is null rather than an empty set.
        assertNull(TypeUsage.SUPERTYPE.createJavaTypeAttributes().c())

        val type: SimpleType = ErrorUtils.createErrorType(ErrorTypeKind.UNRESOLVED_TYPE, "T")
        val copied = created.withFlexibility(JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND).withIsRaw(false).withDefaultType(type)
        // The expected value spells out all six constructor arguments. Only flexibility, isRaw and
        // defaultType differ from created.
        assertEquals(JavaTypeAttributes(TypeUsage.COMMON, JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND, false, false, setOf(t), type), copied)
        // created still says isRaw after the copies, so each with… returns a new object.
        assertTrue(created.isRaw)
    }

    @Test
    fun dAddsToTheVisitedSetOrStartsOne_leavingTheOriginal() {
        val none = TypeUsage.COMMON.createJavaTypeAttributes()
        // Starting from a null c(), d(u) gives a set of just {u}.
        assertEquals(setOf(u), none.d(u).c())
        val one = TypeUsage.COMMON.createJavaTypeAttributes(typeParameter = t)
        assertEquals(setOf(t, u), one.d(u).c())
        // The original keeps {t}, so d builds a new set rather than adding to the old one.
        assertEquals(setOf(t), one.c())
    }

    @Test
    fun equalityAndHashLeaveTheVisitedSetOut() {
        val one = TypeUsage.COMMON.createJavaTypeAttributes(typeParameter = t)
        val other = one.d(u)
        // These are equal even though c() is {t} for one and {t, u} for the other.
        assertEquals(one, other)
        assertEquals(one.hashCode(), other.hashCode())
        // isForAnnotationParameter and flexibility do count toward equality.
        assertNotEquals(one, TypeUsage.COMMON.createJavaTypeAttributes(isForAnnotationParameter = true))
        assertNotEquals(one, one.withFlexibility(JavaTypeFlexibility.FLEXIBLE_UPPER_BOUND))
    }
}
