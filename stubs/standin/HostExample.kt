/*
 * Stand-in for the Minecraft client's part in a run (the game is not rebuilt here): it starts the
 * translation backend stand-in, loads the mod through the client entrypoint that fabric.mod.json
 * names, sends action-bar frames as overlay messages one each 50 ms tick for about three seconds,
 * renders the HUD each tick, and prints what the first and the last tick showed.
 *
 * Arguments: a file of frames written in MiniMessage, apart by a line "---"; the game language
 * (ja_jp when absent).
 */
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.kyori.adventure.platform.modcommon.MinecraftClientAudiences
import net.kyori.adventure.text.minimessage.MiniMessage
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779
import java.io.File
import kotlin.system.exitProcess

/** The colour DialogueOverlayRenderer masks dialogue text with. */
private const val MASK_COLOR = 0x492D28
private const val TICKS = 60

fun main(args: Array<String>) {
    val backend = TranslationBackend.start()
    System.setProperty("garrovia.apiBaseUrl", "http://127.0.0.1:${backend.address.port}")
    class_310.method_1551().field_1690.field_1883 = args.getOrElse(1) { "ja_jp" }

    val mod = Json.parseToJsonElement(TranslationBackend::class.java.getResource("/fabric.mod.json")!!.readText())
    val entrypoint = mod.jsonObject.getValue("entrypoints").jsonObject.getValue("client").jsonArray.first().jsonPrimitive.content
    (Class.forName(entrypoint).getDeclaredConstructor().newInstance() as ClientModInitializer).onInitializeClient()

    val frames = File(args[0]).readText().split(Regex("(?m)^---$")).map {
        MinecraftClientAudiences.of().asNative(MiniMessage.miniMessage().deserialize(it.trim()))
    }
    for (tick in 0 until TICKS) {
        val shown = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(frames[tick % frames.size], true)
        val graphics = class_332()
        HudElementRegistry.render(graphics, class_9779())
        if (tick == 0 || tick == TICKS - 1) {
            println("tick $tick overlay: ${describe(shown)}")
            graphics.drawn.forEach { println("  drawn at (${it.x}, ${it.y}): ${it.text.getString()}") }
        }
        Thread.sleep(50)
    }
    backend.stop(0)
    exitProcess(0)
}

/** The plain text, with each masked run shown as [masked: …]. */
private fun describe(text: class_2561): String {
    val own = if (text.style.color == MASK_COLOR && text.content.isNotBlank()) "[masked: ${text.content}]" else text.content
    return own + text.siblings.joinToString("") { describe(it) }
}
