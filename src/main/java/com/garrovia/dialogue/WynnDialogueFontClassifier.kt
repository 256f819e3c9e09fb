/*
 * Maps a font key to a DialogueFontMatch. It drops the namespace, then tries the numbered body and
 * choice patterns, then the fixed nameplate and control paths. Any other path becomes Other,
 * carrying the normalized path.
 */
package com.garrovia.dialogue

object WynnDialogueFontClassifier {
    fun classify(fontPath: String): DialogueFontMatch {
        val normalizedPath = normalize(fontPath)

        bodyPattern.matchEntire(normalizedPath)?.let {
            // Group 1 is the full "body_N" name, which the extractor later sorts by N.
            return DialogueFontMatch.Body(it.groupValues[1])
        }

        choicePattern.matchEntire(normalizedPath)?.let {
            return DialogueFontMatch.Choice(it.groupValues[1])
        }

        return when (normalizedPath) {
            "hud/dialogue/text/nameplate" -> DialogueFontMatch.Speaker
            "hud/dialogue/text/control" -> DialogueFontMatch.Control
            else -> DialogueFontMatch.Other(normalizedPath)
        }
    }

    private val bodyPattern = Regex("^hud/dialogue/text/wynncraft/(body_\\d+)$")
    private val choicePattern = Regex("^hud/dialogue/text/wynncraft/(choice_\\d+)$")

    /**
     * Everything up to the first colon is dropped, so "ns:hud/dialogue/text/control" becomes
     * "hud/dialogue/text/control"; a path without a colon is returned unchanged.
     */
    private fun normalize(fontPath: String): String = fontPath.substringAfter(':', fontPath)
}
