package com.garrovia.dialogue

/**
 * Body segments and choices come in slot order; their rich text is MiniMessage without fonts.
 */
data class DialogueExtractionResult(
    val speaker: String?,
    val bodySegments: List<BodySegment>,
    val choices: List<ChoiceSegment>,
    val controls: List<String>,
    val hasChoices: Boolean,
    val hasBody: Boolean,
    val dialogueKind: DialogueKind,
)

/**
 * slot is the font-path name such as body_0; segments sort by its number, so body_2 comes before
 * body_10.
 */
data class BodySegment(val slot: String, val richText: String)

data class ChoiceSegment(val id: String, val richText: String)

/**
 * Per the extractor tests: body with choices gives BODY_WITH_CHOICES even without a speaker; body
 * without speaker gives SYSTEM_MESSAGE; body with speaker and no choices gives BODY_ONLY.
 */
enum class DialogueKind { BODY_WITH_CHOICES, SYSTEM_MESSAGE, BODY_ONLY, UNKNOWN }

/**
 * The role of a text run, told by its font path.
 */
sealed class DialogueFontMatch {
    data class Body(val slot: String) : DialogueFontMatch()
    data class Choice(val id: String) : DialogueFontMatch()
    data object Speaker : DialogueFontMatch()
    data object Control : DialogueFontMatch()
    /**
     * Any font path that is not body, choice, speaker or control; the path is kept as seen.
     */
    data class Other(val path: String) : DialogueFontMatch()
}

/**
 * A finished translation: the body as MiniMessage, choices by id, and the speaker shown under the
 * body.
 */
data class DialogueOverlayTranslation(
    val body: String,
    val choicesById: Map<String, String>,
    val attribution: String?,
)
