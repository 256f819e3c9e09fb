package com.garrovia

import com.garrovia.utils.LegacyTagUtils
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

/**
 * MiniMessage helper — centralizes serialization and deserialization so every
 * call site round-trips through the same pipeline.
 *
 * Internal wrapper tags (`garrovia-font-fallback`, `garrovia-right`,
 * `garrovia-center`) are normalized before parsing, and any literal copies
 * left in the parsed text are stripped afterwards.
 */
object MiniMessage {
    private const val FONT_FALLBACK_TAG = "garrovia-font-fallback"
    private const val FONT_FALLBACK_MARKER = "garrovia:font-fallback"
    private const val FONT_FALLBACK_OPEN = "<$FONT_FALLBACK_TAG>"
    private const val FONT_FALLBACK_CLOSE = "</$FONT_FALLBACK_TAG>"
    private const val RIGHT_ALIGN_TAG = "garrovia-right"
    private const val RIGHT_ALIGN_SELF_CLOSING = "<$RIGHT_ALIGN_TAG/>"
    private const val RIGHT_ALIGN_OPEN = "<$RIGHT_ALIGN_TAG>"
    private const val RIGHT_ALIGN_CLOSE = "</$RIGHT_ALIGN_TAG>"
    /**
     * Differs from the center marker only in its last code point.
     */
    private const val RIGHT_ALIGN_MARKER = "\u2063\u2064\u2063"
    private const val CENTER_ALIGN_TAG = "garrovia-center"
    private const val CENTER_ALIGN_SELF_CLOSING = "<$CENTER_ALIGN_TAG/>"
    private const val CENTER_ALIGN_OPEN = "<$CENTER_ALIGN_TAG>"
    private const val CENTER_ALIGN_CLOSE = "</$CENTER_ALIGN_TAG>"
    private const val CENTER_ALIGN_MARKER = "\u2063\u2064\u2062"
    private val INTERNAL_TAG_LITERALS = listOf(
        FONT_FALLBACK_OPEN,
        FONT_FALLBACK_CLOSE,
        RIGHT_ALIGN_SELF_CLOSING,
        RIGHT_ALIGN_OPEN,
        RIGHT_ALIGN_CLOSE,
        CENTER_ALIGN_SELF_CLOSING,
        CENTER_ALIGN_OPEN,
        CENTER_ALIGN_CLOSE
    )

    // Resolver used to resolve the `<garrovia-font-fallback>` block tag into
    // a style-wrap whose insertion value becomes the stamped MARKER string.
    private val fontFallbackResolver: TagResolver.Single = TagResolver.resolver(
        FONT_FALLBACK_TAG,
        Tag.styling { style -> style.insertion(FONT_FALLBACK_MARKER) }
    )

    /**
     * Non-strict parsing accepts the unclosed per-line openers that remain once trailing closers
     * are stripped.
     */
    val miniMessage: net.kyori.adventure.text.minimessage.MiniMessage = net.kyori.adventure.text.minimessage.MiniMessage.builder()
        .strict(false)
        .build()
    val legacy: LegacyComponentSerializer = LegacyComponentSerializer.legacySection()

    fun serialize(component: Component): String {
        val serialized = miniMessage.serialize(component)
        // The MiniMessage string is read as section-code text, so section codes inside content
        // become styling before it is serialized again.
        val restyled = legacy.deserialize(serialized)
        val resultDirty = miniMessage.serialize(restyled)
        // Serializing escapes a literal "<" as "\<". Unescaping and reparsing turns any tag text
        // left inside content into real tags before the final serialization.
        return miniMessage.serialize(miniMessage.deserialize(resultDirty.replace("\\<", "<")))
    }

    fun serializeList(components: Collection<Component>): String {
        return components.joinToString("\n") {
            serialize(it)
        }
    }

    /**
     * Wrap with `<garrovia-font-fallback>`, re-emitting the open tag after each
     * `\n` so every line starts inside the wrapper. The close tag is emitted
     * exactly once at the end.
     */
    fun wrapFontFallback(text: String): String {
        // For example, "a\nb" becomes opener a, newline, opener b, closer. Per-line normalization
        // later drops that final closer.
        return FONT_FALLBACK_OPEN + text.replace("\n", "\n$FONT_FALLBACK_OPEN") + FONT_FALLBACK_CLOSE
    }
    fun wrapRightAlign(text: String): String = RIGHT_ALIGN_SELF_CLOSING + text

    fun wrapCenterAlign(text: String): String = CENTER_ALIGN_SELF_CLOSING + text

    /**
     * Builds a new array on every call.
     */
    fun rightAlignMarkerCodePoints(): IntArray {
        return RIGHT_ALIGN_MARKER.codePoints().toArray()
    }

    fun centerAlignMarkerCodePoints(): IntArray {
        return CENTER_ALIGN_MARKER.codePoints().toArray()
    }

    /**
     * A null insertion is never marked.
     */
    fun isFontFallbackMarked(insertion: String?): Boolean =
        insertion == FONT_FALLBACK_MARKER

    fun deserialize(text: String): Component {
        // "<br>" becomes a newline first, so it also counts as a line break for per-line
        // normalization.
        val normalized = normalizeInternalTags(text.replace("<br>", "\n"))
        // The resolver makes the font-fallback tag set an insertion equal to the marker that
        // isFontFallbackMarked checks.
        val resultDirty = miniMessage.deserialize(LegacyTagUtils.replaceLegacyTags(normalized, false), fontFallbackResolver)
        return stripLiteralInternalTags(resultDirty)
    }

    /**
     * Normalizes the internal wrapper tags line by line: alignment tags become
     * their invisible marker sequences, unmatched font-fallback closers are
     * dropped, and trailing font-fallback closers are removed.
     */
    private fun normalizeInternalTags(text: String): String =
        text.lines().joinToString("\n") { normalizeInternalTagsPerLine(it) }

    private fun normalizeInternalTagsPerLine(line: String): String {
        var cur = line
        // Alignment closers are dropped, so the open and self-closing forms both only mark where
        // alignment starts.
        cur = cur.replace(RIGHT_ALIGN_SELF_CLOSING, RIGHT_ALIGN_MARKER)
            .replace(RIGHT_ALIGN_OPEN, RIGHT_ALIGN_MARKER)
            .replace(RIGHT_ALIGN_CLOSE, "")
            .replace(CENTER_ALIGN_SELF_CLOSING, CENTER_ALIGN_MARKER)
            .replace(CENTER_ALIGN_OPEN, CENTER_ALIGN_MARKER)
            .replace(CENTER_ALIGN_CLOSE, "")
        cur = stripOrphanFontFallbackClosers(cur)

        // Strip every trailing `</garrovia-font-fallback>`.
        while (true) {
            // Whitespace after a trailing closer is dropped too, so "<open>x</close>  " becomes
            // "<open>x". A line ending in anything else is returned untouched.
            val trimmed = cur.trimEnd()
            if (!trimmed.endsWith(FONT_FALLBACK_CLOSE)) return cur
            cur = trimmed.removeSuffix(FONT_FALLBACK_CLOSE)
        }
    }

    /**
     * Keeps a closer only while an earlier opener on the same line is still open. For example,
     * closer, a, opener, b, closer, closer becomes a, opener, b, closer.
     */
    private fun stripOrphanFontFallbackClosers(line: String): String {
        val out = StringBuilder(line.length)
        var depth = 0
        var i = 0
        while (i < line.length) {
            when {
                line.startsWith(FONT_FALLBACK_OPEN, i) -> {
                    depth++
                    out.append(FONT_FALLBACK_OPEN)
                    i += FONT_FALLBACK_OPEN.length
                }
                line.startsWith(FONT_FALLBACK_CLOSE, i) -> {
                    if (depth > 0) {
                        depth--
                        out.append(FONT_FALLBACK_CLOSE)
                    }
                    i += FONT_FALLBACK_CLOSE.length
                }
                else -> {
                    out.append(line[i])
                    i++
                }
            }
        }
        return out.toString()
    }

    /**
     * Walks the component tree and removes literal internal tags
     * ([INTERNAL_TAG_LITERALS]) from every TextComponent's content. Components
     * that need no change are returned as they are.
     */
    private fun stripLiteralInternalTags(component: Component): Component {
        var c = component
        if (c is TextComponent) {
            val content = c.content()
            val sanitized = stripInternalTagLiterals(content)
            // content() returns a new component, so one is built only when the text changed.
            if (sanitized != content) c = c.content(sanitized)
        }
        val children = c.children()
        if (children.isEmpty()) return c
        val newChildren = children.map(::stripLiteralInternalTags)
        // Keeps the original instance when no descendant changed.
        return if (newChildren == children) c else c.children(newChildren)
    }

    private fun stripInternalTagLiterals(text: String): String {
        var cur = text
        for (lit in INTERNAL_TAG_LITERALS) {
            cur = cur.replace(lit, "")
        }
        return cur
    }
}
