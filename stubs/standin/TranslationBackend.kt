/*
 * Stand-in for the AI translation backend that HttpExperimentsAiClient calls (not reachable here,
 * and its AI model is not rebuilt): a small server on 127.0.0.1 serving the four translation paths.
 * Its "translation" of a text is the text marked with the target language, such as "[ja_jp] Hello",
 * MiniMessage tags kept.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress

object TranslationBackend {
    private const val PATH = "/api/v1/experiments/ai/translation"

    /** Starts the server on a loopback [port] (0 takes a free one). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        for ((path, field) in listOf("$PATH/dialogue/body" to "body", "$PATH/generals" to "text", "$PATH/ability" to "text")) {
            server.createContext(path) { exchange ->
                handle(exchange, "text/event-stream") { request -> eventStream(translate(request, request.text(field))) }
            }
        }
        server.createContext("$PATH/dialogue/choices") { exchange ->
            handle(exchange, "application/json") { request ->
                val choices = request.getValue("choices").jsonObject
                buildJsonObject {
                    put("choices", buildJsonObject { choices.forEach { (id, text) -> put(id, translate(request, text.jsonPrimitive.content)) } })
                }.toString()
            }
        }
        server.start()
        return server
    }

    private fun JsonObject.text(field: String): String = getValue(field).jsonPrimitive.content

    private fun translate(request: JsonObject, text: String): String = "[${request.text("target")}] $text"

    /** The result in a few aiChunk pieces, then streamEnd with the whole result. */
    private fun eventStream(result: String): String {
        fun event(name: String, data: String) = "event: $name\n" + data.lines().joinToString("") { "data: $it\n" } + "\n"
        return result.chunked((result.length + 2) / 3).joinToString("") { event("aiChunk", it) } + event("streamEnd", result)
    }

    private fun handle(exchange: HttpExchange, contentType: String, respond: (JsonObject) -> String) {
        try {
            if (exchange.requestHeaders.getFirst("X-Gemini-API-Key").isNullOrBlank()) {
                exchange.sendResponseHeaders(401, -1)
                return
            }
            val body = runCatching { respond(Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject) }
                .getOrNull()?.toByteArray()
            if (body == null) {
                exchange.sendResponseHeaders(400, -1)
                return
            }
            exchange.responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }
}

/** Starts the stand-in on the port given (8080 when none) until the process is stopped. */
fun main(args: Array<String>) {
    val server = TranslationBackend.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Translation backend stand-in on http://127.0.0.1:${server.address.port}")
}
