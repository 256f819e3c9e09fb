/*
 * Stand-in for Fabric API's client message events (not served by Maven Central): only MODIFY_GAME,
 * whose listeners each get the message the one before returned.
 */
package net.fabricmc.fabric.api.client.message.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2561

object ClientReceiveMessageEvents {
    /** A game message, or with overlay true an action-bar overlay, before it is shown. */
    val MODIFY_GAME = Event<ModifyGame> { listeners ->
        ModifyGame { message, overlay -> listeners.fold(message) { current, listener -> listener.modifyReceivedGameMessage(current, overlay) } }
    }

    fun interface ModifyGame {
        fun modifyReceivedGameMessage(message: class_2561, overlay: Boolean): class_2561
    }
}
