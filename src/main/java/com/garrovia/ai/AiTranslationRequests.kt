package com.garrovia.ai

import kotlinx.serialization.Serializable

/**
 * `target` is the game's language code (ja_jp); body and text are MiniMessage rich text.
 */
@Serializable
data class DialogueBodyRequest(val target: String, val speaker: String? = null, val body: String)

/**
 * Maps each choice id (choice_0 …) to its text.
 */
@Serializable
data class DialogueChoicesRequest(val target: String, val choices: Map<String, String>)

/**
 * Maps each choice id to its translation.
 */
@Serializable
data class DialogueChoicesResponse(val choices: Map<String, String>)

/**
 * Sent as {"target","text"}. It has the same fields as AbilityTranslationRequest, and only the
 * endpoint each is posted to tells them apart.
 */
@Serializable
data class GeneralTranslationRequest(val target: String, val text: String)

@Serializable
data class AbilityTranslationRequest(val target: String, val text: String)
