/*
 * Tests the Azure AI Foundry adapter with no network. An in-process Ktor engine records each
 * request and builds its reply from a lambda that sees the request body. That lets one engine
 * answer both a streamed chat call and any call whose body lacks "stream":true. The adapter helper
 * stores the key in an in-memory credential store, so the test can check it arrives as the api-key
 * header. The tests cover the deployment URL, server-sent-event parsing, a stream that never ends
 * properly, and the refusal of a loopback endpoint.
 */
package app.host.conversation

import app.host.provider.AzureAiFoundryProviderAdapter
import app.host.provider.ProviderConfig
import app.host.provider.ProviderException
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.callContext
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The Azure adapter's requests and stream parsing, through an HTTP client whose engine answers in-process. */
class AzureProviderAdapterTest {
    /** Answers each request with [answer] (status, body) and keeps what was sent. */
    private class AnsweringEngine(val answer: (body: String) -> Pair<HttpStatusCode, String>) : HttpClientEngineBase("answering") {
        override val config = HttpClientEngineConfig()
        /**
         * Requests in the order they were executed; the tests read the last one for URL and
         * headers, and the size to prove a refused call sent nothing.
         */
        val sent = mutableListOf<HttpRequestData>()

        @OptIn(io.ktor.utils.io.InternalAPI::class)
        override suspend fun execute(data: HttpRequestData): HttpResponseData {
            sent += data
            // Reads the outgoing body as text, from TextContent or else from byte-array content,
            // so the answer lambda can branch on JSON such as "stream":true.
            val body = (data.body as? TextContent)?.text ?: String((data.body as OutgoingContent.ByteArrayContent).bytes())
            val (status, text) = answer(body)
            // Wraps the lambda's text in a byte channel with empty headers; callContext ties the
            // response to the running call's coroutine context.
            return HttpResponseData(status, GMTDate(), headersOf(), HttpProtocolVersion.HTTP_1_1, ByteReadChannel(text), callContext())
        }
    }

    private fun adapter(engine: AnsweringEngine, endpoint: String = "https://203.0.113.10"): AzureAiFoundryProviderAdapter {
        val store = InMemoryCredentialStore()
        val config = ProviderConfig(
            id = "az", type = ProviderType.AZURE_AI_FOUNDRY, label = "Azure", endpoint = endpoint,
            executionLocation = ExecutionLocation.CLOUD, privacyClassification = PrivacyClassification.CLOUD,
            credentialRef = store.store("az", "secret-key"), deploymentName = "gpt",
        )
        // JSON content negotiation is installed on the client so the adapter can send and read
        // typed bodies through this engine.
        return AzureAiFoundryProviderAdapter(config, store, HttpClient(engine) { install(ContentNegotiation) { json() } })
    }

    @Test
    fun `health and streamed chat are read from the deployment, and only index 0 is emitted`() = runBlocking {
        val engine = AnsweringEngine { body ->
            if (body.contains("\"stream\":true")) {
                // The stream opens with an SSE comment line and interleaves an index-1 chunk "XX".
                // The expected text is "Hel" + "lo" = "Hello", so both the comment and the other
                // choice must be skipped.
                HttpStatusCode.OK to ": keep-alive\n\n" +
                    "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hel\"}}]}\n\n" +
                    "data: {\"choices\":[{\"index\":1,\"delta\":{\"content\":\"XX\"}}]}\n\n" +
                    "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"lo\"}}]}\n\n" +
                    "data: [DONE]\n\n"
            } else {
                HttpStatusCode.OK to """{"choices":[{"index":0,"message":{"role":"assistant","content":"p"}}]}"""
            }
        }
        val azure = adapter(engine)
        assertEquals(HealthStatus.ONLINE, azure.checkHealth().status)
        assertEquals("Hello", azure.streamChat("gpt", "say hello").toList().joinToString(""))
        val url = engine.sent.last().url.toString()
        // Chat goes to /openai/deployments/{deploymentName}/chat/completions with the api-version
        // query, here for deployment "gpt".
        assertEquals("https://203.0.113.10/openai/deployments/gpt/chat/completions?api-version=2024-10-21", url)
        assertEquals("secret-key", engine.sent.last().headers["api-key"])
    }

    @Test
    fun `a stream without its end marker fails, and a loopback endpoint is refused before any call`() = runBlocking {
        val engine = AnsweringEngine { HttpStatusCode.OK to "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hel\"}}]}\n\n" }
        // The body has a data chunk but no "data: [DONE]" line; collecting the flow with toList
        // must end in ProviderException, not in a partial reply.
        assertFailsWith<ProviderException> { adapter(engine).streamChat("gpt", "x").toList() }

        val loopback = adapter(engine, "http://127.0.0.1:8080")
        val health = loopback.checkHealth()
        assertEquals(HealthStatus.UNAVAILABLE, health.status)
        assertTrue(health.message.contains("127.0.0.1"))
        // Only the failed streaming call above was recorded, so the loopback health check was
        // refused before it reached the engine.
        assertEquals(1, engine.sent.size)
    }
}
