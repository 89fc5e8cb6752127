/*
 * Describes an image-capable model: its identity, whether it runs locally, and a call that takes a
 * prompt and an image and returns text.
 */
package app.host.attachment

/** A model that can describe an image; [supportsVision] false means it cannot. */
interface VisionAdapter {
    val supportsVision: Boolean
    val isLocal: Boolean
    val modelId: String
    val modelName: String

    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String
}
