/*
 * Pulls dialogue parts out of an Adventure text component according to the font each subtree uses.
 * extract walks the tree depth-first and hands each component that has a font to Collector.
 * Collector classifies the font through WynnDialogueFontClassifier and files the text as body
 * slots, choices, speaker or controls. toResult then orders slots by their numeric suffix, joins
 * fragments and picks a DialogueKind. extractMiniMessage parses MiniMessage markup first.
 */
package com.garrovia.dialogue

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage

object WynnDialogueExtractor {
    private val parser: MiniMessage = MiniMessage.builder()
        .strict(false)
        .build()

    fun extract(root: Component): DialogueExtractionResult {
        val collector = Collector()
        collectFontComponents(root, collector)
        return collector.toResult()
    }

    fun extractMiniMessage(input: String): DialogueExtractionResult = extract(parse(input))

    private fun parse(input: String): Component {
        return try {
            parser.deserialize(input)
        } catch (_: Throwable) {
            // Any failure triggers one retry with "<br>" replaced by newlines; if that also fails,
            // the error propagates.
            parser.deserialize(input.replace("<br>", "\n"))
        }
    }

    private fun collectFontComponents(component: Component, collector: Collector) {
        val fontPath = component.style().font()?.asString()
        // The first component with a font claims its whole subtree, so fonts nested inside it are
        // never classified on their own.
        if (fontPath != null) {
            collector.accept(fontPath, component)
            return
        }

        for (child in component.children()) {
            collectFontComponents(child, collector)
        }
    }

    private class Collector {
        /**
         * Fragments for the same slot or id are kept in tree order and concatenated in toResult.
         */
        private val bodyFragments = LinkedHashMap<String, MutableList<String>>()
        private val choiceFragments = LinkedHashMap<String, MutableList<String>>()
        private val speakerFragments = mutableListOf<String>()
        private val controls = mutableListOf<String>()

        fun accept(fontPath: String, component: Component) {
            // richText is what body and choice segments store, while innerComponent is used for
            // glyph checks and readable text.
            val richText = DialogueRichTextSerializer.serializeFontInner(component)
            val innerComponent = DialogueRichTextSerializer.normalizeForExtraction(component)

            when (val match = WynnDialogueFontClassifier.classify(fontPath)) {
                is DialogueFontMatch.Body -> {
                    if (!GlyphTextInspector.isGlyphOnly(innerComponent)) {
                        bodyFragments.getOrPut(match.slot) { mutableListOf() }.add(richText)
                    }
                }

                is DialogueFontMatch.Choice -> {
                    if (!GlyphTextInspector.isGlyphOnly(innerComponent)) {
                        choiceFragments.getOrPut(match.id) { mutableListOf() }.add(richText)
                    }
                }

                DialogueFontMatch.Speaker -> {
                    if (!GlyphTextInspector.isGlyphOnly(innerComponent)) {
                        speakerFragments.add(GlyphTextInspector.strippedReadableFragment(innerComponent))
                    }
                }

                DialogueFontMatch.Control -> {
                    // Controls skip the glyph-only check and keep only non-empty values.
                    val value = GlyphTextInspector.normalizedReadableText(innerComponent)
                    if (value.isNotEmpty()) controls.add(value)
                }

                is DialogueFontMatch.Other -> Unit
            }
        }

        fun toResult(): DialogueExtractionResult {
            val bodySegments = bodyFragments
                .entries
                .sortedBy { numericSuffix(it.key) }
                .map { (slot, fragments) -> BodySegment(slot, fragments.joinToString("")) }

            val choices = choiceFragments
                .entries
                .sortedBy { numericSuffix(it.key) }
                .map { (id, fragments) -> ChoiceSegment(id, fragments.joinToString("")) }

            val speaker = GlyphTextInspector.collapseWhitespace(speakerFragments.joinToString(""))
                .takeIf(String::isNotBlank)

            val hasBody = bodySegments.isNotEmpty()
            val hasChoices = choices.isNotEmpty()
            // Body text with no speaker counts as a system message. Choices without a body, or
            // nothing at all, fall through to UNKNOWN.
            val dialogueKind = when {
                hasBody && hasChoices -> DialogueKind.BODY_WITH_CHOICES
                hasBody && speaker == null -> DialogueKind.SYSTEM_MESSAGE
                hasBody -> DialogueKind.BODY_ONLY
                else -> DialogueKind.UNKNOWN
            }

            return DialogueExtractionResult(
                speaker = speaker,
                bodySegments = bodySegments,
                choices = choices,
                controls = controls,
                hasChoices = hasChoices,
                hasBody = hasBody,
                dialogueKind = dialogueKind,
            )
        }

        private fun numericSuffix(value: String): Int =
            value.substringAfterLast('_', value).toIntOrNull() ?: Int.MAX_VALUE
    }
}
