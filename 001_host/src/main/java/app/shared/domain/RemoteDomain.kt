/*
 * Shared types for a remote session between host and device: its lifecycle states, its transport
 * mode, the kinds of frame it exchanges, and the AES-256-GCM encrypted frame. A frame names its
 * session, type, sequence number, expiry and key id, and it carries the nonce and ciphertext as
 * Base64 strings.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Lifecycle state of a remote session. */
@Serializable
enum class RemoteSessionState {
    CONFIGURING,
    ACTIVE,
    DEGRADED,
    CLOSED,
}

/** How frames of a remote session travel between host and device. */
@Serializable
enum class RemoteTransportMode {
    /**
     * REMOTE_RELAY is the only mode declared, so every session and frame typed with this enum uses
     * the relay.
     */
    REMOTE_RELAY,
}

/** What an encrypted remote frame carries. */
@Serializable
enum class RemoteFrameType {
    OPERATION_REQUEST,
    OPERATION_RESPONSE,
    REALTIME_EVENT,
}

/** Identifies the live transport connection a frame is written to (opaque to the session). */
class RemoteTransportHandle

/**
 * One AES-256-GCM encrypted frame of a remote session. [nonceB64] is the 12-byte GCM nonce and
 * [ciphertextB64] the ciphertext with its tag; the header fields are bound as associated data.
 */
@Serializable
data class RemoteEncryptedFrame(
    val sessionId: String,
    val destinationId: String? = null,
    val frameType: RemoteFrameType,
    val sequence: Long,
    val correlationId: String? = null,
    val idempotencyKey: String? = null,
    val dispatchLeaseId: String? = null,
    val expiry: Instant,
    val keyId: String,
    val nonceB64: String,
    val ciphertextB64: String,
)
