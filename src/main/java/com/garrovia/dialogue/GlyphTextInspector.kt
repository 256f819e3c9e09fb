/*
 * Reduces components to readable plain text by dropping code points that act as glyphs. Each
 * method starts from plain serialization and keeps only code points that pass isReadableCodePoint.
 * normalizedReadableText also collapses whitespace runs to one space and trims. isGlyphOnly is
 * true when that leaves an empty string.
 */
package com.garrovia.dialogue

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

object GlyphTextInspector {
    private val plainText = PlainTextComponentSerializer.plainText()
    private val whitespacePattern: Regex = Regex("\\s+")

    fun isGlyphOnly(component: Component): Boolean =
        normalizedReadableText(component).isEmpty()

    fun normalizedReadableText(component: Component): String =
        collapseWhitespace(stripGlyphLikeCodePoints(plainText.serialize(component)))

    /**
     * Same filtering as normalizedReadableText, but whitespace is kept as it is.
     */
    fun strippedReadableFragment(component: Component): String =
        stripGlyphLikeCodePoints(plainText.serialize(component))

    fun collapseWhitespace(text: String): String =
        text.replace(whitespacePattern, " ").trim()

    fun stripGlyphLikeCodePoints(text: String): String =
        buildString(text.length) {
            text.codePoints().forEach { codePoint ->
                if (isReadableCodePoint(codePoint)) {
                    appendCodePoint(codePoint)
                }
            }
        }

    fun isReadableCodePoint(codePoint: Int): Boolean {
        return isReadableCodePointInternal(codePoint)
    }

    private fun isReadableCodePointInternal(codePoint: Int): Boolean {
        // Whitespace is accepted before the category checks, so newlines and tabs survive even
        // though they are ISO controls.
        if (Character.isWhitespace(codePoint)) {
            return true
        }
        // Character.getType returns an Int, while the category constants are Bytes, hence the
        // conversion before comparing.
        val type = Character.getType(codePoint).toByte()
        if (type == Character.PRIVATE_USE || type == Character.SURROGATE || type == Character.FORMAT ||
            Character.isISOControl(codePoint) || !Character.isDefined(codePoint)
        ) {
            return false
        }
        val block = Character.UnicodeBlock.of(codePoint)
        // Also rejects code points by private-use block, covering the basic-plane area and both
        // supplementary areas.
        if (block == Character.UnicodeBlock.PRIVATE_USE_AREA ||
            block == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A ||
            block == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_B
        ) {
            return false
        }
        // Only letters, numbers, space separators and punctuation count as readable; symbols and marks are treated as glyphs.
        return when (type) {
            // For example, é passes as a lowercase letter, while ★ (a symbol) and a combining
            // accent (a mark) fall to false.
            Character.UPPERCASE_LETTER,
            Character.LOWERCASE_LETTER,
            Character.TITLECASE_LETTER,
            Character.MODIFIER_LETTER,
            Character.OTHER_LETTER,
            Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER,
            Character.OTHER_NUMBER,
            Character.SPACE_SEPARATOR,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.CONNECTOR_PUNCTUATION,
            Character.OTHER_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION -> true
            else -> false
        }
    }
}
