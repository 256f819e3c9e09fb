/*
 * Translates dialogue overlays, one request per dialogue. Each overlay message is stored for the
 * HUD and, when translation is on for the current game language, reduced to a signature and an
 * extraction that DialogueOverlayState tracks across frames. A request starts only after the state
 * reports the choice sources ready, and not again while requestedSignature still equals that
 * signature. The AI calls run on threadExecutors and report back through
 * DialogueOverlayState.complete, while onOverlayMessage goes on returning whatever
 * DialogueOverlayState.renderOverlayMessage gives for the current message.
 */
package com.garrovia.dialogue

import com.garrovia.Config
import com.garrovia.ai.DialogueBodyRequest
import com.garrovia.ai.DialogueChoicesRequest
import com.garrovia.ai.ExperimentsAiClient
import com.garrovia.threadExecutors
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.minecraft.class_2561
import net.minecraft.class_310

/**
 * Starts one translation a dialogue signature, once its scrolling choices have been read whole,
 * and hands each overlay back as DialogueOverlayState renders it.
 */
class DialogueOverlayTranslator(private val aiClient: ExperimentsAiClient) {
    /**
     * The overlay on screen, which the HUD draws the translation over.
     */
    @Volatile
    var overlay: class_2561? = null
        private set
    /**
     * The signature last sent for translation, read and written only in request, so consecutive
     * overlays of one dialogue are sent once; a different signature replaces it, so going back to
     * an earlier one would send again.
     */
    private var requestedSignature: String? = null

    fun onOverlayMessage(message: class_2561): class_2561 {
        // Stored before any check, so the HUD draws over the newest overlay even when translation
        // is off.
        overlay = message
        // The game options' language code, for example "ja_jp", read on each message so a language
        // switch takes effect on the next overlay.
        val language = class_310.method_1551().field_1690.field_1883
        if (Config.enabled && aiClient.isEnabled(language)) {
            val component = MinecraftClientAudiences.of().asAdventure(message)
            val signature = DialogueOverlayState.signatureOf(component)
            // A null signature means the overlay was not recognised as dialogue: nothing is
            // requested, but the message is still passed through the renderer below.
            if (signature != null) {
                request(signature, WynnDialogueExtractor.extract(component), language)
            }
        }
        // A null from the renderer means the message is shown as it arrived.
        return DialogueOverlayState.renderOverlayMessage(message) ?: message
    }

    private fun request(signature: String, extraction: DialogueExtractionResult, language: String) {
        // begin runs only for a signature that isn't already active, so the many overlays of one
        // dialogue don't begin it again and keep the choices already observed.
        if (!DialogueOverlayState.isActiveSignature(signature)) {
            DialogueOverlayState.begin(signature)
        }
        // Every frame's choices are fed in before the readiness check, since scrolling choices
        // show only part of their text per frame.
        DialogueOverlayState.observeChoices(signature, extraction)
        // Returning here leaves the request to a later frame once the choices are ready.
        if (requestedSignature == signature || !DialogueOverlayState.areResolvedChoiceSourcesReady(signature)) {
            return
        }
        requestedSignature = signature
        // Marked running before the worker starts, so the renderer can show the running state from
        // this frame on.
        DialogueOverlayState.markRunning(signature)
        val choiceSources = DialogueOverlayState.resolvedChoiceSources(signature)
        threadExecutors.execute {
            // Body segments are joined with single spaces into one request; with no segments no
            // call is made and body stays null.
            val body = extraction.bodySegments.takeIf { it.isNotEmpty() }?.let { segments ->
                aiClient.translateDialogueBody(DialogueBodyRequest(language, extraction.speaker, segments.joinToString(" ") { it.richText }))
            }
            val choices = choiceSources.takeIf { it.isNotEmpty() }?.let {
                aiClient.translateDialogueChoices(DialogueChoicesRequest(language, it))?.choices
            }
            // Only when both calls give null is the result null; otherwise a missing part becomes
            // "" or an empty map, so a failed body call with working choices still gives choices.
            val translation = if (body == null && choices == null) {
                null
            } else {
                DialogueOverlayTranslation(body ?: "", choices ?: emptyMap(), extraction.speaker)
            }
            DialogueOverlayState.complete(signature, translation)
        }
    }
}
