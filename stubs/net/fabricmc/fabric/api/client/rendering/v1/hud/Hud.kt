/*
 * Stand-in for Fabric API's HUD element registry (not served by Maven Central). The host draws the
 * vanilla elements itself, then calls render, which draws the attached elements in order.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud

import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_9779

fun interface HudElement {
    fun render(context: class_332, tickCounter: class_9779)
}

object VanillaHudElements {
    /** The action-bar overlay message. */
    val OVERLAY_MESSAGE: class_2960 = class_2960.method_60654("overlay_message")
}

object HudElementRegistry {
    private val elements = LinkedHashMap<class_2960, HudElement>()

    /**
     * afterThis is ignored in this stub; Fabric API draws the element right after that vanilla
     * element.
     */
    fun attachElementAfter(afterThis: class_2960, identifier: class_2960, element: HudElement) {
        elements[identifier] = element
    }

    /** The host's HUD pass over the attached elements. */
    fun render(context: class_332, tickCounter: class_9779) {
        elements.values.forEach { it.render(context, tickCounter) }
    }
}
