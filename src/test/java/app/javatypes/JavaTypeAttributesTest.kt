package app.javatypes

import G7.f0_2
import x8.M_2
import x8.p0_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JavaTypeAttributesTest {
    private val t = object : f0_2 {}
    private val u = object : f0_2 {}

    @Test
    fun createStartsInflexibleWithTheParameterVisited_andCopiesChangeOneField() {
        val created = p0_2.COMMON.createJavaTypeAttributes(isRaw = true, typeParameter = t)
        assertEquals(JavaTypeFlexibility.INFLEXIBLE, created.flexibility)
        assertEquals(setOf(t), created.c())
        assertEquals(p0_2.COMMON, created.b())
        assertNull(created.a())
        assertNull(p0_2.SUPERTYPE.createJavaTypeAttributes().c())

        val type = M_2()
        val copied = created.withFlexibility(JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND).withIsRaw(false).withDefaultType(type)
        assertEquals(JavaTypeAttributes(p0_2.COMMON, JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND, false, false, setOf(t), type), copied)
        assertTrue(created.isRaw)
    }

    @Test
    fun dAddsToTheVisitedSetOrStartsOne_leavingTheOriginal() {
        val none = p0_2.COMMON.createJavaTypeAttributes()
        assertEquals(setOf(u), none.d(u).c())
        val one = p0_2.COMMON.createJavaTypeAttributes(typeParameter = t)
        assertEquals(setOf(t, u), one.d(u).c())
        assertEquals(setOf(t), one.c())
    }

    @Test
    fun equalityAndHashLeaveTheVisitedSetOut() {
        val one = p0_2.COMMON.createJavaTypeAttributes(typeParameter = t)
        val other = one.d(u)
        assertEquals(one, other)
        assertEquals(one.hashCode(), other.hashCode())
        assertNotEquals(one, p0_2.COMMON.createJavaTypeAttributes(isForAnnotationParameter = true))
        assertNotEquals(one, one.withFlexibility(JavaTypeFlexibility.FLEXIBLE_UPPER_BOUND))
    }
}
