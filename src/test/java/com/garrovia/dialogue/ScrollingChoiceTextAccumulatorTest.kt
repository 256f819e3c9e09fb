/*
 * Checks that ScrollingChoiceTextAccumulator rebuilds a choice's full text from overlapping scroll
 * windows, reports readiness after time passes or when the window wraps, and ignores text that
 * doesn't overlap.
 */
package com.garrovia.dialogue

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScrollingChoiceTextAccumulatorTest {
    @Test
    fun scrollingWindowsAssembleAndGetReadyOnWrap() {
        val accumulator = ScrollingChoiceTextAccumulator()
        // "Hello wor" and "lo world" overlap in "lo wor", merging to "Hello world".
        accumulator.observe(mapOf("choice_0" to "Hello wor"), nowMillis = 0)
        accumulator.observe(mapOf("choice_0" to "lo world"), nowMillis = 50)
        accumulator.observe(mapOf("choice_0" to "lo world"), nowMillis = 60)

        assertEquals(mapOf("choice_0" to "Hello world"), accumulator.sources())
        // Too soon after the last observation at 60; by 500 it is ready.
        assertFalse(accumulator.isReady(nowMillis = 100))
        assertTrue(accumulator.isReady(nowMillis = 500))

        // The window back at its start counts as a wrap and makes it ready at once.
        accumulator.observe(mapOf("choice_0" to "Hello wor"), nowMillis = 100)
        assertTrue(accumulator.isReady(nowMillis = 100))
    }

    @Test
    fun unrelatedFragmentIsNotGluedOn() {
        val accumulator = ScrollingChoiceTextAccumulator()
        accumulator.observe(mapOf("choice_0" to "Buy a sword"), nowMillis = 0)
        // No overlap with the known text, so the fragment is not appended.
        accumulator.observe(mapOf("choice_0" to "Leave now"), nowMillis = 0)

        assertEquals(mapOf("choice_0" to "Buy a sword"), accumulator.sources())
    }
}
