/*
 * Builds a sample dialogue component from MiniMessage markup, with a nameplate, two body lines and
 * a control line each wrapped in its own font tag, and passes it to WynnDialogueExtractor.extract.
 */
package com.garrovia.dialogue

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage

object WynnDialogueExtractionExample {
    /**
     * Non-strict mode lets parsing continue where strict mode would reject improperly closed tags.
     */
    private val miniMessage: MiniMessage = MiniMessage.builder().strict(false).build()

    fun extractSample(): DialogueExtractionResult {
        val input: Component = miniMessage.deserialize(
            """
            <font:hud/dialogue/text/nameplate>Merchant</font>
            <font:hud/dialogue/text/wynncraft/body_0>Welcome back, </font>
            <font:hud/dialogue/text/wynncraft/body_1><gray>traveler</gray>.</font>
            <font:hud/dialogue/text/control>${'\uE001'} to continue</font>
            """.trimIndent(),
        )

        return WynnDialogueExtractor.extract(input)
    }
}
