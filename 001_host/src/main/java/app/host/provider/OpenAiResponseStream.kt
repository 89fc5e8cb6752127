/*
 * Turns a streamed chat-completion response of server-sent events into a flow of text fragments.
 * openAiResponseStream reads the channel line by line and buffers the data lines of one event, and
 * each blank line hands that event to flushEvent. flushEvent decodes the JSON chunk, emits the
 * first choice's delta text and reports when the done marker arrives. A stream that closes without
 * that marker ends in a ProviderException.
 */
package app.host.provider

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

internal fun openAiResponseStream(
    providerId: String,
    channel: ByteReadChannel,
): Flow<String> = flow {
    val data = StringBuilder()
    var terminal = false
    try {
        while (!channel.isClosedForRead) {
            val line = channel.readUTF8Line(MAX_EVENT_LENGTH) ?: break
            // A blank line closes the current event, and flushing stops reading once the done
            // marker appears.
            if (line.isEmpty()) {
                if (flushEvent(data, providerId, this)) {
                    terminal = true
                    break
                }
            } else if (!line.startsWith(":") && line.substringBefore(":") == "data") {
                val payload = line.substringAfter(":", "").removePrefix(" ")
                val separatorLength = if (data.isEmpty()) 0 else 1
                // Joined data lines are capped, so two 600 KB lines (1,200 KB plus the newline)
                // exceed the 1024 KB limit.
                if (data.length + separatorLength + payload.length > MAX_EVENT_LENGTH) {
                    throw ProviderException(providerId, "provider response event exceeds the supported size")
                }
                if (separatorLength != 0) data.append('\n')
                data.append(payload)
            }
        }
        // Flushes a last event that had no closing blank line.
        if (!terminal) terminal = flushEvent(data, providerId, this)
        if (!terminal) throw ProviderException(providerId, "provider response ended before completion")
    } finally {
        // Cancels the channel on every exit, including errors and cancelled collection.
        channel.cancel(null)
    }
}

/** Handles one buffered event; returns true once the stream's terminal marker was seen. */
private suspend fun flushEvent(
    data: StringBuilder,
    providerId: String,
    collector: FlowCollector<String>,
): Boolean {
    val raw = data.toString()
    data.setLength(0)
    if (raw.isBlank()) return false
    if (raw.trim() == StreamDone) return true
    val chunk = try {
        streamJson.decodeFromString<OpenAiStreamChunk>(raw)
    } catch (_: SerializationException) {
        throw ProviderException(providerId, "provider returned an invalid response stream")
    }
    // An error field counts only when present and not JSON null.
    if (chunk.error != null && chunk.error !is JsonNull) {
        throw ProviderException(providerId, "provider reported a stream error")
    }
    val choices = chunk.choices
        ?: throw ProviderException(providerId, "provider response has no choices")
    // Only the choice with index 0 is used, and an absent or empty delta emits nothing.
    val content = choices
        .firstOrNull { it.index == 0 }
        ?.delta
        ?.content
    if (!content.isNullOrEmpty()) collector.emit(content)
    return false
}

private val streamJson = Json { ignoreUnknownKeys = true }
private const val MAX_EVENT_LENGTH = 1024 * 1024
private const val StreamDone = "[DONE]"
