/*
 * Checks the splitter with worked cases: double width for wide text, breaking at the last space
 * with tags reopened, forced breaks, invisible-only input and proportional slot splitting.
 */
package com.garrovia.dialogue

import kotlin.test.Test
import kotlin.test.assertEquals

class MiniMessageStylePreservingSplitterTest {
    @Test
    fun wideCharactersCountTwo() {
        // Width 6 holds three wide characters, 3×2.
        assertEquals(listOf("日本語", "テキス", "ト"), MiniMessageStylePreservingSplitter.wrapByVisualWidth("日本語テキスト", 6))
    }

    @Test
    fun breaksAtLastSpaceAndReopensOpenTags() {
        assertEquals(
            listOf("<red>aaa", "<red>bbb</red>", "ccc"),
            MiniMessageStylePreservingSplitter.wrapByVisualWidth("<red>aaa bbb</red> ccc", 5),
        )
        // No space, so the line breaks at the limit.
        assertEquals(listOf("<b>abcd", "<b>ef"), MiniMessageStylePreservingSplitter.wrapByVisualWidth("<b>abcdef", 4))
    }

    @Test
    fun forcedBreaksAndInvisibleText() {
        assertEquals(listOf("a", "<red>b", "<red>c"), MiniMessageStylePreservingSplitter.wrapByVisualWidth("a<br><red>b\nc", 40))
        assertEquals(emptyList(), MiniMessageStylePreservingSplitter.wrapByVisualWidth("<red></red>", 40))
    }

    @Test
    fun splitsAcrossSlotsByWidth() {
        // Six visible characters over widths 1 and 2: the first bound is 6·1/3 = 2, the last is 6.
        assertEquals(listOf("<gray>ab", "<gray>cdef"), MiniMessageStylePreservingSplitter.splitAcrossSlots("<gray>abcdef", listOf(1, 2)))
    }
}
