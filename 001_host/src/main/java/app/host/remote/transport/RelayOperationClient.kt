/*
 * Wraps the relay's HTTP frame API with a CIO client: sendToDevice posts one frame body as JSON,
 * and receiveForHost long-polls for the host's queued frames and decodes them as a list. Both
 * methods throw through check when the relay answers with a non-success status, so retrying is
 * left to the caller. The frame's ciphertext travels as a base64 string through
 * Base64ByteArraySerializer.
 */
package app.host.remote.transport

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Base64
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * HTTP client of the relay that carries encrypted frames between host and devices.
 *
 * Relay API: `POST {relay}/frames` queues one [SendFrameBody]; `GET {relay}/frames` with
 * `role`, `id` and optionally `sessionId` long-polls for the frames addressed to that role and
 * id (or, for frames with no destination id, to that session) and answers a JSON array.
 */
class RelayOperationClient(relayEndpoint: String) {
    /**
     * Trailing slashes are dropped so the path never doubles them: "relay/" and "relay" both give
     * "relay/frames".
     */
    private val base = relayEndpoint.trimEnd('/')
    /**
     * Unknown keys in relay answers are ignored, so extra fields the relay adds do not break
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = HttpClient(CIO) {
        // The request timeout is the 20 s poll window plus 15 s of slack, 35 s in all, so a poll
        // the relay holds for its full window is not cut off by the client.
        install(HttpTimeout) { requestTimeoutMillis = POLL_WAIT_MILLIS + 15_000 }
    }

    /** One relayed frame. [ciphertext] is the JSON of the encrypted frame, sent as base64. */
    @Serializable
    data class SendFrameBody(
        val sessionId: String,
        val sourceRole: String,
        val sourceIdentityId: String,
        val destinationRole: String,
        val destinationId: String?,
        val frameType: String,
        val sequence: Long,
        @Serializable(with = Base64ByteArraySerializer::class) val ciphertext: ByteArray,
        val correlationId: String?,
        val idempotencyKey: String?,
        val expiresAt: Instant,
    )

    suspend fun sendToDevice(body: SendFrameBody) {
        val response = http.post("$base/frames") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(SendFrameBody.serializer(), body))
        }
        /**
         * A non-2xx answer throws IllegalStateException; the operation loop swallows it through
         * runCatching around serve.
         */
        check(response.status.isSuccess()) { "relay refused frame: ${response.status}" }
    }

    /** Waits up to the poll window for frames addressed to host [hostId]. */
    suspend fun receiveForHost(hostId: String): List<SendFrameBody> {
        val response = http.get("$base/frames") {
            parameter("role", "HOST")
            parameter("id", hostId)
            // Asks the relay to hold the request for up to the poll window while nothing is
            // queued.
            parameter("waitMillis", POLL_WAIT_MILLIS)
        }
        check(response.status.isSuccess()) { "relay poll failed: ${response.status}" }
        // An empty poll is expected as an empty JSON array; a body that is not an array throws,
        // and the loop treats that as a failed poll.
        return json.decodeFromString(ListSerializer(SendFrameBody.serializer()), response.bodyAsText())
    }

    fun close() {
        // Releases the engine and its connections; the client should not be used after this.
        http.close()
    }

    private companion object {
        const val POLL_WAIT_MILLIS = 20_000L
    }
}

/** Writes a byte array as a base64 JSON string. */
object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * Declared as a string kind, so the JSON holds the base64 text and not an array of numbers.
     */
    override val descriptor = PrimitiveSerialDescriptor("Base64ByteArray", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.getEncoder().encodeToString(value))
    /**
     * Invalid base64 throws IllegalArgumentException, which fails the decoding of the whole frame
     * list.
     */
    override fun deserialize(decoder: Decoder): ByteArray = Base64.getDecoder().decode(decoder.decodeString())
}
