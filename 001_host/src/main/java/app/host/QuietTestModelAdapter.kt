/*
 * Provides a singleton ModelAdapter with fixed identity fields and methods that do no work.
 */
package app.host

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

    /**
     * Local quiet-test model that returns empty output for every request.
     */
    internal object QuietTestModelAdapter : ModelAdapter {
        /**
         * Reports the OLLAMA provider even though none of its methods contact anything.
         */
        override val provider: ModelProvider = ModelProvider.OLLAMA
        override val isLocal: Boolean = true
        override val supportsVision: Boolean = false
        override val modelId: String = "test-quiet"
        override val modelName: String = "test-quiet"

        override fun generate(prompt: String): String = ""
        /**
         * Never calls onChunk, so a caller collecting chunks ends up with no text.
         */
        override fun stream(prompt: String, onChunk: (String) -> Unit) = Unit
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = ""
    }
