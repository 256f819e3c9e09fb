/*
 * Sends translation requests as JSON POSTs to a backend and turns the replies into text or a
 * decoded choices object. Each translate method serializes its request, logs it, posts it and
 * returns null on an exception or a non-2xx status. Dialogue body, general and ability replies are
 * read as server-sent events, while choices replies are decoded as plain JSON. The API key is
 * re-read on every access and buildRequest throws if it is null, so callers check isEnabled before
 * translating. Each step writes one escaped line to the debug log.
 */
package com.garrovia.ai

import com.garrovia.debug.AiHttpDebugLog
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class HttpExperimentsAiClient : ExperimentsAiClient {
    /**
     * Unknown keys in a choices reply do not fail decoding, and request fields equal to their
     * defaults are left out of the payload.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    /**
     * Bytes may pause up to 60 seconds, but the whole call, including reading the full body, is
     * capped at 70 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(70, TimeUnit.SECONDS)
        .build()

    /**
     * The environment variable wins over the system property, and a blank value falls through to
     * the next one. When both are blank or absent the key is null.
     */
    private val geminiApiKey: String?
        get() = firstNonBlank(
            System.getenv("GARROVIA_GEMINI_API_KEY"),
            System.getProperty("garrovia.geminiApiKey"),
        )

    override fun isEnabled(target: String): Boolean {
        // Only the ja_jp target in any letter case, such as "JA_JP", counts, and only while a
        // non-blank key is configured.
        return target.equals("ja_jp", ignoreCase = true) && !geminiApiKey.isNullOrBlank()
    }

    override fun translateDialogueBody(request: DialogueBodyRequest): String? {
        val path = "/api/v1/experiments/ai/translation/dialogue/body"
        val payloadJson = serializePayload(request)
        logRequest("DialogueBody", path, payloadJson)
        val response = postSse(path, payloadJson)
        if (!response.isSuccessful) {
            logFailure("DialogueBody", path, response)
            return null
        }
        // A successful reply with no body becomes an empty string, which parseSse turns into null.
        val responseBody = response.body ?: ""
        logRawResponse("DialogueBody", path, response.statusCode, responseBody)
        val parsed = parseSse(responseBody)
        logParsedResponse("DialogueBody", path, parsed)
        if (parsed.isNullOrBlank()) {
            // Only this method logs a successful reply that yields no usable text.
            AiHttpDebugLog.log("[AI][HTTP][DialogueBody][ParsedEmpty] path=$path raw=${escapeForLog(responseBody)}")
        }
        return parsed
    }

    override fun translateDialogueChoices(request: DialogueChoicesRequest): DialogueChoicesResponse? {
        val path = "/api/v1/experiments/ai/translation/dialogue/choices"
        val payloadJson = serializePayload(request)
        logRequest("DialogueChoices", path, payloadJson)
        val response = postJson(path, payloadJson)
        if (!response.isSuccessful) {
            logFailure("DialogueChoices", path, response)
            return null
        }
        val responseBody = response.body ?: ""
        logRawResponse("DialogueChoices", path, response.statusCode, responseBody)
        // Malformed JSON or missing required fields are caught, logged with the raw body and
        // returned as null rather than thrown. A decoded object is re-encoded only to log it.
        return runCatching {
            json.decodeFromString<DialogueChoicesResponse>(responseBody)
        }.onSuccess { decoded ->
            logParsedResponse("DialogueChoices", path, json.encodeToString(DialogueChoicesResponse.serializer(), decoded))
        }.onFailure {
            AiHttpDebugLog.log("[AI][HTTP][DialogueChoices][DecodeFailed] path=$path error=${it::class.simpleName}: ${escapeForLog(it.message)} raw=${escapeForLog(responseBody)}")
        }.getOrNull()
    }

    override fun translateGeneral(request: GeneralTranslationRequest): String? {
        val path = "/api/v1/experiments/ai/translation/generals"
        val payloadJson = serializePayload(request)
        logRequest("General", path, payloadJson)
        val response = postSse(path, payloadJson)
        if (!response.isSuccessful) {
            logFailure("General", path, response)
            return null
        }
        val responseBody = response.body ?: ""
        logRawResponse("General", path, response.statusCode, responseBody)
        val parsed = parseSse(responseBody)
        logParsedResponse("General", path, parsed)
        return parsed
    }

    override fun translateAbility(request: AbilityTranslationRequest): String? {
        val path = "/api/v1/experiments/ai/translation/ability"
        val payloadJson = serializePayload(request)
        logRequest("Ability", path, payloadJson)
        val response = postSse(path, payloadJson)
        if (!response.isSuccessful) {
            logFailure("Ability", path, response)
            return null
        }
        val responseBody = response.body ?: ""
        logRawResponse("Ability", path, response.statusCode, responseBody)
        val parsed = parseSse(responseBody)
        logParsedResponse("Ability", path, parsed)
        return parsed
    }

    private fun postJson(path: String, payloadJson: String): HttpCallResult {
        // buildRequest runs before the try, so only failures from executing the call or reading
        // the body end up in the result.
        val request = buildRequest(path, payloadJson)
        return try {
            // The body is read into a string before use closes the response.
            client.newCall(request).execute().use { response ->
                HttpCallResult(statusCode = response.code, body = response.body?.string())
            }
        } catch (error: Exception) {
            HttpCallResult(exception = error)
        }
    }

    /**
     * Like postJson, the whole event stream is read to a string before parsing.
     */
    private fun postSse(path: String, payloadJson: String): HttpCallResult {
        val request = buildRequest(path, payloadJson)
        return try {
            client.newCall(request).execute().use { response ->
                HttpCallResult(statusCode = response.code, body = response.body?.string())
            }
        } catch (error: Exception) {
            HttpCallResult(exception = error)
        }
    }

    private fun buildRequest(path: String, payloadJson: String): Request {
        val requestBody = payloadJson.toRequestBody(JSON_MEDIA_TYPE)
        return Request.Builder()
            .url((System.getProperty("garrovia.apiBaseUrl") ?: BASE_URL).trimEnd('/') + path)
            .header("X-Gemini-API-Key", geminiApiKey!!)
            .header("X-Garrovia-Requester", "Mod")
            .post(requestBody)
            .build()
    }

    private fun serializePayload(payload: Any): String {
        // Each supported type is encoded with its own serializer, and any other type throws
        // IllegalStateException.
        return when (payload) {
            is DialogueBodyRequest -> json.encodeToString(DialogueBodyRequest.serializer(), payload)
            is DialogueChoicesRequest -> json.encodeToString(DialogueChoicesRequest.serializer(), payload)
            is GeneralTranslationRequest -> json.encodeToString(GeneralTranslationRequest.serializer(), payload)
            is AbilityTranslationRequest -> json.encodeToString(AbilityTranslationRequest.serializer(), payload)
            else -> error("Unsupported payload type: ${payload::class.qualifiedName}")
        }
    }

    private fun logRequest(kind: String, path: String, payloadJson: String) {
        AiHttpDebugLog.log("[AI][HTTP][$kind][Request] path=$path payload=${escapeForLog(payloadJson)}")
    }

    private fun logRawResponse(kind: String, path: String, statusCode: Int?, responseBody: String) {
        AiHttpDebugLog.log("[AI][HTTP][$kind][ResponseRaw] path=$path status=${statusCode ?: "null"} body=${escapeForLog(responseBody)}")
    }

    private fun logParsedResponse(kind: String, path: String, parsed: String?) {
        AiHttpDebugLog.log("[AI][HTTP][$kind][ResponseParsed] path=$path body=${escapeForLog(parsed)}")
    }

    private fun logFailure(kind: String, path: String, result: HttpCallResult) {
        val detail = when {
            result.exception != null -> "[AI][HTTP][$kind][Failure] path=$path exception=${result.exception::class.simpleName}: ${escapeForLog(result.exception.message)}"
            else -> "[AI][HTTP][$kind][Failure] path=$path status=${result.statusCode ?: "null"} body=${escapeForLog(result.body)}"
        }
        AiHttpDebugLog.log(detail)
    }

    private fun escapeForLog(text: String?): String {
        // CR and LF become the literal escapes \r and \n, so each log entry stays on one line. A
        // null text is logged as "null".
        return text
            ?.replace("\r", "\\r")
            ?.replace("\n", "\\n")
            ?: "null"
    }

    /**
     * Lines are grouped into events: an event line sets the name, data lines are joined with
     * newlines, and a blank line or the end of the body flushes the event. For example, two
     * aiChunk events carrying "Hel" and "lo" give "Hello", but a later streamEnd event carrying
     * "Hello!" is returned instead. Events with other names, and lines such as id fields, are
     * discarded.
     */
    private fun parseSse(responseBody: String): String? {
        var currentEvent: String? = null
        val currentData = StringBuilder()
        var streamEnd: String? = null
        var latestState: String? = null
        val chunks = StringBuilder()

        // Blank payloads are dropped without touching the stored results, so an empty event never
        // overwrites an earlier value; a whitespace-only chunk is kept, as it spaces the words.
        fun flush() {
            val payload = currentData.toString()
            if (payload.isEmpty() || (payload.isBlank() && currentEvent != "aiChunk")) {
                currentEvent = null
                currentData.clear()
                return
            }
            // An event with data but no event line has a null name and is dropped here.
            when (currentEvent) {
                "current_state" -> latestState = payload
                "aiChunk" -> chunks.append(payload)
                "streamEnd" -> streamEnd = payload
            }
            currentEvent = null
            currentData.clear()
        }

        responseBody.lineSequence().forEach { line ->
            when {
                line.startsWith("event:") -> {
                    // A later event line before the blank line replaces the earlier name.
                    currentEvent = line.removePrefix("event:").trim()
                }
                line.startsWith("data:") -> {
                    if (currentData.isNotEmpty()) {
                        currentData.append('\n')
                    }
                    // Only the one space after the prefix is removed, so a chunk's own leading and
                    // trailing spaces survive concatenation.
                    currentData.append(line.removePrefix("data:").removePrefix(" "))
                }
                // A whitespace-only line also ends an event.
                line.isBlank() -> flush()
            }
        }
        // Flushes the last event when the body does not end with a blank line.
        flush()

        // Prefer the final stream payload, then the latest state, then the concatenated chunks.
        return when {
            !streamEnd.isNullOrBlank() -> streamEnd
            !latestState.isNullOrBlank() -> latestState
            // Chunks made only of whitespace are still returned, since only emptiness is checked.
            chunks.isNotEmpty() -> chunks.toString()
            else -> null
        }
    }

    private fun firstNonBlank(vararg values: String?): String? {
        // Returns the first value that is neither null nor blank, or null if none is.
        return values.firstOrNull { !it.isNullOrBlank() }
    }

    /**
     * A result holds either a status and body or the exception that stopped the call.
     */
    private data class HttpCallResult(
        val statusCode: Int? = null,
        val body: String? = null,
        val exception: Exception? = null,
    ) {
        val isSuccessful: Boolean
            get() = exception == null && statusCode in 200..299
    }

    companion object {
        /**
         * Used only when the garrovia.apiBaseUrl system property is unset.
         */
        private const val BASE_URL = "https://api.translation-backend.example"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
