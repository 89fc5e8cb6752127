/*
 * Defines the wire form of realtime events. An EventEnvelope pairs an EventType with a sealed
 * EventPayload, and kotlinx.serialization picks the payload subclass from its @SerialName value.
 * Nothing in these types ties a type constant to a payload class: the sender picks both, so a
 * client has to read the payload's discriminator rather than infer it from type. The constant
 * names and the SerialName strings are both wire values, so renaming either breaks clients that
 * still send or expect the old text. occurredAt travels as an ISO-8601 string.
 */
package app.shared.contracts.events

import app.shared.contracts.http.CoordinationTurnParticipantDto
import app.shared.contracts.http.CoordinationTurnStateDto
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kind of a realtime event pushed to connected clients. */
@Serializable
enum class EventType {
    /**
     * Constants are encoded by name. Under default Json settings, a client that decodes a name it
     * does not know fails on the whole envelope.
     */
    HEARTBEAT,
    SESSION_ACTIVATED,
    CONVERSATION_CREATED,
    CONVERSATION_UPDATED,
    CONVERSATION_ARCHIVED,
    MEMBER_ADDED,
    MEMBER_REMOVED,
    MESSAGE_POSTED,
    MESSAGE_UPDATED,
    READ_STATE_CHANGED,
    AGENT_RUN_STATE_CHANGED,
    /**
     * Its payload class carries the text piece in delta, together with a Long seq.
     */
    AGENT_RESPONSE_CHUNK,
    AGENT_RESPONSE_COMPLETED,
    AGENT_RESPONSE_FAILED,
    AGENT_RUN_INTERRUPTED,
    /**
     * Its payload, CoordinationTurnUpdated, embeds the HTTP coordination DTOs, so those shapes are
     * part of this event too.
     */
    COORDINATION_TURN_UPDATED,
    ATTACHMENT_UPLOAD_CREATED,
    ATTACHMENT_READY,
    ATTACHMENT_REMOVED,
    ATTACHMENT_FAILED,
    ATTACHMENT_ANALYSIS_STARTED,
    ATTACHMENT_ANALYSIS_COMPLETED,
    ATTACHMENT_ANALYSIS_FAILED,
    /**
     * The SCOPE_CLAIM_* constants and the ScopeClaim* payload classes do not match one for one by
     * name; the sender decides which payload goes with each.
     */
    SCOPE_CLAIM_REQUESTED,
    SCOPE_CLAIM_ACTIVE,
    SCOPE_CLAIM_CONFLICT,
    SCOPE_CLAIM_RELEASED,
    SCOPE_CLAIM_EXPIRED,
    SCOPE_CLAIM_REVOKED,
    /**
     * Every module-operation payload carries operationId, tenantId, moduleId, capabilityId and
     * callerId.
     */
    MODULE_OPERATION_STARTED,
    MODULE_OPERATION_WAITING_APPROVAL,
    MODULE_OPERATION_COMPLETED,
    MODULE_OPERATION_FAILED,
}

/** One realtime event: its [type], when it happened and its typed [payload]. */
@Serializable
data class EventEnvelope(
    val type: EventType,
    val occurredAt: Instant,
    val payload: EventPayload,
)

/** Body of an [EventEnvelope]; the subclass is named by the "kind" discriminator. */
@Serializable
sealed class EventPayload {
    /**
     * A data object has no fields, so it encodes as the discriminator alone and decodes to the
     * single Heartbeat instance.
     */
    @Serializable @SerialName("Heartbeat")
    data object Heartbeat : EventPayload()

    /**
     * appliedIds has no default, so the key must be present even when the list is empty.
     */
    @Serializable @SerialName("MobileSyncApplied")
    data class MobileSyncApplied(val deviceId: String, val appliedIds: List<String>) : EventPayload()

    @Serializable @SerialName("ConversationCreated")
    data class ConversationCreated(val conversationId: String, val conversationType: String) : EventPayload()

    @Serializable @SerialName("ConversationArchived")
    data class ConversationArchived(val conversationId: String, val archived: Boolean) : EventPayload()

    /**
     * Every field except conversationId defaults to null, so a payload carrying any subset of them
     * still decodes.
     */
    @Serializable @SerialName("ConversationUpdated")
    data class ConversationUpdated(
        val conversationId: String,
        val title: String? = null,
        val pinned: Boolean? = null,
        val muted: Boolean? = null,
    ) : EventPayload()

    @Serializable @SerialName("MemberAdded")
    data class MemberAdded(val conversationId: String, val memberId: String, val refId: String, val memberKind: String) : EventPayload()

    @Serializable @SerialName("MemberRemoved")
    data class MemberRemoved(val conversationId: String, val memberId: String, val refId: String) : EventPayload()

    @Serializable @SerialName("MessagePosted")
    data class MessagePosted(val messageId: String, val conversationId: String, val authorId: String) : EventPayload()

    @Serializable @SerialName("MessageUpdated")
    data class MessageUpdated(val messageId: String, val conversationId: String) : EventPayload()

    /**
     * lastReadMessageId is nullable but has no default, so under default Json settings its key
     * must still be present, with null when unset.
     */
    @Serializable @SerialName("ReadStateChanged")
    data class ReadStateChanged(val conversationId: String, val unreadCount: Int, val lastReadMessageId: String?) : EventPayload()

    @Serializable @SerialName("AgentRunStateChanged")
    data class AgentRunStateChanged(val runId: String, val conversationId: String, val status: String, val progress: Double) : EventPayload()

    /**
     * Carries the same three ids as AgentResponseCompleted; here messageId is required, while
     * AgentResponseFailed allows null.
     */
    @Serializable @SerialName("AgentResponseChunk")
    data class AgentResponseChunk(
        val runId: String,
        val conversationId: String,
        val messageId: String,
        val seq: Long,
        val delta: String,
    ) : EventPayload()

    @Serializable @SerialName("AgentResponseCompleted")
    data class AgentResponseCompleted(val runId: String, val conversationId: String, val messageId: String, val body: String) : EventPayload()

    /**
     * messageId may be null, but partial and reason are required strings, possibly empty.
     */
    @Serializable @SerialName("AgentResponseFailed")
    data class AgentResponseFailed(
        val runId: String,
        val conversationId: String,
        val messageId: String?,
        val partial: String,
        val reason: String,
    ) : EventPayload()

    @Serializable @SerialName("AgentRunInterrupted")
    data class AgentRunInterrupted(val runId: String, val conversationId: String, val partial: String) : EventPayload()

    /**
     * activeIndex is nullable without a default, so its key is required, as in
     * CoordinationTurnDto.
     */
    @Serializable @SerialName("CoordinationTurnUpdated")
    data class CoordinationTurnUpdated(
        val conversationId: String,
        val turnId: String,
        val participants: List<CoordinationTurnParticipantDto>,
        val state: CoordinationTurnStateDto,
        val activeIndex: Int?,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentUploadCreated")
    data class AttachmentUploadCreated(val attachmentId: String, val conversationId: String, val fileName: String) : EventPayload()

    /**
     * thumbnail defaults to null and may be omitted, while hasThumbnail is required, so the two
     * are sent independently.
     */
    @Serializable @SerialName("AttachmentReady")
    data class AttachmentReady(
        val attachmentId: String,
        val conversationId: String,
        val thumbnail: String? = null,
        val sha256: String,
        val hasThumbnail: Boolean,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentRemoved")
    data class AttachmentRemoved(val attachmentId: String, val conversationId: String) : EventPayload()

    @Serializable @SerialName("AttachmentFailed")
    data class AttachmentFailed(val attachmentId: String, val conversationId: String, val reason: String) : EventPayload()

    /**
     * Started and Completed both carry isLocal and modelId; Completed adds modelName and a
     * messageId.
     */
    @Serializable @SerialName("AttachmentAnalysisStarted")
    data class AttachmentAnalysisStarted(
        val attachmentId: String,
        val conversationId: String,
        val isLocal: Boolean,
        val modelId: String,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentAnalysisCompleted")
    data class AttachmentAnalysisCompleted(
        val attachmentId: String,
        val conversationId: String,
        val isLocal: Boolean,
        val modelId: String,
        val modelName: String,
        val messageId: String,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentAnalysisFailed")
    data class AttachmentAnalysisFailed(val attachmentId: String, val conversationId: String, val reason: String) : EventPayload()

    /**
     * Requested and Granted have identical fields, so only the discriminator tells them apart.
     */
    @Serializable @SerialName("ScopeClaimRequested")
    data class ScopeClaimRequested(val claimId: String, val agentId: String, val path: String, val mode: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimGranted")
    data class ScopeClaimGranted(val claimId: String, val agentId: String, val path: String, val mode: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimConflictDetected")
    data class ScopeClaimConflictDetected(val claimId: String, val conflictingClaimId: String, val path: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimReleased")
    data class ScopeClaimReleased(val claimId: String, val agentId: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimTransferred")
    data class ScopeClaimTransferred(val claimId: String, val fromAgentId: String, val toAgentId: String, val path: String) : EventPayload()

    /**
     * connectionId and correlationId are nullable without defaults, so their keys are required.
     * capabilityKey appears here and in Completed, but not in the WaitingApproval or Failed
     * payloads.
     */
    @Serializable @SerialName("ModuleOperationStarted")
    data class ModuleOperationStarted(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityId: String,
        val capabilityKey: String,
        val callerId: String,
        val callerType: String,
        val correlationId: String?,
    ) : EventPayload()

    /**
     * approvalId is a required string, unlike the nullable connectionId and correlationId.
     */
    @Serializable @SerialName("ModuleOperationWaitingApproval")
    data class ModuleOperationWaitingApproval(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityId: String,
        val callerId: String,
        val approvalId: String,
        val correlationId: String?,
    ) : EventPayload()

    @Serializable @SerialName("ModuleOperationCompleted")
    data class ModuleOperationCompleted(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityId: String,
        val capabilityKey: String,
        val callerId: String,
        val evidenceId: String,
        val correlationId: String?,
    ) : EventPayload()

    /**
     * The reason for the failure travels only as the required errorCode string.
     */
    @Serializable @SerialName("ModuleOperationFailed")
    data class ModuleOperationFailed(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityId: String,
        val callerId: String,
        val errorCode: String,
        val correlationId: String?,
    ) : EventPayload()
}
