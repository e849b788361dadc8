/*
 * Calls each function of sequences.SequenceUtils once on a five-number sequence and checks the
 * results, including the single-use guard and three joinToString argument sets.
 */
package com.soldeza.totaltransit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import sequences.SequenceUtils

/** Job 21: each call of sequences.SequenceUtils on a real sequence. */
class SequenceUtilsTest {
    @Test
    fun eachCallWorksOnTheSequence() {
        val numbers = sequenceOf(1, 2, 3, 4, 5)
        assertEquals(5, SequenceUtils.count(numbers))
        assertEquals(listOf(3, 4, 5), SequenceUtils.toList(SequenceUtils.drop(numbers, 2)))
        // `as` binds tighter than `%` and `*`, so the lambdas cast to Int before doing the
        // arithmetic.
        assertEquals(listOf(1, 3, 5), SequenceUtils.toList(SequenceUtils.filter(numbers) { it as Int % 2 == 1 }))
        assertEquals(listOf(10, 20, 30, 40, 50), SequenceUtils.toList(SequenceUtils.map(numbers) { it as Int * 10 }))
        assertEquals(listOf(1, 2, 3, 4, 5), SequenceUtils.iterate(numbers).toList())

        val once = SequenceUtils.constrainOnce(numbers)
        assertEquals(5, SequenceUtils.toList(once).size)
        // A constrainOnce sequence can be iterated once only; the second pass throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SequenceUtils.toList(once) }

        assertEquals("1, 2, 3, 4, 5", SequenceUtils.joinToString(numbers, null, null, null, 0, null, null, 63, null))
        // The arguments are separator, prefix, postfix, limit, truncated marker and transform,
        // then an int and a trailing null. With limit 2, the output shows n1 and n2, then the "~"
        // marker, then the postfix.
        assertEquals("<n1-n2-~>", SequenceUtils.joinToString(numbers, "-", "<", ">", 2, "~", { n: Any? -> "n$n" }, 0, null))
        assertEquals("[1, 2, 3, 4, 5]", SequenceUtils.joinToString(numbers, null, "[", "]", 0, null, null, 1 + 8 + 16 + 32, null))
    }
}
