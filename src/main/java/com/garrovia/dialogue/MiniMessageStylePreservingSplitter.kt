package com.garrovia.dialogue

/**
 * Cuts MiniMessage text into pieces that each deserialize alone with the same styling: every piece
 * after the first starts by re-opening the tags still open where it was cut.
 *
 * Tags (`<...>`, but not an escaped `\<`) have no width; a wide character (CJK ideographs, kana,
 * Hangul, full-width forms) counts 2 and any other 1.
 */
object MiniMessageStylePreservingSplitter {
    /**
     * A run of the source: a tag, one visible character, or a forced line break ("\n" or `<br>`).
     * [openAfter] holds the tags open once the run has been read.
     */
    private class Run(val text: String, val width: Int, val openAfter: List<String>, val breaksLine: Boolean = false) {
        /**
         * Only an ASCII space is a break point; other whitespace is an ordinary character.
         */
        val isSpace: Boolean
            get() = text == " "
    }

    /**
     * A line breaks at its last space before [maxVisualWidth] where it has one, else at the limit,
     * and the space at a break is dropped. Text with nothing visible gives an empty list.
     */
    fun wrapByVisualWidth(text: String, maxVisualWidth: Int): List<String> {
        val runs = tokenize(text)
        // Empty text or tags alone give no lines, rather than one line of bare tags.
        if (runs.none { it.width > 0 }) {
            return emptyList()
        }
        val lines = mutableListOf<String>()
        // Tags open where the current line starts; they are written again at its front.
        var reopened = emptyList<String>()
        var line = mutableListOf<Run>()

        // Ends the line after its first `keep` runs, drops the `drop` runs that follow and carries
        // the rest to the next line.
        fun cut(keep: Int, drop: Int) {
            lines += render(reopened, line.subList(0, keep))
            if (keep + drop > 0) {
                // The tags open after the last kept or dropped run prefix the next line; with
                // nothing cut, the prefix stays.
                reopened = line[keep + drop - 1].openAfter
            }
            line = line.subList(keep + drop, line.size).toMutableList()
        }

        for (run in runs) {
            // A visible run overflows only if the line already holds something visible, so a
            // character wider than the limit still gets a line and no empty line is made.
            val overflows = run.width > 0 && line.any { it.width > 0 } &&
                line.sumOf { it.width } + run.width > maxVisualWidth
            line += run
            when {
                // A forced break or an overflowing space ends the line before it and is itself
                // dropped.
                run.breaksLine || (overflows && run.isSpace) -> cut(line.size - 1, 1)
                overflows -> {
                    // "aaa bbb" at width 5: the second b overflows "aaa b", so the line ends at
                    // the space with "aaa" and "bb" carries on.
                    val space = line.subList(0, line.size - 1).indexOfLast { it.isSpace }
                    // With no space, the overflowing run starts the next line, so a long word is
                    // cut at the limit.
                    if (space >= 0) cut(space, 1) else cut(line.size - 1, 0)
                }
            }
        }
        // The remainder is always added; after a trailing break it is only the reopened tags,
        // possibly an empty string.
        lines += render(reopened, line)
        return lines
    }

    /**
     * Gives [widths].size parts, each with a share of the visible characters in proportion to its
     * width; the last takes the rest.
     */
    fun splitAcrossSlots(text: String, widths: List<Int>): List<String> {
        val runs = tokenize(text)
        val visible = runs.count { it.width > 0 }
        // coerceAtLeast(1) keeps all-zero widths from dividing by zero; every bound but the last
        // is then 0.
        val totalWidth = widths.sum().coerceAtLeast(1)
        // The number of visible characters that the parts up to each index hold together.
        val bounds = widths.runningReduce(Int::plus).map { visible * it / totalWidth }.toMutableList()
        // [widths] must not be empty. Setting the last bound gives it every character that integer
        // division left out.
        bounds[bounds.lastIndex] = visible
        val parts = List(widths.size) { mutableListOf<Run>() }
        var seen = 0
        for (run in runs) {
            // A tag goes with the part of the visible character before it, and tags before any
            // visible character go to the first part.
            if (run.width > 0) seen++
            parts[bounds.indexOfFirst { seen <= it }.takeIf { it >= 0 } ?: bounds.lastIndex] += run
        }
        var reopened = emptyList<String>()
        return parts.map { part ->
            render(reopened, part).also { part.lastOrNull()?.let { reopened = it.openAfter } }
        }
    }

    private fun render(reopened: List<String>, runs: List<Run>): String =
        reopened.joinToString("") + runs.joinToString("") { if (it.breaksLine) "" else it.text }

    private fun tokenize(text: String): List<Run> {
        val runs = mutableListOf<Run>()
        var open = emptyList<String>()
        var index = 0
        while (index < text.length) {
            // A '<' with no later '>' is not a tag; it is read as a visible character.
            val tagEnd = if (text[index] == '<') text.indexOf('>', index) else -1
            when {
                text.startsWith("\\<", index) -> {
                    // Kept escaped and counted as one character, so the piece still deserializes
                    // to a literal '<'.
                    runs += Run("\\<", 1, open)
                    index += 2
                }
                text[index] == '\n' -> {
                    runs += Run("\n", 0, open, breaksLine = true)
                    index++
                }
                tagEnd > 0 -> {
                    val tag = text.substring(index, tagEnd + 1)
                    // The tag's own run records the list after it, so a cut right after an opener
                    // reopens it.
                    open = reopenedAfter(open, tag)
                    runs += Run(tag, 0, open, breaksLine = tag.equals("<br>", ignoreCase = true))
                    index = tagEnd + 1
                }
                else -> {
                    val codePoint = text.codePointAt(index)
                    // Whole code points, so a surrogate pair is never split between lines.
                    runs += Run(String(Character.toChars(codePoint)), visualWidth(codePoint), open)
                    index += Character.charCount(codePoint)
                }
            }
        }
        return runs
    }

    /**
     * `<reset>` closes every tag; a closing tag closes its latest opener and the tags opened
     * inside it; a self-closing tag or `<br>` opens nothing.
     */
    private fun reopenedAfter(open: List<String>, tag: String): List<String> {
        val name = tagName(tag)
        return when {
            name == "reset" -> emptyList()
            tag.startsWith("</") -> {
                val opener = open.indexOfLast { tagName(it) == name }
                // A closer with no matching opener changes nothing. Open [<red>, <b>] and </red>
                // gives [].
                if (opener >= 0) open.subList(0, opener) else open
            }
            // <br> opens nothing here; tokenize counts it as a line break.
            tag.endsWith("/>") || name == "br" -> open
            else -> open + tag
        }
    }

    private fun tagName(tag: String): String =
        tag.removePrefix("<").removePrefix("/").removeSuffix(">").removeSuffix("/").substringBefore(':').trim().lowercase()

    private fun visualWidth(codePoint: Int): Int {
        // 0x3000–0x30FF is CJK punctuation and kana; the other two ranges are Unicode's full-width
        // forms.
        val wide = Character.isIdeographic(codePoint) ||
            Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HANGUL ||
            codePoint in 0x3000..0x30FF ||
            codePoint in 0xFF01..0xFF60 ||
            codePoint in 0xFFE0..0xFFE6
        return if (wide) 2 else 1
    }
}
