/*
 * Tracks a single active dialogue shown in the overlay and decides how that overlay is displayed
 * while its translation is pending or finished. A caller gets a signature from signatureOf, makes
 * it active with begin, then calls markRunning and complete as translation starts and ends. Each
 * of these ignores a signature that is no longer active, so a late result for an earlier dialogue
 * is dropped. observeChoices feeds plain choice text into a per-dialogue accumulator, which the
 * two resolved-choice methods read back. Every public method synchronizes on the object, so all
 * state is read and written under one lock.
 */
package com.garrovia.dialogue

import com.garrovia.Config
import com.garrovia.MiniMessage
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.kyori.adventure.text.Component
import net.minecraft.class_2561
import net.minecraft.class_332

object DialogueOverlayState {
    /**
     * Key of the tracked dialogue; after clear it is null, no signature matches, and both render
     * methods leave overlays untouched.
     */
    private var activeDialogueSignature: String? = null
    private var translatedDialogueOverlay: DialogueOverlayTranslation? = null
    private var isDialogueTranslationRunning: Boolean = false

    /**
     * Replaced with a fresh instance by begin, so choice text seen for an earlier dialogue does
     * not carry over.
     */
    private var scrollingChoiceTextAccumulator: ScrollingChoiceTextAccumulator? = null

    @Synchronized
    fun clear() {
        activeDialogueSignature = null
        translatedDialogueOverlay = null
        isDialogueTranslationRunning = false
        scrollingChoiceTextAccumulator = null
    }

    @Synchronized
    fun signatureOf(component: Component): String? {
        val extraction = WynnDialogueExtractor.extract(component)
        // An overlay with neither body nor choices is not treated as dialogue, and the null makes
        // the render methods pass it through.
        if (!extraction.hasBody && !extraction.hasChoices) {
            return null
        }
        return buildDialogueSignature(extraction)
    }

    @Synchronized
    fun begin(signature: String) {
        activeDialogueSignature = signature
        translatedDialogueOverlay = null
        isDialogueTranslationRunning = false
        scrollingChoiceTextAccumulator = ScrollingChoiceTextAccumulator()
    }

    @Synchronized
    fun isActiveSignature(signature: String): Boolean {
        return activeDialogueSignature == signature
    }

    @Synchronized
    fun markRunning(signature: String) {
        if (activeDialogueSignature == signature) {
            isDialogueTranslationRunning = true
        }
    }

    @Synchronized
    fun complete(signature: String, translated: DialogueOverlayTranslation?) {
        if (activeDialogueSignature != signature) {
            return
        }
        translatedDialogueOverlay = translated
        isDialogueTranslationRunning = false
    }

    @Synchronized
    fun observeChoices(signature: String, extraction: DialogueExtractionResult) {
        // Stale signatures and empty choice lists are ignored, so the accumulator only receives
        // non-empty choice maps for the active dialogue.
        if (activeDialogueSignature != signature || extraction.choices.isEmpty()) {
            return
        }
        // Keyed by choice id; if two choices share an id, associate keeps the later one.
        val choiceSources = extraction.choices.associate { choice ->
            choice.id to richTextToReadablePlain(choice.richText)
        }
        scrollingChoiceTextAccumulator?.observe(choiceSources)
    }

    @Synchronized
    fun resolvedChoiceSources(signature: String): Map<String, String> {
        if (activeDialogueSignature != signature) {
            return emptyMap()
        }
        return scrollingChoiceTextAccumulator?.sources() ?: emptyMap()
    }

    @Synchronized
    fun areResolvedChoiceSourcesReady(signature: String): Boolean {
        // `!= false` is true when the accumulator is null or ready, so only an active dialogue
        // whose accumulator reports not ready yields false; a stale signature counts as ready.
        if (activeDialogueSignature != signature || scrollingChoiceTextAccumulator?.isReady() != false) {
            return true
        }
        return false
    }

    @Synchronized
    fun renderOverlayMessage(rawOverlay: class_2561?): class_2561? {
        if (!Config.enabled || rawOverlay == null) return rawOverlay

        val adventureOverlay = MinecraftClientAudiences.of().asAdventure(rawOverlay)
        val signature = signatureOf(adventureOverlay) ?: return rawOverlay
        if (signature != activeDialogueSignature) {
            return rawOverlay
        }

        // Once translation is running or done, the dialogue text is stripped so renderOverlayText
        // can draw in its place; complete with a null translation restores the raw overlay.
        if (translatedDialogueOverlay != null || isDialogueTranslationRunning) {
            return DialogueOverlayRenderer.stripDialogueText(rawOverlay)
        }

        return rawOverlay
    }

    @Synchronized
    fun renderOverlayText(guiGraphics: class_332, rawOverlay: class_2561?) {
        if (!Config.enabled || rawOverlay == null) return

        val adventureOverlay = MinecraftClientAudiences.of().asAdventure(rawOverlay)
        val signature = signatureOf(adventureOverlay) ?: return
        if (signature != activeDialogueSignature) {
            return
        }

        val translation = translatedDialogueOverlay
        // A finished translation wins over the loading text; with neither, nothing is drawn,
        // matching the raw overlay from renderOverlayMessage.
        if (translation != null) {
            DialogueOverlayRenderer.drawOverlayText(guiGraphics, rawOverlay, translation)
        } else if (isDialogueTranslationRunning) {
            DialogueOverlayRenderer.drawLoadingText(guiGraphics, rawOverlay)
        }
    }

    /**
     * Fields are joined with U+001F inside a field and U+001E between fields; speaker "A", body
     * slot "s" with text "hi", choice ids "1" and "2", no controls and kind K give A␞s=hi␞1␟2␞␞K.
     * Only choice ids go in, so a change in choice text alone keeps the signature.
     */
    private fun buildDialogueSignature(extraction: DialogueExtractionResult): String {
        val body = extraction.bodySegments.joinToString(separator = "\u001f") { it.slot + "=" + it.richText }
        val choices = extraction.choices.joinToString(separator = "\u001f") { it.id }
        val controls = extraction.controls.joinToString(separator = "\u001f")
        val speaker = extraction.speaker ?: ""
        return listOf(speaker, body, choices, controls, extraction.dialogueKind.name).joinToString("\u001e")
    }

    private fun richTextToReadablePlain(richText: String): String {
        return try {
            // If parsing or inspection throws, the raw rich-text string is kept as the choice
            // source.
            GlyphTextInspector.normalizedReadableText(MiniMessage.deserialize(richText))
        } catch (_: Throwable) {
            richText
        }
    }
}
