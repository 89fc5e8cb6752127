/*
 * Defines the wire types linking a paired phone to this desktop. These are a signed proof for each
 * LAN request, the pairing registration, and a handshake that runs initiation, signed host
 * response and device confirmation before ending in an accepted session or a failure. Operation
 * envelopes then carry an API method, path and JSON body as text. Handshake messages share
 * handshakeId and sessionId, while an operation's request and response share operationId and
 * idempotencyKey. Session capabilities default to a 262,144-byte (256 KiB) frame limit, batches of
 * 100 and every optional feature off. The two transcript objects are the only behaviour, turning a
 * proof or a registration into the exact bytes that get signed.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// ── LAN request signing ─────────────────────────────────────────────

/**
 * The fields a paired device signs for one LAN request to the pairing listener.
 */
@Serializable
data class LanRequestProof(
    val authVersion: Int,
    val deviceId: String,
    val credentialVersion: Int,
    val method: String,
    val uri: String,
    val contentSha256: String,
    val timestamp: Long,
    val nonce: String,
)

/**
 * Canonical byte form of a [LanRequestProof]: a fixed label line followed by one line per field
 * in declaration order, UTF-8 encoded. Device and host build the same bytes.
 */
object LanRequestProofTranscript {
    /**
     * The bytes are a label that embeds authVersion, then deviceId, credentialVersion, method,
     * uri, contentSha256, timestamp and nonce, joined by single newlines with none at the end, as
     * UTF-8. For authVersion 2, credentialVersion 3 and timestamp 1700000000000 there are eight
     * lines: the first ends in v2, the third is 3 and the seventh is 1700000000000, since Int and
     * Long print in plain decimal. Device and host must build identical bytes, so reordering, a
     * new separator or an added field breaks every signature made under the old layout. The
     * version in the label gives each authVersion its own first line.
     */
    fun encode(proof: LanRequestProof): ByteArray = listOf(
        "colter-lan-request-v${proof.authVersion}",
        proof.deviceId,
        proof.credentialVersion.toString(),
        proof.method,
        proof.uri,
        proof.contentSha256,
        proof.timestamp.toString(),
        proof.nonce,
    ).joinToString("\n").encodeToByteArray()
}

// ── Pairing ─────────────────────────────────────────────────────────

/** A phone's request to register itself with this desktop using a one-time pairing token. */
@Serializable
data class PairingDeviceRegistrationRequest(
    val protocolVersion: Int,
    val hostId: String,
    val hostFingerprint: String,
    val deviceId: String,
    val displayName: String,
    val devicePublicKeyB64: String,
    val deviceFingerprint: String,
    val deviceCredentialVersion: Int,
    val pairingToken: String,
    val identityProof: String,
)

/** Public metadata of the host's long-term Ed25519 identity. */
@Serializable
data class RemoteHostIdentityMetadata(
    val hostId: String,
    val publicIdentityKey: String,
    val fingerprint: String,
    val keyVersion: Int,
)

// ── Remote handshake ────────────────────────────────────────────────

/** Capabilities a device requests and the host accepts for one remote session. */
@Serializable
data class RemoteSessionCapabilities(
    val maxFrameSizeBytes: Long = 262_144L,
    val maxBatchSize: Int = 100,
    val supportsPendingAttachments: Boolean = false,
    val supportsRemoteApprovals: Boolean = false,
    val supportsKeyRotation: Boolean = false,
)

/** Stage 1: the device opens a handshake with its long-term and ephemeral keys. */
@Serializable
data class RemoteHandshakeInitiation(
    val protocolVersion: String,
    val handshakeId: String,
    val sessionId: String,
    val deviceId: String,
    val expiry: Instant,
    val deviceLongTermPublic: String,
    val deviceCredentialVersion: Int,
    val deviceIdentityProof: String,
    val deviceEphemeralPublic: String,
    val requestedCapabilities: RemoteSessionCapabilities = RemoteSessionCapabilities(),
    val requestedLifetimeSeconds: Long,
)

/** Stage 2: the host's signed answer with its ephemeral key and key confirmation. */
@Serializable
data class RemoteHandshakeResponse(
    val protocolVersion: String,
    val handshakeId: String,
    val sessionId: String,
    val hostId: String,
    val hostCredentialVersion: Int,
    val hostLongTermPublic: String,
    val hostEphemeralPublic: String,
    val hostNonce: String,
    val acceptedCapabilities: RemoteSessionCapabilities,
    val acceptedLifetimeSeconds: Long,
    val hostSequenceStart: Long,
    val deviceSequenceStart: Long,
    val transcriptHash: String,
    val hostKeyConfirmation: String,
    val hostIdentityProof: String,
)

/** Stage 3: the device confirms the transcript and proves it holds the session keys. */
@Serializable
data class RemoteHandshakeConfirmation(
    val handshakeId: String,
    val transcriptHash: String,
    val deviceKeyConfirmation: String,
)

/** Metadata of the session key set installed by a completed handshake. */
@Serializable
data class RemoteSessionKeyMetadata(
    val sessionId: String,
    val keyEpoch: Int,
    val keyId: String,
    val activatedAt: Instant,
    val expiresAt: Instant?,
    val cipherSuite: String,
    val keyScheme: String,
    val protocolVersion: String,
)

/** The host's final acceptance of a handshake: the session is active. */
@Serializable
data class RemoteHandshakeAccepted(
    val protocolVersion: String,
    val sessionId: String,
    val transcriptHash: String,
    val sessionExpiresAt: Instant,
    val resumeCursor: String?,
    val acceptedCapabilities: RemoteSessionCapabilities,
    val sessionKey: RemoteSessionKeyMetadata,
)

/** Why a handshake was refused. */
@Serializable
enum class RemoteHandshakeFailureCode {
    // A refusal travels as RemoteHandshakeFailure with one of these codes, a message, the failure
    // time and a retryable flag. That flag is a separate field, and these types do not derive it
    // from the code. Codes are encoded by constant name, so renaming one, such as
    // HANDSHAKE_RATE_LIMITED, changes what devices receive. A failure is keyed by handshakeId
    // alone, with no sessionId field.
    REMOTE_NOT_AUTHORIZED,
    HOST_IDENTITY_UNAVAILABLE,
    UNSUPPORTED_PROTOCOL,
    HANDSHAKE_REPLAY,
    HANDSHAKE_EXPIRED,
    DEVICE_NOT_TRUSTED,
    DEVICE_REVOKED,
    DEVICE_SUSPENDED,
    DEVICE_CREDENTIAL_VERSION_MISMATCH,
    INVALID_DEVICE_IDENTITY,
    INVALID_EPHEMERAL_KEY,
    HANDSHAKE_RATE_LIMITED,
    KEY_DERIVATION_FAILED,
    TRANSCRIPT_MISMATCH,
    DEVICE_KEY_CONFIRMATION_MISMATCH,
    DEVICE_RESTART_DETECTED,
    INTERNAL_ERROR,
}

/** A refused handshake. */
@Serializable
data class RemoteHandshakeFailure(
    val handshakeId: String,
    val code: RemoteHandshakeFailureCode,
    val message: String,
    val retryable: Boolean,
    val failedAt: Instant,
)

// ── Remote operations ───────────────────────────────────────────────

/** Error codes of a remote operation envelope. */
@Serializable
enum class RemoteOperationErrorCode {
    /**
     * RemoteOperationResponseDto carries an HTTP-style Int status plus this optional errorCode,
     * which defaults to null, so a success can leave it out. The two are separate fields, and
     * nothing here maps a status number to a code. The response has operationId and idempotencyKey
     * fields named like the request's, which are the only link between the two. The request's
     * expiresAt is an Instant, and these types leave unstated when OPERATION_EXPIRED is chosen.
     */
    OPERATION_EXPIRED,
    INTERNAL_ERROR,
    PERMISSION_DENIED,
    NOT_FOUND,
    VALIDATION,
    OPERATION_CONFLICT,
    DEVICE_REVOKED,
    DEVICE_SUSPENDED,
    HOST_UNAVAILABLE,
    UNKNOWN_OPERATION,
}

/** One API call a device sends through an encrypted remote session. */
@Serializable
data class RemoteOperationRequestDto(
    val operationId: String,
    val idempotencyKey: String,
    val method: String,
    val path: String,
    val bodyJson: String? = null,
    val correlationId: String? = null,
    val expiresAt: Instant,
)

/** The host's answer to a [RemoteOperationRequestDto]. */
@Serializable
data class RemoteOperationResponseDto(
    val operationId: String,
    val idempotencyKey: String,
    val status: Int,
    val bodyJson: String? = null,
    val errorCode: RemoteOperationErrorCode? = null,
    val correlationId: String? = null,
    val completedAt: Instant,
)

// ── DTOs served by remote operations ────────────────────────────────

/** An agent profile. */
@Serializable
data class AgentProfileDto(
    val id: String,
    // Added by the conversation area (AgentService fills them from agent_definition).
    val name: String = "",
    val role: String = "",
    val persona: String = "",
    val avatarColor: String = "",
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = true,
)

/** Changes to an agent profile. */
@Serializable
data class UpdateAgentRequest(
    val displayName: String? = null,
    // Added by the conversation area: a null field is left unchanged.
    val role: String? = null,
    val persona: String? = null,
    val avatarColor: String? = null,
    val modelId: String? = null,
)

/** An answer to an open agent question; the question id comes from the path. */
@Serializable
data class AnswerQuestionRequestV2(
    val questionId: String = "",
    val answer: String = "",
    val selectedOptions: List<String> = emptyList(),
    val idempotencyKey: String? = null,
)

/** A decision on an approval request; the actor is the authenticated principal. */
@Serializable
data class DecideApprovalRequest(
    val decision: String,
    val reason: String? = null,
    val idempotencyKey: String? = null,
)

/** A model the host can run. */
@Serializable
data class ModelDefinitionDto(
    val id: String,
    // Added by the conversation area (ModelRegistry fills them from model_definition).
    val providerId: String = "",
    val modelId: String = "",
    val displayName: String = "",
    val executionLocation: ExecutionLocation = ExecutionLocation.LOCAL,
    val capabilities: ModelCapabilityDto = ModelCapabilityDto(),
    val available: Boolean = false,
    val healthStatus: HealthStatus = HealthStatus.UNAVAILABLE,
)

/** Assigns a model at a level (agent definition or conversation). */
@Serializable
data class SetModelAssignmentRequest(
    val idempotencyKey: String,
    val level: String,
    val modelId: String,
    val agentDefinitionId: String? = null,
    val conversationId: String? = null,
)

/** The assignment created by a [SetModelAssignmentRequest]. */
@Serializable
data class SetModelAssignmentResponse(
    val id: String,
)

/** A mental-thinking record. */
@Serializable
data class MentalThinkingRecordDto(
    val id: String,
    val type: String = "",
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val state: String = "",
    val workspaceId: String? = null,
    val visibility: String = "",
    val tags: List<String> = emptyList(),
    val updatedAt: String? = null,
)

/** A mental-thinking permission of an agent. */
@Serializable
data class MentalThinkingPermissionDto(
    val agentId: String,
    val id: String = "",
    val capability: String = "",
    val workspaceId: String? = null,
    val restrictedRecordIds: List<String> = emptyList(),
    val grantedAt: String? = null,
)

/** A mental-thinking search query. */
@Serializable
data class MentalThinkingSearchRequest(
    val query: String,
)

/** Records matching a [MentalThinkingSearchRequest]. */
@Serializable
data class MentalThinkingSearchResponse(
    val records: List<MentalThinkingRecordDto> = emptyList(),
)

/** A skill in the skill list. */
@Serializable
data class SkillSummaryDto(
    val id: String,
    val workspaceId: String = "",
    val name: String = "",
    val purpose: String = "",
    val category: String = "",
    val status: String = "",
    val visibility: String = "",
    val currentPublishedVersionId: String? = null,
    val draftVersionId: String? = null,
)

/** One skill with its details. */
@Serializable
data class SkillDetailDto(
    val id: String,
    val workspaceId: String = "",
    val name: String = "",
    val purpose: String = "",
    val category: String = "",
    val owner: String = "",
    val scope: String = "",
    val status: String = "",
    val visibility: String = "",
    val currentPublishedVersionId: String? = null,
    val draftVersionId: String? = null,
    val version: String? = null,
    val lifecycle: String? = null,
    val instructions: String? = null,
)

/** Submits a skill for review. */
@Serializable
data class SubmitForReviewRequest(
    val note: String? = null,
)

/** Approves and publishes a skill. */
@Serializable
data class PublishSkillRequest(
    val note: String? = null,
)

/** The published skill. */
@Serializable
data class PublishSkillResponse(
    val skillId: String,
    val versionId: String = "",
    val version: String = "",
)

/** A git worktree of a session. */
@Serializable
data class WorktreeDto(
    val id: String,
    val repositoryId: String = "",
    val sessionId: String? = null,
    val agentRunId: String? = null,
    val branch: String = "",
    val canonicalPath: String = "",
    val baseBranch: String? = null,
    val currentHead: String? = null,
    val status: String = "",
    val dirty: Boolean = false,
)

/**
 * Bytes a phone signs with its device key for [PairingDeviceRegistrationRequest.identityProof]:
 * a label line and the request's identity fields, one per line, UTF-8.
 */
object PairingIdentityProofTranscript {
    // The signed bytes are a label built from protocolVersion, then hostId, hostFingerprint,
    // deviceId, displayName, devicePublicKeyB64, deviceFingerprint, deviceCredentialVersion in
    // decimal and pairingToken. That makes nine lines joined by single newlines, UTF-8, with no
    // trailing newline. For protocolVersion 1 and credential version 4, the first line ends in v1
    // and the eighth line is 4. identityProof is left out because it is the signature made over
    // these bytes and cannot cover itself. A change to any listed field, the display name
    // included, changes the bytes, so an existing proof no longer matches them.
    fun encode(request: PairingDeviceRegistrationRequest): ByteArray = with(request) {
        // with(request) makes the request the receiver, so its fields are named bare inside the
        // list. The list order is the signing order, and the phone builds the same bytes on its
        // side, so a field inserted or moved on one side only breaks verification of every
        // registration.
        listOf(
            "colter-pairing-v$protocolVersion", hostId, hostFingerprint, deviceId, displayName,
            devicePublicKeyB64, deviceFingerprint, deviceCredentialVersion.toString(), pairingToken,
        ).joinToString("\n").encodeToByteArray()
    }
}
