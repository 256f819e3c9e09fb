/*
 * Declares a client that reports whether a target is enabled and turns four request kinds into
 * nullable translated results.
 */
package com.garrovia.ai

interface ExperimentsAiClient {
    fun isEnabled(target: String): Boolean
    fun translateDialogueBody(request: DialogueBodyRequest): String?
    fun translateDialogueChoices(request: DialogueChoicesRequest): DialogueChoicesResponse?
    fun translateGeneral(request: GeneralTranslationRequest): String?
    fun translateAbility(request: AbilityTranslationRequest): String?
}
