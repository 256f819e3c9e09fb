/*
 * Draws translated dialogue in place of the game's dialogue overlay text. stripDialogueText
 * recolors readable text inside body and choice font slots to the mask color and leaves glyph-only
 * runs alone. drawOverlayText draws the translation, and drawLoadingText draws an animated
 * placeholder. Each entry point converts the native text to an Adventure component and runs
 * WynnDialogueExtractor on it. Stripping and overlay drawing do nothing without a body or choices,
 * and the loading text needs a body. Translated lines are rebuilt per slot: the slot's leading and
 * trailing non-readable characters stay in the slot's font around the translated MiniMessage text.
 */
package com.garrovia.dialogue

import com.garrovia.MiniMessage
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.minecraft.class_11719
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332

object DialogueOverlayRenderer {
    private val plainText = PlainTextComponentSerializer.plainText()
    private val DIALOGUE_MASK_COLOR = TextColor.color(0x49, 0x2D, 0x28)
    private val LOADING_TEXT_COLOR = TextColor.color(0xE6, 0xDB, 0xC9)
    private val ATTRIBUTION_TEXT_COLOR = TextColor.color(0xB0, 0xA7, 0x9A)
    /**
     * Maximum visual width passed to the style-preserving wrapper for translated body text, in
     * whatever unit wrapByVisualWidth measures.
     */
    private const val BODY_WRAP_MAX_VISUAL_WIDTH = 44
    /**
     * Y offsets are measured upward from the translated origin: the body starts 22 above it and
     * the choices start 100 above it, so the choice list sits above the body.
     */
    private const val BODY_TOP_OFFSET = 22
    private const val BODY_LINE_HEIGHT = 10
    private const val CHOICE_TOP_OFFSET = 100
    private const val CHOICE_LINE_HEIGHT = 10

    fun stripDialogueText(rawOverlay: class_2561): class_2561 {
        val audiences = MinecraftClientAudiences.of()
        val rawAdventure = audiences.asAdventure(rawOverlay)
        val extraction = WynnDialogueExtractor.extract(rawAdventure)
        // With no dialogue, the same rawOverlay object is returned instead of a round-tripped
        // copy.
        if (!extraction.hasBody && !extraction.hasChoices) {
            return rawOverlay
        }
        return audiences.asNative(stripReadableDialogueText(rawAdventure))
    }

    fun drawOverlayText(guiGraphics: class_332, rawOverlay: class_2561, translatedOverlay: DialogueOverlayTranslation) {
        val rawAdventure = MinecraftClientAudiences.of().asAdventure(rawOverlay)
        val extraction = WynnDialogueExtractor.extract(rawAdventure)
        if (!extraction.hasBody && !extraction.hasChoices) {
            return
        }

        val font = class_310.method_1551().field_1772
        val bodyLines = buildBodyLineComponents(extraction, translatedOverlay)
        // Body lines share one left edge set by the widest line. A widest line of 120 puts every
        // line at x = -60, and an empty list gives width 0.
        val bodyBlockWidth = bodyLines.maxOfOrNull(font::method_27525) ?: 0
        val bodyStartY = -BODY_TOP_OFFSET
        val choiceLines = buildChoiceLineComponents(extraction, translatedOverlay)

        guiGraphics.method_71048()
        guiGraphics.method_51448().pushMatrix()
        // Moves the origin to the horizontal center, 68 units above the bottom edge, so every y
        // below is a negative offset from there. Push and pop keep this translation out of later
        // drawing.
        guiGraphics.method_51448().translate((guiGraphics.method_51421() / 2).toFloat(), (guiGraphics.method_51443() - 68).toFloat())
        bodyLines.forEachIndexed { index, line ->
            val x = -bodyBlockWidth / 2
            val y = bodyStartY + index * BODY_LINE_HEIGHT
            guiGraphics.method_51439(font, line, x, y, 0xFFFFFFFF.toInt(), true)
        }

        // Each choice is centered on its own instead of sharing a left edge; choice index 2 is
        // drawn at y = -100 + 2 * 10 = -80.
        choiceLines.forEachIndexed { index, line ->
            val x = -font.method_27525(line) / 2
            val y = -CHOICE_TOP_OFFSET + index * CHOICE_LINE_HEIGHT
            guiGraphics.method_51439(font, line, x, y, 0xFFFFFFFF.toInt(), true)
        }
        guiGraphics.method_51448().popMatrix()
    }

    fun drawLoadingText(guiGraphics: class_332, rawOverlay: class_2561) {
        val rawAdventure = MinecraftClientAudiences.of().asAdventure(rawOverlay)
        val extraction = WynnDialogueExtractor.extract(rawAdventure)
        // Only a body is required here, so choices alone never show the loading text.
        if (!extraction.hasBody) {
            return
        }

        val font = class_310.method_1551().field_1772
        val loading = buildLoadingComponent(extraction)
        guiGraphics.method_71048()
        guiGraphics.method_51448().pushMatrix()
        guiGraphics.method_51448().translate((guiGraphics.method_51421() / 2).toFloat(), (guiGraphics.method_51443() - 68).toFloat())
        guiGraphics.method_51439(font, loading, -font.method_27525(loading) / 2, -BODY_TOP_OFFSET, 0xFFFFFFFF.toInt(), true)
        guiGraphics.method_51448().popMatrix()
    }

    private fun stripReadableDialogueText(
        component: Component,
        insideDialogueSlot: Boolean = false,
    ): Component {
        val currentFont = component.style().font()?.asString()
        // Everything inside a body or choice font slot is masked, including its children.
        val shouldStripHere = insideDialogueSlot || currentFont?.let(WynnDialogueFontClassifier::classify).let { match ->
            match is DialogueFontMatch.Body || match is DialogueFontMatch.Choice
        }

        // Only TextComponent content is inspected; other component kinds keep their style but
        // still have their children walked with the flag.
        val updated = if (shouldStripHere && component is TextComponent) {
            maskReadableDialogueText(component)
        } else {
            component
        }

        val originalChildren = updated.children()
        if (originalChildren.isEmpty()) {
            return updated
        }
        // The flag passes down, so a descendant stays masked even if it sets another font. A leaf
        // returns without being rebuilt.
        return updated.children(originalChildren.map { stripReadableDialogueText(it, shouldStripHere) })
    }

    /**
     * Whitespace or non-readable content keeps its style, so glyph-only runs stay visible.
     * Otherwise only the color changes, and font and decorations are kept.
     */
    private fun maskReadableDialogueText(component: TextComponent): Component {
        val content = component.content()
        if (!containsReadableCodePoint(content)) {
            return component
        }

        return component.style(component.style().color(DIALOGUE_MASK_COLOR))
    }

    /**
     * Steps by code point rather than by char, so a surrogate pair is tested as one character;
     * whitespace never counts as readable.
     */
    private fun containsReadableCodePoint(text: String): Boolean {
        var offset = 0
        while (offset < text.length) {
            val codePoint = text.codePointAt(offset)
            if (GlyphTextInspector.isReadableCodePoint(codePoint) && !Character.isWhitespace(codePoint)) {
                return true
            }
            offset += Character.charCount(codePoint)
        }
        return false
    }

    private fun buildBodyLineComponents(
        extraction: DialogueExtractionResult,
        translatedOverlay: DialogueOverlayTranslation,
    ): List<class_2561> {
        val lineTexts = buildBodyLineTexts(extraction, translatedOverlay)
        if (lineTexts.isEmpty()) {
            return emptyList()
        }

        val segments = extraction.bodySegments
        val lines = lineTexts.mapIndexed { index, text ->
            val segment = segments.getOrNull(index) ?: segments.lastOrNull()
            if (segment == null) {
                class_2561.method_43473().method_10852(MinecraftClientAudiences.of().asNative(MiniMessage.deserialize(text)))
            } else {
                buildSlotOverlayComponent(segment.slot, segment.richText, text)
            }
        }.toMutableList()

        // An empty spacer line comes before the attribution, leaving one blank line under the
        // body.
        val attribution = buildAttributionComponent(translatedOverlay)
        if (attribution != null) {
            lines += class_2561.method_43473()
            lines += attribution
        }
        return lines
    }

    private fun buildLoadingComponent(extraction: DialogueExtractionResult): class_2561 {
        val segment = extraction.bodySegments.firstOrNull()
        if (segment == null) {
            return class_2561.method_43470(animatedLoadingText()).method_10862(
                class_2583.field_24360.method_36139(LOADING_TEXT_COLOR.value()),
            )
        }

        // The first segment's leading non-readable characters are kept in the slot font before the
        // loading label, as translated lines are framed; no suffix is added here.
        val plain = plainText.serialize(MiniMessage.deserialize(segment.richText))
        val prefix = leadingGlyphLikeText(plain)
        val fontStyle = class_2583.field_24360.method_27704(
            class_11719.class_11721(class_2960.method_60654("hud/dialogue/text/wynncraft/${segment.slot}")),
        )
        return class_2561.method_43473().apply {
            if (prefix.isNotEmpty()) {
                method_10852(class_2561.method_43470(prefix).method_10862(fontStyle))
            }
            method_10852(class_2561.method_43470(animatedLoadingText()).method_10862(class_2583.field_24360.method_36139(LOADING_TEXT_COLOR.value())))
        }
    }

    private fun animatedLoadingText(): String {
        // Derived from wall-clock time, so each redraw picks the current frame: at 900 ms there is
        // one dot, and at 1200 ms there are two, cycling every 900 ms.
        val frame = ((System.currentTimeMillis() / 300L) % 3L).toInt() + 1
        return "翻訳中" + ".".repeat(frame)
    }

    private fun buildChoiceLineComponents(
        extraction: DialogueExtractionResult,
        translatedOverlay: DialogueOverlayTranslation,
    ): List<class_2561> {
        // Choices without a non-blank entry in choicesById are dropped, so the drawn list can be
        // shorter than extraction.choices and later choices move up a row.
        return extraction.choices.mapNotNull { choice ->
            val translatedText = translatedOverlay.choicesById[choice.id]?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // The choice id doubles as the slot name in the font identifier.
            buildSlotOverlayComponent(choice.id, choice.richText, translatedText)
        }
    }

    private fun buildAttributionComponent(translatedOverlay: DialogueOverlayTranslation): class_2561? {
        val attribution = translatedOverlay.attribution?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return class_2561.method_43470("- $attribution").method_10862(
            class_2583.field_24360.method_36139(ATTRIBUTION_TEXT_COLOR.value()),
        )
    }

    private fun buildBodyLineTexts(
        extraction: DialogueExtractionResult,
        translatedOverlay: DialogueOverlayTranslation,
    ): List<String> {
        // A blank translated body yields no lines. buildBodyLineComponents then returns early, so
        // the attribution is not shown either.
        val source = translatedOverlay.body.trim().takeIf(String::isNotEmpty) ?: return emptyList()
        val wrapped = MiniMessageStylePreservingSplitter.wrapByVisualWidth(source, BODY_WRAP_MAX_VISUAL_WIDTH)
        if (wrapped.isNotEmpty()) {
            return wrapped
        }
        // Reached only when wrapping returns nothing. A single segment takes the whole text, and
        // several segments get it split using each segment's readable length as its width.
        if (extraction.bodySegments.size <= 1) {
            return listOf(source)
        }

        val widths = extraction.bodySegments.map { segment -> readableLength(segment.richText) }
        return MiniMessageStylePreservingSplitter.splitAcrossSlots(source, widths)
    }

    private fun buildSlotOverlayComponent(
        slot: String,
        richText: String,
        translatedText: String,
    ): class_2561 {
        // Prefix and suffix are the non-readable characters before the first and after the last
        // readable code point of the original slot text. With G as a glyph, "GGhelloG" gives
        // prefix "GG" and suffix "G".
        val plain = plainText.serialize(MiniMessage.deserialize(richText))
        val prefix = leadingGlyphLikeText(plain)
        val suffix = trailingGlyphLikeText(plain)
        val fontStyle = class_2583.field_24360.method_27704(
            class_11719.class_11721(class_2960.method_60654("hud/dialogue/text/wynncraft/$slot")),
        )
        // Only the framing characters carry the slot font; the translated text keeps its own
        // MiniMessage styling.
        return class_2561.method_43473().apply {
            if (prefix.isNotEmpty()) {
                method_10852(class_2561.method_43470(prefix).method_10862(fontStyle))
            }
            method_10852(MinecraftClientAudiences.of().asNative(MiniMessage.deserialize(translatedText)))
            if (suffix.isNotEmpty()) {
                method_10852(class_2561.method_43470(suffix).method_10862(fontStyle))
            }
        }
    }

    private fun leadingGlyphLikeText(text: String): String {
        val builder = StringBuilder()
        var offset = 0
        while (offset < text.length) {
            val codePoint = text.codePointAt(offset)
            if (GlyphTextInspector.isReadableCodePoint(codePoint)) {
                break
            }
            builder.appendCodePoint(codePoint)
            offset += Character.charCount(codePoint)
        }
        return builder.toString()
    }

    private fun trailingGlyphLikeText(text: String): String {
        // Scans from the end and prepends each code point, so the suffix keeps its original order.
        val codePoints = text.codePoints().toArray()
        val builder = StringBuilder()
        for (index in codePoints.lastIndex downTo 0) {
            val codePoint = codePoints[index]
            if (GlyphTextInspector.isReadableCodePoint(codePoint)) {
                break
            }
            builder.insert(0, String(Character.toChars(codePoint)))
        }
        return builder.toString()
    }

    private fun readableLength(richText: String): Int {
        // Floored at 1 so that no slot gets a zero width when the body is split across slots.
        return GlyphTextInspector.normalizedReadableText(MiniMessage.deserialize(richText)).length.coerceAtLeast(1)
    }
}
