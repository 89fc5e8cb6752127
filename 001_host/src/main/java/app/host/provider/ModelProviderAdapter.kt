/*
 * Defines the contract every model provider implements and the data it exchanges. ProviderConfig
 * is the stored, serializable row from which the registry builds an adapter. A health check yields
 * a HealthResult, discovery yields DiscoveredModel entries, and chat streams the reply as a Flow
 * of text pieces. OpenAiStreamChunk mirrors one streamed chat-completions event, whose choices
 * carry delta text. A failed provider call raises ProviderException carrying the provider id.
 */
package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A configured model provider (one provider_config row). */
@Serializable
data class ProviderConfig(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String?,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean = true,
    val healthStatus: HealthStatus = HealthStatus.UNAVAILABLE,
    val lastHealthCheck: String? = null,
    val failureReason: String? = null,
    val credentialRef: String? = null,
    val deploymentName: String? = null,
    val revision: Long = 1,
)

/** Outcome of a provider health check. */
data class HealthResult(
    val status: HealthStatus,
    val message: String,
    val latencyMs: Long? = null,
)

/** A model a provider reports. */
data class DiscoveredModel(
    val modelId: String,
    val displayName: String,
    val capabilities: ModelCapabilityDto,
    val contextCapacity: Int? = null,
    val estimatedLatencyMs: Long? = null,
)

/** A provider call that failed; [message] says why. */
class ProviderException(val providerId: String, message: String) : Exception(message)

/** An image handed to a multimodal chat, as base64. */
data class ProviderImage(
    val base64: String?,
    val mimeType: String? = null,
)

/** One streamed chat-completions event (OpenAI wire format). */
@Serializable
internal data class OpenAiStreamChunk(
    val error: JsonElement? = null,
    val choices: List<Choice>? = null,
) {
    /**
     * delta is nullable, so an event without a delta still decodes.
     */
    @Serializable
    data class Choice(val index: Int, val delta: Delta? = null)

    /**
     * content defaults to null, so events that carry no text decode without failing.
     */
    @Serializable
    data class Delta(val content: String? = null)
}

/** A model provider: health, model discovery and streamed chat. */
interface ModelProviderAdapter {
    /**
     * The registry maps type onto a run's ModelProvider and executionLocation onto its isLocal
     * flag.
     */
    val providerId: String
    val type: ProviderType
    val executionLocation: ExecutionLocation
    val privacyClassification: PrivacyClassification

    suspend fun checkHealth(): HealthResult

    suspend fun listModels(): List<DiscoveredModel>

    /**
     * Emits the reply as ordered pieces; joining them gives the whole reply, as the registry's
     * generate does.
     */
    fun streamChat(modelId: String, prompt: String): Flow<String>

    /** Chat with images; a provider without multimodal chat fails the flow. */
    fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> = flow {
        // The flow is cold, so this throws only when the flow is collected, not when the method is
        // called.
        throw ProviderException(providerId, "provider does not support images")
    }

    suspend fun supportsVision(modelId: String): Boolean

    suspend fun capabilities(modelId: String): ModelCapabilityDto
}
