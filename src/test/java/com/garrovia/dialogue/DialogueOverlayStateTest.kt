/*
 * Drives DialogueOverlayState directly with one overlay built from font-tagged MiniMessage and its
 * signature. One test follows that signature through begin and markRunning, where the message is
 * recoloured and one running line is drawn, to complete, where the translated lines are drawn at
 * fixed heights. The other checks that a result for a superseded signature is dropped and that
 * Config.enabled false passes the message through and draws nothing. reset clears the shared state
 * and Config after every test.
 */
package com.garrovia.dialogue

import com.garrovia.Config
import com.garrovia.MiniMessage
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.minecraft.class_2561
import net.minecraft.class_332
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DialogueOverlayStateTest {
    private val audiences = MinecraftClientAudiences.of()
    private val overlay = audiences.asNative(
        MiniMessage.miniMessage.deserialize(
            "<font:hud/dialogue/text/nameplate>Merchant</font>" +
                "<font:hud/dialogue/text/wynncraft/body_0><white>\uE000</white>Welcome back.</font>" +
                "<font:hud/dialogue/text/wynncraft/choice_0>Buy</font>",
        ),
    )
    /**
     * The overlay is known dialogue, so its signature must exist.
     */
    private val signature = DialogueOverlayState.signatureOf(audiences.asAdventure(overlay))!!

    @AfterTest
    fun reset() {
        DialogueOverlayState.clear()
        Config.enabled = true
    }

    /**
     * Flattens a text and its siblings depth-first, so each run's colour can be read.
     */
    private fun runs(text: class_2561): List<class_2561> = listOf(text) + text.siblings.flatMap(::runs)

    /**
     * A fresh graphics object per call, so only this render's lines are returned.
     */
    private fun drawn(): List<class_332.Drawn> = class_332().also { DialogueOverlayState.renderOverlayText(it, overlay) }.drawn

    @Test
    fun masksWhileRunningThenDrawsTranslation() {
        DialogueOverlayState.begin(signature)
        DialogueOverlayState.markRunning(signature)

        val colours = runs(DialogueOverlayState.renderOverlayMessage(overlay)!!).associate { it.content to it.style.color }
        assertEquals(0x492D28, colours["Welcome back."])
        assertEquals(0x492D28, colours["Buy"])
        assertEquals(0xFFFFFF, colours["\uE000"])
        assertTrue(drawn().single().text.getString().startsWith("\uE000翻訳中."))

        DialogueOverlayState.complete(signature, DialogueOverlayTranslation("ようこそ。", mapOf("choice_0" to "買う"), "Merchant"))
        val lines = drawn()
        assertEquals(listOf("\uE000ようこそ。", "", "- Merchant", "買う"), lines.map { it.text.getString() })
        // The first and last lines' heights are pinned; the last sits 78 above the first.
        assertEquals(270 - 68 - 22, lines.first().y)
        assertEquals(270 - 68 - 100, lines.last().y)
    }

    @Test
    fun staleResultIsDroppedAndDisabledPassesUnchanged() {
        DialogueOverlayState.begin("older")
        DialogueOverlayState.begin(signature)
        // "older" was replaced by signature, so its result is ignored.
        DialogueOverlayState.complete("older", DialogueOverlayTranslation("古い", emptyMap(), null))
        // Begun but not running: the same object comes back and nothing is drawn.
        assertSame(overlay, DialogueOverlayState.renderOverlayMessage(overlay))
        assertEquals(emptyList(), drawn())

        DialogueOverlayState.markRunning(signature)
        // Disabled while running: still unchanged and nothing drawn.
        Config.enabled = false
        assertSame(overlay, DialogueOverlayState.renderOverlayMessage(overlay))
        assertEquals(emptyList(), drawn())
    }
}
