/*
 * Defines the serializable shapes the host and its clients exchange for sessions, scope claims,
 * tool output, approvals, instructions, agent questions, coordination messages, activity items and
 * context pointers. The types have no behaviour and are encoded with kotlinx.serialization, with
 * Instant values from kotlinx.datetime. Enum constants are encoded by name, so renaming a constant
 * changes the wire format. Under the default Json configuration, a nullable field with no default
 * must still be present in incoming JSON, even as null. A field with a default may be left out.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Sessions
// ---------------------------------------------------------------------------

/** Lifecycle status of a work session. */
@Serializable
enum class SessionStatusDto {
    /**
     * SessionSummaryDto carries isWaitingFromUser and isBlocked as separate booleans next to this
     * status. Nothing in these types derives them from WAITING_FOR_USER or BLOCKED, so whoever
     * builds a summary must set both consistently.
     */
    CREATED,
    ACTIVE,
    PAUSED,
    WAITING_FOR_USER,
    BLOCKED,
    INTERRUPTED,
    COMPLETED,
    FAILED,
    CANCELLED,
    ARCHIVED,
}

/** One session row as listed to clients. */
@Serializable
data class SessionSummaryDto(
    val id: String,
    val conversationId: String?,
    val instructionId: String?,
    val ownerAgentId: String?,
    val status: SessionStatusDto,
    val repositoryId: String?,
    val branch: String?,
    val worktreeId: String?,
    val objective: String?,
    val isWaitingFromUser: Boolean,
    val isBlocked: Boolean,
)

// ---------------------------------------------------------------------------
// Scope claims
// ---------------------------------------------------------------------------

/** What a scope claim covers. */
@Serializable
enum class ClaimTypeDto {
    /**
     * FILE is the only claim type, so a request whose claimType holds any other name fails to
     * decode under kotlinx.serialization rather than falling back to a default.
     */
    FILE,
}

/** How a scope claim shares its path with other claims. */
@Serializable
enum class ClaimModeDto {
    /**
     * CreateScopeClaimRequest gives claimMode no default, so every claim request must name one of
     * these modes explicitly.
     */
    SHARED_READ,
    SHARED_READ_WRITE,
    EXCLUSIVE,
}

/** Lifecycle status of a scope claim. */
@Serializable
enum class ScopeClaimStatusDto {
    /**
     * ScopeClaimDto keeps lastHeartbeatAt and expiresAt as nullable fields beside this status.
     * These types do not compute EXPIRED from them; the status is whatever the sender stored.
     */
    REQUESTED,
    ACTIVE,
    CONFLICTED,
    TRANSFERRING,
    RELEASED,
    EXPIRED,
}

/** A stored scope claim. */
@Serializable
data class ScopeClaimDto(
    val id: String,
    val agentRunId: String,
    val sessionId: String?,
    val repositoryId: String?,
    val worktreeId: String?,
    val claimType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val canonicalPath: String,
    val resolvedPaths: List<String>,
    val reason: String?,
    val status: ScopeClaimStatusDto,
    val lastHeartbeatAt: Instant?,
    val expiresAt: Instant?,
    val createdAt: Instant,
)

/** Request to claim a path for an agent run. */
@Serializable
data class CreateScopeClaimRequest(
    val agentRunId: String,
    val claimType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val canonicalPath: String,
    val sessionId: String? = null,
    val repositoryId: String? = null,
    val worktreeId: String? = null,
    val reason: String? = null,
)

/** Outcome of a claim request: ACTIVE, or CONFLICTED with the claim it met. */
@Serializable
data class CreateScopeClaimResponse(
    val claimId: String,
    val status: ScopeClaimStatusDto,
    val conflictingClaimId: String? = null,
)

// ---------------------------------------------------------------------------
// Tools
// ---------------------------------------------------------------------------

/** Output of one tool process, with secrets redacted from both streams. */
@Serializable
data class ToolOutputDto(
    val exitCode: Int,
    val stdoutRedacted: String?,
    val stderrRedacted: String?,
    val artifacts: List<String> = emptyList(),
)

// ---------------------------------------------------------------------------
// Approvals
// ---------------------------------------------------------------------------

/** Decision state of an approval request. */
@Serializable
enum class ApprovalStateDto {
    /**
     * In ApprovalRequestDto, decidedBy, decisionReason and decidedAt are nullable. A request still
     * in REQUESTED can therefore be sent with all three null and filled in once it reaches a
     * decision state.
     */
    REQUESTED,
    APPROVED,
    REJECTED,
    EXPIRED,
}

/** A stored approval request. */
@Serializable
data class ApprovalRequestDto(
    val id: String,
    val kind: String,
    val targetId: String,
    val agentRunId: String?,
    val requestedBy: String,
    val summary: String,
    val state: ApprovalStateDto,
    val decidedBy: String?,
    val decisionReason: String?,
    val createdAt: Instant,
    val decidedAt: Instant?,
    val expiresAt: Instant?,
)

// ---------------------------------------------------------------------------
// Instructions, questions, coordination and activity
// ---------------------------------------------------------------------------

/** Lifecycle state of an instruction. */
@Serializable
enum class InstructionStateDto {
    /**
     * This is the state field of InstructionResponse. InstructionStageDto is a separate axis,
     * reported in the stage field and in each InstructionProgressEvent, so the two are read
     * independently.
     */
    PROPOSED,
    QUEUED,
    UNDERSTANDING,
    PLANNING,
    READY,
    QUEUED_FOR_EXECUTION,
    RUNNING,
    WAITING_FOR_DEPENDENCY,
    WAITING_FOR_USER,
    CONSOLIDATING,
    PAUSED,
    BLOCKED,
    REASSIGNING,
    STALE,
    RECOVERING,
    COMPLETED,
    FAILED,
    CANCELLED,
}

/** Progress stage of an instruction. */
@Serializable
enum class InstructionStageDto {
    /**
     * PROPOSED is the only stage, so a stage field carrying any other name fails to decode in both
     * InstructionResponse and InstructionProgressEvent.
     */
    PROPOSED,
}

/** Kind of dependency between two agent runs. */
@Serializable
enum class DependencyTypeDto {
    /**
     * This is the type of a DependencyEdgeDto linking fromRunId and toRunId within one
     * instruction. On that edge, resolvedAt defaults to null, so an unresolved edge may omit it
     * entirely.
     */
    REQUIRES_COMPLETION_OF,
}

/** A dependency edge between two runs of one instruction. */
@Serializable
data class DependencyEdgeDto(
    val id: String,
    val instructionId: String,
    val fromRunId: String,
    val toRunId: String,
    val type: DependencyTypeDto,
    val resolved: Boolean,
    val createdAt: Instant,
    val resolvedAt: Instant? = null,
)

/** A skill version pinned for an instruction. */
@Serializable
data class SelectedSkillVersionDto(
    val skillId: String,
    val skillVersionId: String,
    val version: String,
)

/** An instruction as stored. */
@Serializable
data class InstructionResponse(
    val id: String,
    val conversationId: String,
    val originatingMessageId: String,
    val requestedByUserId: String,
    val summary: String,
    val fullReference: String,
    val assignedAgentIds: List<String>,
    val coordinatingParentAgentId: String?,
    val selectedSkillVersions: List<SelectedSkillVersionDto>,
    val dependencies: List<DependencyEdgeDto>,
    val state: InstructionStateDto,
    val stage: InstructionStageDto,
    val priority: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
    val failureDetails: String?,
    val evidenceReferences: List<String>,
    val version: Long,
)

/** One recorded stage transition of an instruction. */
@Serializable
data class InstructionProgressEvent(
    val id: String,
    val instructionId: String,
    val stage: InstructionStageDto,
    val note: String?,
    val occurredAt: Instant,
)

/** How an agent question expects to be answered. */
@Serializable
enum class AnswerTypeDto {
    /**
     * AgentQuestionResponse still carries the options and suggestedAnswers lists whatever the
     * answer type. Senders may pass empty lists for free-text questions, but neither list may be
     * null.
     */
    FREE_TEXT,
}

/** Status of an agent question. */
@Serializable
enum class QuestionStatusDto {
    /**
     * AgentQuestionResponse pairs this status with a nullable resolvedAt and deferredTo. An OPEN
     * question can be encoded with both null.
     */
    OPEN,
    ANSWERED,
}

/** Code location an agent question refers to. */
@Serializable
data class QuestionCodeContextDto(
    val path: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val snippet: String? = null,
)

/** A question an agent asked the user. */
@Serializable
data class AgentQuestionResponse(
    val id: String,
    val instructionId: String,
    val agentRunId: String,
    val agentId: String,
    val question: String,
    val answerType: AnswerTypeDto,
    val options: List<String>,
    val codeContext: QuestionCodeContextDto?,
    val suggestedAnswers: List<String>,
    val status: QuestionStatusDto,
    val askedAt: Instant,
    val resolvedAt: Instant?,
    val deferredTo: String?,
)

/** Kind of a coordination message between agents. */
@Serializable
enum class CoordinationKindDto {
    /**
     * CoordinationMessageDto makes toAgentId and toAgentName nullable, so a message of this kind
     * may carry no single recipient. fromAgentId and fromAgentName are always required.
     */
    ASSIGNMENT,
}

/** A coordination message between agents of one conversation. */
@Serializable
data class CoordinationMessageDto(
    val id: String,
    val conversationId: String,
    val instructionId: String,
    val fromAgentId: String,
    val fromAgentName: String,
    val toAgentId: String?,
    val toAgentName: String?,
    val kind: CoordinationKindDto,
    val body: String,
    val createdAt: Instant,
)

/** Kind of an activity feed item. */
@Serializable
enum class ActivityKindDto {
    /**
     * ActivityItemDto pairs this kind with refId, which is required, and a requiresUserAction
     * flag. resolvedAt stays nullable for items still open.
     */
    AGENT_RUN_STARTED,
}

/** One activity feed item of a conversation. */
@Serializable
data class ActivityItemDto(
    val id: String,
    val conversationId: String,
    val instructionId: String?,
    val kind: ActivityKindDto,
    val priority: Int,
    val refId: String,
    val summary: String,
    val detail: String?,
    val requiresUserAction: Boolean,
    val occurredAt: Instant,
    val resolvedAt: Instant?,
)

// ---------------------------------------------------------------------------
// Context
// ---------------------------------------------------------------------------

/** The active compaction and manifest of one context target. */
@Serializable
data class ActiveContextPointerDto(
    val targetType: String,
    val targetId: String,
    val activeCompactionId: String?,
    val activeManifestId: String?,
    val updatedAt: Instant,
)
