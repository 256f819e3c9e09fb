/*
 * Checks the MiniMessage helpers by parsing and inspecting components: section codes give colours,
 * alignment wrappers put marker code points before the text, font-fallback wrapping marks every
 * line through component insertions, an escaped internal tag is still dropped, and serializing
 * then parsing gives an equal component.
 */
package com.garrovia

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MiniMessageTest {
    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * Depth-first, parent before its children, so the whole tree can be searched.
     */
    private fun flatten(component: Component): List<Component> = listOf(component) + component.children().flatMap(::flatten)

    /**
     * Collects only text inside a marked component; marking passes down to children through
     * inside, so an unmarked tree gives "".
     */
    private fun markedText(component: Component, marked: Boolean = false): String {
        val inside = marked || MiniMessage.isFontFallbackMarked(component.insertion())
        val own = if (inside && component is TextComponent) component.content() else ""
        return own + component.children().joinToString("") { markedText(it, inside) }
    }

    @Test
    fun legacyCodesBecomeColours() {
        val parsed = MiniMessage.deserialize("§cDanger")

        assertEquals("Danger", plain.serialize(parsed))
        // any, because the colour may sit on a child rather than on the root.
        assertTrue(flatten(parsed).any { it.color() == NamedTextColor.RED })
    }

    @Test
    fun alignmentTagsBecomeMarkers() {
        val right = plain.serialize(MiniMessage.deserialize(MiniMessage.wrapRightAlign("x")))
        val center = plain.serialize(MiniMessage.deserialize(MiniMessage.wrapCenterAlign("x")))

        // The expected code points are the marker's followed by 'x'.
        assertContentEquals(MiniMessage.rightAlignMarkerCodePoints() + 'x'.code, right.codePoints().toArray())
        assertContentEquals(MiniMessage.centerAlignMarkerCodePoints() + 'x'.code, center.codePoints().toArray())
    }

    @Test
    fun fontFallbackTextIsMarkedOnEveryLine() {
        val parsed = MiniMessage.deserialize(MiniMessage.wrapFontFallback("a\nb"))

        // The newline appears, so both lines and the break between them were marked.
        assertEquals("a\nb", markedText(parsed))
        assertEquals("", markedText(MiniMessage.deserialize("a\nb")))
    }

    @Test
    fun literalInternalTagsAreStripped() {
        // The tag is escaped, yet it is still removed rather than shown as text.
        val parsed = MiniMessage.deserialize("a\\<garrovia-font-fallback>b")

        assertEquals("ab", plain.serialize(parsed))
    }

    @Test
    fun serializeRoundTrips() {
        val text = "<red>Hi <bold>there</bold></red>"

        // Components are compared rather than strings, so serialize may write the tags
        // differently.
        assertEquals(MiniMessage.deserialize(text), MiniMessage.deserialize(MiniMessage.serialize(MiniMessage.deserialize(text))))
    }
}
