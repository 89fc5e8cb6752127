/*
 * Keeps the host's catalogue of providers and models in step with the providers, and chooses the
 * model an agent run uses. Adding a provider stores its row; refresh then builds a type-specific
 * adapter, checks health and upserts every model the provider reports. The busy set marks
 * providers in the middle of a refresh, and removal answers Busy for them. Removal records its
 * outcome under an idempotency key, so a replay returns the stored result. Run resolution tries
 * the conversation assignment, then the agent assignment, then the first available capable model,
 * and wraps the provider adapter as a blocking ModelAdapter.
 */
package app.host.provider

import app.host.model.ModelAdapter
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AddProviderRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RemoveProviderRequest
import app.shared.contracts.http.RemoveProviderResponse
import app.shared.domain.ModelProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Capabilities a run needs from its model. */
data class RequiredCapabilities(
    val vision: Boolean,
    val streaming: Boolean,
    val agentTools: Boolean,
)

/** HTTP status of a provider or model management failure [code]. */
fun statusForModelManagementAction(code: String): HttpStatusCode = when (code) {
    "VALIDATION" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "STATE_CONFLICT", "CONFLICT" -> HttpStatusCode.Conflict
    "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}

/**
 * The host's providers and their models: adds and removes providers, discovers their models,
 * answers model availability and resolves the model an agent run uses.
 */
class ModelRegistry(
    private val providers: ProviderRepository,
    private val assignments: ModelAssignmentRepository,
    private val credentials: SecureCredentialStore,
    private val http: HttpClient,
) {
    /** Providers with a discovery in progress; removal waits for them. */
    private val busy = ConcurrentHashMap.newKeySet<String>()

    /**
     * UNKNOWN means no model row has the id, and UNAVAILABLE means the row exists but is marked
     * unavailable; the assignment route uses this as its validator.
     */
    enum class ModelAvailability { AVAILABLE, UNAVAILABLE, UNKNOWN }

    /**
     * Removed carries the credential ref the caller still has to handle (null when there is none
     * or it is recorded as removed) and the action key. Busy means a refresh is running. Blocked
     * lists the assigned model ids of this provider, sorted.
     */
    sealed class ProviderRemovalResult {
        data class Removed(val credentialRef: String?, val storageKey: String, val response: RemoveProviderResponse) : ProviderRemovalResult()
        data class Rejected(val code: String, val message: String) : ProviderRemovalResult()
        data object Busy : ProviderRemovalResult()
        data class Blocked(val assignedModelIds: List<String>) : ProviderRemovalResult()
    }

    /**
     * Unresolved carries a readable reason and never an adapter, so callers must branch before
     * they run anything.
     */
    sealed class ResolvedModel {
        data class Resolved(
            val modelId: String,
            val displayName: String,
            val executionLocation: ExecutionLocation,
            val adapter: ModelAdapter,
        ) : ResolvedModel()
        data class Unresolved(val reason: String) : ResolvedModel()
    }

    fun listProviders(): List<ProviderConfig> = providers.listProviders()

    fun listModels(): List<ModelDefinitionDto> = providers.listModels()

    fun availability(modelId: String): ModelAvailability {
        val model = providers.modelById(modelId) ?: return ModelAvailability.UNKNOWN
        return if (model.available) ModelAvailability.AVAILABLE else ModelAvailability.UNAVAILABLE
    }

    /** Stores a provider (its key already in the credential store as [credentialRef]) and discovers its models. */
    suspend fun addProvider(req: AddProviderRequest, providerId: String, credentialRef: String?): ProviderConfig {
        // Only Ollama counts as local; every other type is placed in the cloud with CLOUD privacy.
        val local = req.type == ProviderType.OLLAMA
        val config = ProviderConfig(
            id = providerId,
            type = req.type,
            label = req.label,
            endpoint = req.endpoint,
            executionLocation = if (local) ExecutionLocation.LOCAL else ExecutionLocation.CLOUD,
            privacyClassification = if (local) PrivacyClassification.LOCAL_ONLY else PrivacyClassification.CLOUD,
            credentialRef = credentialRef,
            deploymentName = req.deploymentName,
        )
        // The row is inserted before refresh because refresh updates its health and upserts models
        // that point at it.
        providers.insertProvider(config)
        refresh(config)
        // Re-reads the row so the result carries the health that refresh wrote, and falls back to
        // the in-memory config if the row is absent.
        return providers.providerById(providerId) ?: config
    }

    /** Checks the provider's health and stores the models it reports. */
    suspend fun refresh(config: ProviderConfig) {
        // If a refresh of this provider is already running, this returns at once and does nothing;
        // the caller gets no sign of that.
        if (!busy.add(config.id)) return
        try {
            val adapter = adapterFor(config)
            val health = adapter.checkHealth()
            // The message is passed as the failure reason only when the status is not ONLINE; an
            // online result passes null.
            providers.updateHealth(config.id, health.status, health.message.takeIf { health.status != HealthStatus.ONLINE })
            if (health.status == HealthStatus.ONLINE) {
                // Models are discovered only when the provider is online; otherwise this method
                // leaves the existing model rows as they are.
                for (m in adapter.listModels()) providers.upsertModel(config, m, available = true, health = health.status)
            }
        } finally {
            // Runs even when the health check or discovery throws, so a failed refresh never
            // leaves the provider marked busy.
            busy.remove(config.id)
        }
    }

    /**
     * Removes a provider and its models. Replayed by [RemoveProviderRequest.idempotencyKey]: a
     * replay whose credential removal is still pending returns the credential again.
     */
    fun removeProvider(id: String, req: RemoveProviderRequest): ProviderRemovalResult {
        if (req.idempotencyKey.isBlank()) return ProviderRemovalResult.Rejected("VALIDATION", "idempotencyKey is required")
        // For example, id prov-1 and key k give provider-remove:prov-1:k, so the same key may be
        // reused for a different provider.
        val key = "provider-remove:$id:${req.idempotencyKey}"
        // A recorded action wins over every later check, so a replay after deletion still answers
        // Removed instead of NOT_FOUND.
        providers.actionResult(key)?.let { prior ->
            val removed = prior["credentialRemoved"]?.jsonPrimitive?.booleanOrNull == true
            // The ref is read only when it is a JSON string; the JSON null stored for a provider
            // without a key gives null.
            val ref = (prior["credentialRef"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            return ProviderRemovalResult.Removed(ref.takeUnless { removed }, key, RemoveProviderResponse(id))
        }
        val config = providers.providerById(id) ?: return ProviderRemovalResult.Rejected("NOT_FOUND", "provider not found")
        // The busy check runs after the lookup, so an unknown id answers NOT_FOUND even while it
        // is busy.
        if (id in busy) return ProviderRemovalResult.Busy
        val modelIds = providers.listModels().filter { it.providerId == id }.map { it.id }.toSet()
        // Removal is blocked while any model of this provider is assigned at any level.
        val assigned = assignments.assignedModelIds().filter { it in modelIds }.sorted()
        if (assigned.isNotEmpty()) return ProviderRemovalResult.Blocked(assigned)
        // The provider is deleted before the outcome is recorded, with credentialRemoved set to
        // false; the credential itself is not touched here.
        providers.deleteProvider(id)
        providers.recordAction(
            key,
            buildJsonObject {
                put("providerId", id); put("credentialRef", config.credentialRef); put("credentialRemoved", false)
            },
        )
        return ProviderRemovalResult.Removed(config.credentialRef, key, RemoveProviderResponse(id))
    }

    /**
     * The model for an agent run: the conversation's assignment, else the agent's, else the first
     * available model with the [requiredCapabilities].
     */
    suspend fun resolveModelForRun(
        agentDefinitionId: String,
        conversationId: String?,
        imagePath: String?,
        requiredCapabilities: RequiredCapabilities,
    ): ResolvedModel {
        // An attached image forces a vision requirement even when the requested capabilities do
        // not ask for one.
        val needsVision = requiredCapabilities.vision || imagePath != null
        // A conversation assignment overrides the agent's; with no conversationId, or no
        // assignment for it, the agent assignment is used.
        val assigned = conversationId?.let { assignments.forConversation(it) } ?: assignments.forAgent(agentDefinitionId)
        val model = if (assigned != null) {
            // An assigned model that no longer exists is not replaced by a fallback; the run stays
            // unresolved.
            providers.modelById(assigned) ?: return ResolvedModel.Unresolved("assigned model $assigned is unknown")
        } else {
            // Picks the first match in catalogue order. The streaming and agentTools requirements
            // are not checked here.
            listModels().firstOrNull { it.available && (!needsVision || it.capabilities.vision) }
                ?: return ResolvedModel.Unresolved("no available model")
        }
        // These checks also apply to an assigned model, so an assignment to an offline or
        // non-vision model refuses the run rather than switching models.
        if (!model.available) return ResolvedModel.Unresolved("model ${model.id} is unavailable")
        if (needsVision && !model.capabilities.vision) return ResolvedModel.Unresolved("model ${model.id} has no vision")
        val config = providers.providerById(model.providerId) ?: return ResolvedModel.Unresolved("provider is gone")
        return ResolvedModel.Resolved(
            modelId = model.id,
            displayName = model.displayName,
            executionLocation = model.executionLocation,
            adapter = ProviderModelAdapter(adapterFor(config), model.modelId, model.displayName, model.capabilities.vision),
        )
    }

    /**
     * The when is exhaustive over ProviderType, so adding a type requires a branch here.
     */
    private fun adapterFor(config: ProviderConfig): ModelProviderAdapter = when (config.type) {
        ProviderType.OLLAMA -> OllamaProviderAdapter(config, http)
        ProviderType.AZURE_AI_FOUNDRY -> AzureAiFoundryProviderAdapter(config, credentials, http)
    }

    /** A [ModelAdapter] over one model of a provider; each call collects the provider's stream. */
    private class ProviderModelAdapter(
        private val adapter: ModelProviderAdapter,
        override val modelId: String,
        override val modelName: String,
        override val supportsVision: Boolean,
    ) : ModelAdapter {
        /**
         * Any non-Ollama type is reported as AZURE_AI_FOUNDRY.
         */
        override val provider: ModelProvider =
            if (adapter.type == ProviderType.OLLAMA) ModelProvider.OLLAMA else ModelProvider.AZURE_AI_FOUNDRY
        override val isLocal: Boolean = adapter.executionLocation == ExecutionLocation.LOCAL

        /**
         * Blocks the calling thread until the stream completes and concatenates the pieces; a
         * stream error is thrown from here.
         */
        override fun generate(prompt: String): String =
            runBlocking { adapter.streamChat(modelId, prompt).toList().joinToString("") }

        /**
         * Delivers each piece to onChunk as it arrives and returns only after the stream ends.
         */
        override fun stream(prompt: String, onChunk: (String) -> Unit) =
            runBlocking { adapter.streamChat(modelId, prompt).collect { onChunk(it) } }

        /**
         * The image goes to the provider as standard base64; for example, 3 bytes become 4
         * characters.
         */
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = runBlocking {
            val image = ProviderImage(Base64.getEncoder().encodeToString(imageBytes), mimeType)
            adapter.streamChatMultimodal(modelId, prompt, listOf(image)).toList().joinToString("")
        }
    }

    companion object {
        /**
         * For example, prov- followed by a random UUID; the id exists before the provider row so
         * the credential can be stored under it.
         */
        fun newProviderId(): String = "prov-${UUID.randomUUID()}"

        /** CIO client with JSON bodies, as the provider adapters send them. */
        fun providerHttpClient(): HttpClient = HttpClient(CIO) { install(ContentNegotiation) { json() } }
    }
}
