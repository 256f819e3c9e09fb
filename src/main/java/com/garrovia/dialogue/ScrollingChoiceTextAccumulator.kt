/*
 * Assembles the full text of each dialogue choice from successive partial views of text that
 * scrolls through a fixed window. observe collapses whitespace in each fragment, skips blank ones,
 * and merges the rest into a ScrollingText kept per id in first-seen order. sources returns the
 * assembled texts. isReady holds once every choice has not scrolled, has wrapped around, or has
 * stopped changing for a quiet interval.
 */
package com.garrovia.dialogue

class ScrollingChoiceTextAccumulator {
    private val choices = LinkedHashMap<String, ScrollingText>()

    fun observe(choicesById: Map<String, String>, nowMillis: Long = System.currentTimeMillis()) {
        for ((id, text) in choicesById) {
            val normalized = GlyphTextInspector.collapseWhitespace(text)
            if (normalized.isBlank()) continue

            // A new entry's quiet clock starts at the time its id is first observed, even before
            // any merge changes its text.
            choices.getOrPut(id) { ScrollingText(nowMillis) }.observe(normalized, nowMillis)
        }
    }

    fun sources(): Map<String, String> = choices
        .mapValues { it.value.value() }
        .filterValues { it.isNotBlank() }

    fun isReady(
        nowMillis: Long = System.currentTimeMillis(),
        quietMillis: Long = DEFAULT_QUIET_MILLIS,
    ): Boolean = choices.values.all { it.isReady(nowMillis, quietMillis) }

    private class ScrollingText(nowMillis: Long) {
        private val observed = LinkedHashSet<String>()
        private var assembled = ""
        private var lastChangedAtMillis = nowMillis
        private var scrollingDetected = false
        private var cycleSeen = false

        fun observe(fragment: String, nowMillis: Long) {
            // Seeing an already-stored fragment again, after at least two different ones and not
            // straight after itself, means the scrolling window has wrapped around, so the full
            // text has gone past.
            if (fragment in observed && observed.size > 1 && fragment != observed.last()) {
                cycleSeen = true
            }
            observed += fragment

            val merged = merge(assembled, fragment)
            if (merged != assembled) {
                // The very first fragment leaves this false, so a choice seen only once never
                // counts as scrolling.
                scrollingDetected = observed.size > 1
                assembled = merged
                lastChangedAtMillis = nowMillis
            }
        }

        fun value(): String = assembled

        /**
         * With no choices at all, the outer all() is true. For example, with the default 450 ms
         * and a last change at 1000, the text is ready from 1450 on.
         */
        fun isReady(nowMillis: Long, quietMillis: Long): Boolean =
            !scrollingDetected || observed.size <= 1 || cycleSeen || nowMillis - lastChangedAtMillis >= quietMillis

        // Joins a scrolling window fragment onto the text assembled so far using the largest overlap.
        private fun merge(current: String, fragment: String): String {
            if (current.isBlank()) return fragment
            // A fragment already inside the text returns it unchanged, so lastChangedAtMillis is
            // not reset.
            if (fragment in current) return current
            if (current in fragment) return fragment

            // Example: current "hello wor" and fragment "o world" give an append overlap of 5 ("o
            // wor"), a prepend overlap of 0 and a minimum of 3, so the result is "hello world".
            val appendOverlap = overlapSuffixPrefix(current, fragment)
            val prependOverlap = overlapSuffixPrefix(fragment, current)
            val minimumOverlap = minimumUsefulOverlap(current, fragment)

            return when {
                // Overlaps too short to trust leave the text as it is, though the fragment still
                // stays in observed. A tie between the two overlaps prefers appending.
                appendOverlap < minimumOverlap && prependOverlap < minimumOverlap -> current
                appendOverlap >= prependOverlap -> current + fragment.drop(appendOverlap)
                else -> fragment + current.drop(prependOverlap)
            }
        }

        private fun overlapSuffixPrefix(left: String, right: String): Int {
            val max = minOf(left.length, right.length)
            // Scanning from the longest length down means the first match is the largest overlap.
            for (length in max downTo 1) {
                if (left.regionMatches(left.length - length, right, 0, length)) return length
            }
            return 0
        }

        /**
         * A shorter length of 1–2 needs 1 character, 3–5 needs 2, and anything longer needs half
         * rounded down, at least 2; lengths 9 and 7 need 3.
         */
        private fun minimumUsefulOverlap(left: String, right: String): Int {
            val shorter = minOf(left.length, right.length)
            return when {
                shorter <= 2 -> 1
                shorter <= 5 -> 2
                else -> maxOf(2, shorter / 2)
            }
        }
    }

    companion object {
        private const val DEFAULT_QUIET_MILLIS = 450L
    }
}
