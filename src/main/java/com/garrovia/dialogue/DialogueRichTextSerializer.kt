/*
 * Turns a component into MiniMessage text for dialogue extraction. The font is cleared on the
 * component and every descendant, the result is serialized with a non-strict MiniMessage instance,
 * and then negated decoration tags are removed. Whitespace containing a line break is trimmed from
 * both ends.
 */
package com.garrovia.dialogue

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage

object DialogueRichTextSerializer {
    private val miniMessage: MiniMessage = MiniMessage.builder().strict(false).build()
    private val ignorableResetTags = listOf("<!italic>", "<!underlined>", "<!strikethrough>", "<!bold>", "<!obfuscated>")
    /**
     * Only whitespace runs that contain a line break are trimmed, so " hi " without a newline
     * keeps its spaces.
     */
    private val leadingIndentedWhitespace = Regex("^\\s*[\\r\\n]+\\s*")
    private val trailingIndentedWhitespace = Regex("\\s*[\\r\\n]+\\s*$")

    fun serializeFontInner(component: Component): String {
        val normalized = normalizeForExtraction(component)
        val serialized = miniMessage.serialize(normalized)
        return sanitizeExtractedRichText(serialized)
    }

    fun normalizeForExtraction(component: Component): Component {
        return component
            .style(component.style().toBuilder().font(null).build())
            .children(component.children().map(::normalizeForExtraction))
    }

    private fun sanitizeExtractedRichText(serialized: String): String {
        return ignorableResetTags.fold(serialized) { current, tag ->
            current.replace(tag, "")
        }.replace(leadingIndentedWhitespace, "").replace(trailingIndentedWhitespace, "")
    }
}
