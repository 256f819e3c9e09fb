/*
 * Checks WynnDialogueExtractor on MiniMessage whose font paths name each run's role: the nameplate
 * speaker, numbered body slots and choices, and how their presence sets the dialogue kind.
 */
package com.garrovia.dialogue

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WynnDialogueExtractorTest {
    private fun font(path: String, text: String) = "<font:$path>$text</font>"

    @Test
    fun extractSampleFindsSpeakerBodyAndControl() {
        // The bundled sample has a speaker, two body slots and one control run but no choices.
        val result = WynnDialogueExtractionExample.extractSample()

        assertEquals("Merchant", result.speaker)
        assertEquals(listOf("body_0", "body_1"), result.bodySegments.map { it.slot })
        assertEquals("<gray>traveler</gray>.", result.bodySegments[1].richText)
        assertEquals(1, result.controls.size)
        assertEquals(DialogueKind.BODY_ONLY, result.dialogueKind)
    }

    @Test
    fun slotsSortByNumberDropNamespaceAndSkipGlyphOnlyRuns() {
        val result = WynnDialogueExtractor.extractMiniMessage(
            font("minecraft:hud/dialogue/text/wynncraft/body_10", "ten") +
                font("hud/dialogue/text/wynncraft/body_2", "two") +
                font("hud/dialogue/text/wynncraft/body_3", "\uE000 ") +
                font("hud/dialogue/text/wynncraft/choice_0", "Yes"),
        )

        // Slots sort by number, so body_2 comes before body_10.
        assertEquals(listOf("body_2", "body_10"), result.bodySegments.map { it.slot })
        assertEquals(listOf(ChoiceSegment("choice_0", "Yes")), result.choices)
        assertNull(result.speaker)
        // Choices give BODY_WITH_CHOICES even without a speaker.
        assertEquals(DialogueKind.BODY_WITH_CHOICES, result.dialogueKind)
    }

    @Test
    fun bodyWithoutSpeakerIsSystemMessage() {
        // A body with neither speaker nor choices counts as a system message.
        val result = WynnDialogueExtractor.extractMiniMessage(font("hud/dialogue/text/wynncraft/body_0", "Saved."))

        assertEquals(DialogueKind.SYSTEM_MESSAGE, result.dialogueKind)
    }
}
