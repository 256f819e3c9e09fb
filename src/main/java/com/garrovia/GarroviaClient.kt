package com.garrovia

import com.garrovia.ai.HttpExperimentsAiClient
import com.garrovia.dialogue.DialogueOverlayState
import com.garrovia.dialogue.DialogueOverlayTranslator
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.class_2960

/**
 * Client entrypoint named in fabric.mod.json: action-bar overlays go through the dialogue
 * translator, and the translation is drawn right after the vanilla overlay message.
 */
class GarroviaClient : ClientModInitializer {
    override fun onInitializeClient() {
        // One translator serves both hooks, so the HUD draws against the overlay that the message
        // hook saw last.
        val translator = DialogueOverlayTranslator(HttpExperimentsAiClient())
        // Only action-bar overlays reach the translator; chat and other game messages come back as
        // they were received.
        ClientReceiveMessageEvents.MODIFY_GAME.register { message, overlay ->
            if (overlay) translator.onOverlayMessage(message) else message
        }
        // Attached after the vanilla overlay message, so the translation is drawn after it in the
        // HUD pass.
        HudElementRegistry.attachElementAfter(
            VanillaHudElements.OVERLAY_MESSAGE,
            class_2960.method_60654("garrovia:dialogue_overlay"),
        ) { context, _ ->
            DialogueOverlayState.renderOverlayText(context, translator.overlay)
        }
    }
}
