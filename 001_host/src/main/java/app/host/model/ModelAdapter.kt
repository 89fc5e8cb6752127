/*
 * Declares the text-model contract: a provider, a whole reply from generate, and a streamed reply
 * passed piece by piece to a callback, together with the image members inherited from
 * VisionAdapter.
 */
package app.host.model

import app.host.attachment.VisionAdapter
import app.shared.domain.ModelProvider

/** A text model: one-shot [generate], chunked [stream], and image description from [VisionAdapter]. */
interface ModelAdapter : VisionAdapter {
    val provider: ModelProvider

    fun generate(prompt: String): String

    fun stream(prompt: String, onChunk: (String) -> Unit)
}
