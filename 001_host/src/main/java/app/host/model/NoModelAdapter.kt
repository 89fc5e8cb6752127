/*
 * Declares a model that reports itself as local, without vision, and as OLLAMA, but throws
 * IllegalStateException with the same REASON from generate, stream and analyzeImage.
 */
package app.host.model

import app.shared.domain.ModelProvider

/**
 * The adapter used when no provider model can be resolved for a run: every call fails with the
 * reason, so the run ends FAILED instead of answering empty text.
 */
object NoModelAdapter : ModelAdapter {
    private const val REASON = "no model available: add a provider and assign a model"
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val isLocal: Boolean = true
    override val supportsVision: Boolean = false
    override val modelId: String = "none"
    override val modelName: String = "No model"

    /**
     * Callers that catch the exception get REASON as its message, so the message explains why the
     * run failed.
     */
    override fun generate(prompt: String): String = throw IllegalStateException(REASON)
    override fun stream(prompt: String, onChunk: (String) -> Unit) = throw IllegalStateException(REASON)
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = throw IllegalStateException(REASON)
}
