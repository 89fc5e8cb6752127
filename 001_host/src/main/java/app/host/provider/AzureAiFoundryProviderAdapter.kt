/*
 * Adapts an Azure AI Foundry chat-completions deployment to the ModelProviderAdapter contract. It
 * builds the deployment URL from config, reads the API key from the credential store and sends
 * JSON chat requests with an api-key header. checkHealth sends a one-token, non-streaming ping and
 * expects an assistant reply. streamChat posts a streaming request and passes the response byte
 * channel to openAiResponseStream. Both refuse endpoints that SsrfGuard rejects, with private
 * hosts disallowed, and the configured deployment name serves as the only model id.
 */
package app.host.provider

import app.host.model.ssrf.SsrfGuard
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException

class AzureAiFoundryProviderAdapter(
    private val config: ProviderConfig,
    private val credentials: SecureCredentialStore,
    private val http: HttpClient,
) : ModelProviderAdapter {
    override val providerId: String = config.id
    override val type: ProviderType = ProviderType.AZURE_AI_FOUNDRY
    override val executionLocation: ExecutionLocation = ExecutionLocation.CLOUD
    override val privacyClassification: PrivacyClassification = config.privacyClassification
    /**
     * ignoreUnknownKeys lets the health check decode only choices[].message from a completion that
     * carries many other fields; without it, decoding would throw SerializationException and the
     * deployment would be reported as returning an invalid completion.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class ChatMessage(
        val role: String,
        val content: String,
    )

    @Serializable
    private data class ChatRequest(
        val messages: List<ChatMessage>,
        val stream: Boolean = true,
        @SerialName("max_tokens")
        val maxTokens: Int? = null,
    )

    @Serializable
    private data class HealthCompletion(
        val choices: List<CompletionChoice>,
    )

    @Serializable
    private data class CompletionChoice(
        val message: ChatMessage,
    )

    /**
     * Returns null when either endpoint or deploymentName is missing. Trailing slashes are
     * trimmed, so a base ending in '/' and deployment "gpt" produce
     * ".../openai/deployments/gpt/chat/completions" with no double slash.
     */
    private fun endpoint(): String? {
        val base = config.endpoint ?: return null
        val trimmed = base.trimEnd('/')
        val deployment = config.deploymentName ?: return null
        return "$trimmed/openai/deployments/$deployment/chat/completions?api-version=$API_VERSION"
    }

    /**
     * Null when credentialRef is unset or when retrieve yields null for it.
     */
    private fun apiKey(): String? =
        config.credentialRef?.let { credentials.retrieve(it) }

    override suspend fun checkHealth(): HealthResult {
        // Only the raw base endpoint is checked here, and only when it is set; a missing endpoint
        // falls through to the next check. Because of this order, an SSRF rejection reason is
        // reported ahead of the missing-field message.
        config.endpoint?.let { base ->
            val guard = SsrfGuard.validate(base, allowPrivateHosts = false)
            if (guard is SsrfGuard.Result.Rejected) {
                return HealthResult(
                    HealthStatus.UNAVAILABLE,
                    guard.reason,
                )
            }
        }
        endpoint() ?: return HealthResult(
            HealthStatus.UNAVAILABLE,
            "endpoint and deploymentName are required",
        )
        val key = apiKey()
            ?: return HealthResult(HealthStatus.UNAVAILABLE, "no API key stored for provider")
        val start = System.currentTimeMillis()
        return try {
            // The !! relies on the early return at the endpoint() null check above.
            val resp: HttpResponse = http.post(endpoint()!!) {
                contentType(ContentType.Application.Json)
                header("api-key", key)
                // A single "ping" message with maxTokens 1 keeps the probe small, and stream =
                // false makes the body one JSON completion that can be decoded whole.
                setBody(ChatRequest(listOf(ChatMessage("user", "ping")), stream = false, maxTokens = 1))
            }
            if (!resp.status.isSuccess()) {
                HealthResult(HealthStatus.UNAVAILABLE, "Azure responded HTTP ${resp.status.value}")
            } else {
                val completion = json.decodeFromString<HealthCompletion>(resp.bodyAsText())
                // ONLINE requires at least one choice whose message role is "assistant"; an empty
                // choices list yields UNAVAILABLE. The latency covers the request, the body read
                // and the decoding.
                if (completion.choices.any { it.message.role == "assistant" }) {
                    HealthResult(
                        HealthStatus.ONLINE,
                        "Azure deployment reachable",
                        System.currentTimeMillis() - start,
                    )
                } else {
                    HealthResult(HealthStatus.UNAVAILABLE, "Azure returned no completion")
                }
            }
        } catch (e: IOException) {
            HealthResult(HealthStatus.UNAVAILABLE, "Azure is not reachable")
        } catch (e: SerializationException) {
            HealthResult(HealthStatus.UNAVAILABLE, "Azure returned an invalid completion")
        }
    }

    override suspend fun listModels(): List<DiscoveredModel> {
        // The configured deploymentName is the single model id.
        val deployment = config.deploymentName
            ?: throw ProviderException(providerId, "deploymentName is required")
        return listOf(
            DiscoveredModel(
                deployment,
                deployment,
                ModelCapabilityDto(textGeneration = true),
            ),
        )
    }

    /**
     * The flow is cold, so URL building, the SSRF check, the key lookup and the POST all run again
     * on each collection, and failures reach the collector as ProviderException. Unlike
     * checkHealth, this path validates the full request URL rather than the base endpoint.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        val url = endpoint()
            ?: throw ProviderException(providerId, "endpoint and deploymentName are required")
        val guard = SsrfGuard.validate(url, allowPrivateHosts = false)
        if (guard is SsrfGuard.Result.Rejected) {
            throw ProviderException(providerId, guard.reason)
        }
        val key = apiKey()
            ?: throw ProviderException(providerId, "no API key stored for provider")
        val resp: HttpResponse = http.post(url) {
            contentType(ContentType.Application.Json)
            header("api-key", key)

            // deploymentName selects the model on Azure; modelId is not sent.
            setBody(ChatRequest(messages = listOf(ChatMessage("user", prompt)), stream = true))
        }
        // A non-success status throws before any text is emitted, so a collector sees either an
        // exception or the chunks parsed by openAiResponseStream.
        if (!resp.status.isSuccess()) {
            throw ProviderException(providerId, "Azure chat HTTP ${resp.status.value}")
        }
        emitAll(openAiResponseStream(providerId, resp.bodyAsChannel()))
    }

    /**
     * Vision is reported as unsupported for every modelId.
     */
    override suspend fun supportsVision(modelId: String): Boolean = false

    /**
     * An id that does not match the deployment name gets a default ModelCapabilityDto. A missing
     * deploymentName makes listModels throw ProviderException here as well.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities ?: ModelCapabilityDto()

    private companion object {
        // Sent as the api-version query parameter on every URL that endpoint() builds.
        const val API_VERSION = "2024-10-21"
    }
}
