/*
 * Runs HttpExperimentsAiClient against a MockWebServer whose URL and a key are set as system
 * properties before each test and cleared after. The tests check the path, method, headers and
 * JSON of the four calls, how event-stream events choose the result, null for an error status, a
 * bad JSON shape or a closed server, and how isEnabled depends on language and key.
 */
package com.garrovia.ai

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HttpExperimentsAiClientTest {
    private val server = MockWebServer()
    /**
     * Built before start sets the properties, so the tests rely on the client reading them when a
     * call is made.
     */
    private val client = HttpExperimentsAiClient()

    @BeforeTest
    fun start() {
        server.start()
        System.setProperty("garrovia.geminiApiKey", "test-key")
        System.setProperty("garrovia.apiBaseUrl", server.url("/").toString())
    }

    @AfterTest
    fun stop() {
        server.close()
        System.clearProperty("garrovia.geminiApiKey")
        System.clearProperty("garrovia.apiBaseUrl")
    }

    /**
     * Replies are served in the order they are queued.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse(code = code, body = body))

    private fun general(events: String): String? {
        reply(events)
        return client.translateGeneral(GeneralTranslationRequest("ja_jp", "x"))
    }

    @Test
    fun eachCallPostsItsPayloadToItsPathAndReturnsTheTranslation() {
        // Four replies in call order; the choices reply has an extra model field that decoding
        // must ignore.
        reply("event: streamEnd\ndata: 本文\n\n")
        reply("""{"choices": {"choice_0": "はい"}, "model": "x"}""")
        reply("event: aiChunk\ndata: 一般\n\n")
        reply("event: aiChunk\ndata: 能力\n\n")

        assertEquals("本文", client.translateDialogueBody(DialogueBodyRequest("ja_jp", body = "<gray>Hi</gray>")))
        assertEquals(mapOf("choice_0" to "はい"), client.translateDialogueChoices(DialogueChoicesRequest("ja_jp", mapOf("choice_0" to "Yes")))?.choices)
        assertEquals("一般", client.translateGeneral(GeneralTranslationRequest("ja_jp", "General")))
        assertEquals("能力", client.translateAbility(AbilityTranslationRequest("ja_jp", "Ability")))

        // The body payload has no speaker key, since a null default is not encoded.
        val expected = listOf(
            "/dialogue/body" to """{"target":"ja_jp","body":"<gray>Hi</gray>"}""",
            "/dialogue/choices" to """{"target":"ja_jp","choices":{"choice_0":"Yes"}}""",
            "/generals" to """{"target":"ja_jp","text":"General"}""",
            "/ability" to """{"target":"ja_jp","text":"Ability"}""",
        )
        for ((path, payload) in expected) {
            val request = server.takeRequest()
            assertEquals("POST", request.method)
            assertEquals("/api/v1/experiments/ai/translation$path", request.url.encodedPath)
            assertEquals(payload, request.body?.utf8())
            // The key header is only checked to be non-blank.
            assertFalse(request.headers["X-Gemini-API-Key"].isNullOrBlank())
            assertEquals("Mod", request.headers["X-Garrovia-Requester"])
        }
    }

    @Test
    fun eventStreamPrefersStreamEndThenStateThenChunks() {
        // Traced: the first event's two data lines join with "\n" to "a\nb", the blank second
        // event is dropped, and chunks join with a space, giving "a\nb c".
        val chunks = "event: aiChunk\ndata: a\ndata: b\n\nevent: aiChunk\ndata:  \n\nevent: aiChunk\ndata: c\n\n"
        assertEquals("a\nb c", general(chunks))
        // A current_state event wins over all chunks.
        assertEquals("state", general(chunks + "event: current_state\ndata: state\n\n"))
        // streamEnd wins over both, even without a closing blank line.
        assertEquals("end", general(chunks + "event: current_state\ndata: state\n\nevent: streamEnd\ndata: end"))
        // An unknown event and an empty streamEnd leave no text, so the result is null.
        assertNull(general("event: other\ndata: x\n\nevent: streamEnd\ndata: \n\n"))
    }

    @Test
    fun failuresGiveNull() {
        // A 500 status gives null even with a usable body.
        reply("event: streamEnd\ndata: x\n\n", code = 500)
        assertNull(client.translateDialogueBody(DialogueBodyRequest("ja_jp", body = "Hi")))

        // Choices as an array fails decoding and gives null.
        reply("""{"choices": ["x"]}""")
        assertNull(client.translateDialogueChoices(DialogueChoicesRequest("ja_jp", mapOf("choice_0" to "Yes"))))

        // With the server closed, the call returns null instead of throwing.
        server.close()
        assertNull(client.translateAbility(AbilityTranslationRequest("ja_jp", "Ability")))
    }

    @Test
    fun enabledOnlyForJapaneseWithKey() {
        // The language is matched regardless of case.
        assertTrue(client.isEnabled("JA_JP"))
        assertFalse(client.isEnabled("en_us"))

        System.clearProperty("garrovia.geminiApiKey")
        // Without the property the result follows the environment variable, so this holds with or
        // without it set.
        assertEquals(!System.getenv("GARROVIA_GEMINI_API_KEY").isNullOrBlank(), client.isEnabled("ja_jp"))
    }
}
