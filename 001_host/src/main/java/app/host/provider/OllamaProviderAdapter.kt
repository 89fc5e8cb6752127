/*
 * Connects a local Ollama server to the ModelProviderAdapter contract over a Ktor HTTP client.
 * Every network path first runs the configured base URL through SsrfGuard.validate, then calls
 * /api/tags for health checks and model discovery, or /api/chat for streamed replies. Discovery
 * decodes the tag catalogue and derives capability flags from model names and family lists, and
 * the per-model capability lookups repeat discovery on every call. Chat streaming reads
 * newline-delimited JSON chunks, emits each non-empty content fragment and requires an explicit
 * done flag before the stream counts as complete.
 */
package app.host.provider

import app.host.model.ssrf.SsrfGuard
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class OllamaProviderAdapter(
    private val config: ProviderConfig,
    private val http: HttpClient
) : ModelProviderAdapter {
    override val providerId: String = config.id
    override val type: ProviderType = ProviderType.OLLAMA
    override val executionLocation: ExecutionLocation = ExecutionLocation.LOCAL
    override val privacyClassification: PrivacyClassification = PrivacyClassification.LOCAL_ONLY

    private val base = (config.endpoint ?: DEFAULT_BASE).trimEnd('/')
    /**
     * Extra fields in Ollama replies are ignored, so decoding reads only the properties declared
     * in the private data classes below.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Expected failures are reported as UNAVAILABLE with a reason instead of being thrown: a
     * rejected URL, an IOException, or a ProviderException from readTags.
     */
    override suspend fun checkHealth(): HealthResult {
        val ssrf = SsrfGuard.validate(base, true)
        if (ssrf is SsrfGuard.Result.Rejected) {
            return HealthResult(HealthStatus.UNAVAILABLE, ssrf.reason)
        }
        // The clock starts after the SSRF check, so the reported latency covers only the GET and
        // the decoding of the catalogue.
        val start = System.currentTimeMillis()
        // Any throwable other than IOException or ProviderException is rethrown from getOrElse.
        // Coroutine cancellation and programming errors therefore still propagate rather than
        // being turned into a health status.
        return runCatching {
            val resp = http.get("$base/api/tags")
            readTags(resp)
            HealthResult(
                HealthStatus.ONLINE,
                "Ollama reachable",
                System.currentTimeMillis() - start
            )
        }.getOrElse { error ->
            val message = when (error) {
                is IOException -> "Ollama is not reachable"
                is ProviderException -> error.message ?: "Ollama returned an invalid response"
                else -> throw error
            }
            HealthResult(HealthStatus.UNAVAILABLE, message)
        }
    }

    /**
     * A rejected URL, a non-2xx status or an undecodable catalogue throws ProviderException, while
     * an IOException from the GET propagates unwrapped. textGeneration is always true and
     * jsonOutput always false. embeddings is set by a case-insensitive name match, so
     * "nomic-embed-text" counts.
     */
    override suspend fun listModels(): List<DiscoveredModel> {
        val ssrf = SsrfGuard.validate(base, true)
        if (ssrf is SsrfGuard.Result.Rejected) {
            throw ProviderException(providerId, ssrf.reason)
        }
        val resp = http.get("$base/api/tags")
        val tags = readTags(resp)
        return tags.models.map { m ->
            val caps = ModelCapabilityDto(
                textGeneration = true,
                toolUse = supportsToolsHeuristic(m),
                // The tags API does not report multimodal support, so infer it
                // from the model family.
                vision = supportsVisionHeuristic(m),
                jsonOutput = false,
                embeddings = m.name.contains("embed", ignoreCase = true),
                codingSuitable = codingSuitableHeuristic(m)
            )
            // The tag name is passed as both of the first two arguments, and the last two are left
            // null.
            DiscoveredModel(
                m.name,
                m.name,
                caps,
                null,
                null
            )
        }
    }

    /**
     * The status is checked before the body is read, so error bodies never reach the decoder.
     * Because "models" has no default, a reply without it fails decoding and becomes a
     * ProviderException.
     */
    private suspend fun readTags(resp: HttpResponse): TagsResponse {
        if (!resp.status.isSuccess()) {
            throw ProviderException(
                providerId,
                "Ollama model discovery HTTP ${resp.status.value}"
            )
        }
        return try {
            json.decodeFromString<TagsResponse>(resp.bodyAsText())
        } catch (e: SerializationException) {
            throw ProviderException(providerId, "Ollama returned an invalid model catalogue")
        }
    }

    /**
     * Passing images = null selects TextChatRequest, so text-only requests send no images key at
     * all.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        streamOllamaChat(modelId, prompt, images = null)

    override fun streamChatMultimodal(
        modelId: String,
        prompt: String,
        images: List<ProviderImage>
    ): Flow<String> = flow {
        // Images without base64 data are dropped here and then caught by the size comparison. For
        // example, three images with one null base64 give 2 != 3 and an IllegalArgumentException.
        // The check runs inside flow, so it happens when the flow is collected, not when this
        // method is called. An empty list passes and sends an empty images array.
        val base64 = images.mapNotNull { it.base64 }
        require(base64.size == images.size) {
            "Ollama multimodal chat requires base64 images"
        }
        emitAll(streamOllamaChat(modelId, prompt, images = base64))
    }

    /**
     * The flow is cold, so the SSRF check and the POST run again for each collection.
     */
    private fun streamOllamaChat(
        modelId: String,
        prompt: String,
        images: List<String>?
    ): Flow<String> = flow {
        val ssrf = SsrfGuard.validate(base, true)
        if (ssrf is SsrfGuard.Result.Rejected) {
            throw ProviderException(providerId, ssrf.reason)
        }
        val resp = http.post("$base/api/chat") {
            contentType(ContentType.Application.Json)
            if (images == null) {
                setBody(
                    TextChatRequest(
                        model = modelId,
                        messages = listOf(TextChatMessage(role = "user", content = prompt)),
                        stream = true
                    )
                )
            } else {
                setBody(
                    MultimodalChatRequest(
                        model = modelId,
                        messages = listOf(
                            MultimodalChatMessage(
                                role = "user",
                                content = prompt,
                                images = images
                            )
                        ),
                        stream = true
                    )
                )
            }
        }
        if (!resp.status.isSuccess()) {
            throw ProviderException(providerId, "Ollama chat HTTP ${resp.status.value}")
        }
        val ch = resp.bodyAsChannel()
        var sawDone = false
        try {
            while (!ch.isClosedForRead) {
                // A null result means the channel ended and stops the loop. Blank lines between
                // chunks are skipped.
                val line = ch.readUTF8Line(MAX_STREAM_LINE_LENGTH) ?: break
                if (line.isBlank()) continue
                val chunk = try {
                    json.decodeFromString<ChatChunk>(line)
                } catch (e: SerializationException) {
                    throw ProviderException(
                        providerId,
                        "Ollama returned an invalid response stream"
                    )
                }
                // The error field is checked before done, so a chunk carrying an error fails the
                // stream even if it is also marked done. The server's error text is not passed on.
                if (chunk.error != null) {
                    throw ProviderException(providerId, "Ollama reported a stream error")
                }
                // Every chunk must carry done. If it is absent, the stream fails instead of
                // assuming the reply is still in progress.
                sawDone = chunk.done
                    ?: throw ProviderException(
                        providerId,
                        "Ollama response is missing its completion state"
                    )
                // Only the final chunk may omit message.
                if (chunk.message == null && !sawDone) {
                    throw ProviderException(
                        providerId,
                        "Ollama returned an invalid response chunk"
                    )
                }
                val text = chunk.message?.content
                if (!text.isNullOrEmpty()) emit(text)
                // Reading stops at the first done chunk, even if more bytes remain.
                if (sawDone) break
            }
            // If the channel closes without a done chunk, the flow fails after having already
            // emitted earlier fragments, so a collector may have seen partial text.
            if (!sawDone) {
                throw ProviderException(
                    providerId,
                    "Ollama response ended before completion"
                )
            }
        } finally {
            // Cancelling in finally closes the channel on every exit path: normal completion, a
            // thrown ProviderException, or a collector that stops early.
            ch.cancel(null)
        }
    }

    /**
     * Each call performs a full discovery round trip. An unknown model id yields false, and
     * discovery exceptions propagate.
     */
    override suspend fun supportsVision(modelId: String): Boolean =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities?.vision == true

    /**
     * An unknown model id yields a default ModelCapabilityDto instead of an error.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities
            ?: ModelCapabilityDto()

    /**
     * The family must match "clip" or "llava" exactly, ignoring case. A model with no details or
     * no family list yields false.
     */
    private fun supportsVisionHeuristic(m: ModelSummary): Boolean {
        val details = m.details ?: return false
        val families = details.families.orEmpty()
        return families.any { it.equals("clip", ignoreCase = true) ||
            it.equals("llava", ignoreCase = true) }
    }

    private fun supportsToolsHeuristic(m: ModelSummary): Boolean {
        // Heuristic — the tags API has no explicit tool support flag.
        val details = m.details ?: return false
        val families = details.families.orEmpty()
        // Matches are exact, so a family reported as "qwen2" does not count, only "qwen" does.
        return families.any { it.equals("llama", ignoreCase = true) ||
            it.equals("qwen", ignoreCase = true) }
    }

    private fun codingSuitableHeuristic(m: ModelSummary): Boolean {
        val details = m.details ?: return false
        val families = details.families.orEmpty()
        // "qwen" also satisfies the tool heuristic, so a model in that family gets both flags.
        return families.any {
            it.equals("qwen", ignoreCase = true) ||
                it.equals("deepseek", ignoreCase = true) ||
                it.equals("starcoder", ignoreCase = true) ||
                it.equals("codeqwen", ignoreCase = true)
        }
    }

    /**
     * models has no default, so a catalogue missing it is rejected in readTags.
     */
    @Serializable
    private data class TagsResponse(val models: List<ModelSummary>)

    @Serializable
    private data class ModelSummary(
        val name: String,
        val details: ModelDetails? = null
    )

    /**
     * Both fields are optional, so models reported without family data decode and simply get false
     * from every heuristic.
     */
    @Serializable
    private data class ModelDetails(
        val parameterSize: String? = null,
        val families: List<String>? = null
    )

    @Serializable
    private data class TextChatRequest(
        val model: String,
        val messages: List<TextChatMessage>,
        val stream: Boolean
    )

    @Serializable
    private data class TextChatMessage(
        val role: String,
        val content: String
    )

    @Serializable
    private data class MultimodalChatRequest(
        val model: String,
        val messages: List<MultimodalChatMessage>,
        val stream: Boolean
    )

    @Serializable
    private data class MultimodalChatMessage(
        val role: String,
        val content: String,
        val images: List<String>
    )

    /**
     * All fields default to null so that any JSON object decodes, leaving the stream loop to
     * decide which combinations are valid.
     */
    @Serializable
    private data class ChatChunk(
        val message: ChatResponseMessage? = null,
        val done: Boolean? = null,
        val error: String? = null
    )

    @Serializable
    private data class ChatResponseMessage(val content: String? = null)

    private companion object {
        /**
         * Used only when config.endpoint is null.
         */
        const val DEFAULT_BASE = "http://localhost:11434"
        /**
         * Passed to readUTF8Line as the length limit for a single stream line.
         */
        const val MAX_STREAM_LINE_LENGTH = 1_048_576
    }
}
