/*
 * Stand-in for adventure-platform's MinecraftClientAudiences (not served by Maven Central): converts
 * content, colour, font key and children between Adventure components and the Minecraft stand-in's
 * texts.
 */
package net.kyori.adventure.platform.modcommon

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.format.TextColor
import net.minecraft.class_11719
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960

class MinecraftClientAudiences private constructor() {
    fun asAdventure(text: class_2561): Component {
        val font = (text.style.font as? class_11719.class_11721)?.id
        val style = Style.style()
            .color(text.style.color?.let(TextColor::color))
            .font(font?.let { Key.key(it.namespace, it.path) })
            .build()
        return Component.text(text.content, style).children(text.siblings.map(::asAdventure))
    }

    fun asNative(component: Component): class_2561 {
        val font = component.font()?.let { class_11719.class_11721(class_2960(it.namespace(), it.value())) }
        // Non-text components become empty literals and only colour and font carry over, unlike
        // adventure-platform, whose conversion keeps translatable components and the full style.
        val text = class_2561.method_43470((component as? TextComponent)?.content() ?: "")
            .method_10862(class_2583(component.color()?.value(), font))
        component.children().forEach { text.method_10852(asNative(it)) }
        return text
    }

    companion object {
        private val instance = MinecraftClientAudiences()

        fun of(): MinecraftClientAudiences = instance
    }
}
