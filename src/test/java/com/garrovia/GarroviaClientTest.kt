/*
 * Runs the client end to end: GarroviaClient is initialised, then each tick sends the same overlay
 * through the MODIFY_GAME invoker and renders the attached HUD elements, with a MockWebServer
 * answering the two AI calls through system properties. It checks the drawn lines and the exact
 * JSON of both requests, then that with en_us the overlay comes back as the same object, nothing
 * is drawn and no third request is made.
 */
package com.garrovia

import com.garrovia.dialogue.DialogueOverlayState
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class GarroviaClientTest {
    /**
     * Speaker, one body slot and two choices, each told apart only by its font path.
     */
    private val overlay = MinecraftClientAudiences.of().asNative(
        MiniMessage.miniMessage.deserialize(
            "<font:hud/dialogue/text/nameplate>Merchant</font>" +
                "<font:hud/dialogue/text/wynncraft/body_0>Welcome back.</font>" +
                "<font:hud/dialogue/text/wynncraft/choice_0>Trade</font>" +
                "<font:hud/dialogue/text/wynncraft/choice_1>Leave</font>",
        ),
    )

    /** One client tick: the overlay message arrives, then the HUD is drawn. */
    private fun tick(): Pair<class_2561, List<String>> {
        // overlay true sends the message down the translator path.
        val shown = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(overlay, true)
        val graphics = class_332()
        HudElementRegistry.render(graphics, class_9779())
        return shown to graphics.drawn.map { it.text.getString() }
    }

    @Test
    fun overlayDialogueIsTranslatedAndDrawnOnTheHud() {
        val server = MockWebServer()
        server.start()
        System.setProperty("garrovia.geminiApiKey", "test-key")
        System.setProperty("garrovia.apiBaseUrl", server.url("/").toString())
        // Replies are served in queue order, matching the worker's body call before its choices
        // call; the body reply is an event stream, the choices reply plain JSON.
        server.enqueue(MockResponse(body = "event: streamEnd\ndata: おかえり。\n\n"))
        server.enqueue(MockResponse(body = """{"choices": {"choice_0": "取引する", "choice_1": "去る"}}"""))
        val options = class_310.method_1551().field_1690
        try {
            GarroviaClient().onInitializeClient()
            // Set after initialisation, since the language is read on every overlay.
            options.field_1883 = "ja_jp"
            var drawn = tick().second
            // The translation finishes on another thread, so this polls up to 100 times, 50 ms
            // apart (about 5 s), until the speaker line shows; once found, the remaining
            // iterations do nothing.
            repeat(100) {
                if ("- Merchant" !in drawn) {
                    Thread.sleep(50)
                    drawn = tick().second
                }
            }

            // Translated body, a blank line, the speaker attribution, then each choice in id
            // order.
            assertEquals(listOf("おかえり。", "", "- Merchant", "取引する", "去る"), drawn)
            // The body request carries the speaker from the nameplate run.
            assertEquals("""{"target":"ja_jp","speaker":"Merchant","body":"Welcome back."}""", server.takeRequest().body?.utf8())
            assertEquals("""{"target":"ja_jp","choices":{"choice_0":"Trade","choice_1":"Leave"}}""", server.takeRequest().body?.utf8())

            // Cleared so the English tick starts with no active or finished signature.
            DialogueOverlayState.clear()
            options.field_1883 = "en_us"
            val (shown, drawnInEnglish) = tick()
            assertSame(overlay, shown)
            assertEquals(emptyList(), drawnInEnglish)
            assertEquals(2, server.requestCount)
        } finally {
            // Restored in finally so a failed assertion doesn't leave Japanese, state or
            // properties for later tests.
            options.field_1883 = "en_us"
            DialogueOverlayState.clear()
            System.clearProperty("garrovia.geminiApiKey")
            System.clearProperty("garrovia.apiBaseUrl")
            server.close()
        }
    }
}
