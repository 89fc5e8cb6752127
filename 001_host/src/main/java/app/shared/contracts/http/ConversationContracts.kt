/*
 * Declares the kotlinx-serializable HTTP bodies and enums for conversations, messages, members,
 * agent runs, coordination turns, attachments and providers. Enums travel as their constant names,
 * and Instant fields as ISO-8601 strings. Under default Json settings, a field with a default may
 * be left out of incoming JSON, but one without a default, even a nullable one such as
 * AttachmentDto.messageId, must be present. The idempotencyKey fields have no default, so a
 * request body without one fails to decode. CoordinationTurnParticipantDto and
 * CoordinationTurnStateDto are also embedded in the realtime CoordinationTurnUpdated event, so
 * changing them changes that event as well.
 */
package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Error body every handler answers with: a machine [code], a readable [message], optional [details]. */
@Serializable
data class ErrorResponse(
    val code: String,
    val message: String,
    val details: String? = null,
)

// ---- Conversations ----

/** Shape of a conversation: a one-to-one agent chat, a group or a project room. */
@Serializable
enum class ConversationType { ONE_TO_ONE, GROUP, PROJECT_ROOM }

/** Kind of a message in the timeline. */
@Serializable
enum class MessageKind { HUMAN, AGENT, SYSTEM, ERROR }

/** Presence of an agent. */
@Serializable
enum class PresenceDto { ONLINE, BUSY, OFFLINE }

/** What a conversation is executing right now. */
@Serializable
enum class ExecutionStateDto { IDLE }

/** Where the agent models of a conversation run. */
@Serializable
enum class ModelStateDto { UNKNOWN, LOCAL, CLOUD, MIXED }

/** One agent as listed in the agent picker and resolved for runs. */
@Serializable
data class AgentSummaryDto(
    val id: String,
    val name: String,
    val role: String,
    val persona: String,
    val avatarColor: String,
    val presence: PresenceDto,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean,
    val isVisionCapable: Boolean = false,
)

/** A member as shown in the conversation list. */
@Serializable
data class MemberSummaryDto(
    val id: String,
    val kind: MemberKind,
    val name: String,
    val avatarColor: String?,
    val role: String?,
    val isLocal: Boolean,
    val presence: PresenceDto,
)

/** A member as shown in the conversation detail. */
@Serializable
data class ConversationMemberDto(
    val id: String,
    val conversationId: String,
    val kind: MemberKind,
    val refId: String,
    val name: String,
    val avatarColor: String?,
    val role: String?,
    val persona: String?,
    val modelId: String?,
    val modelName: String?,
    val isLocal: Boolean,
    val presence: PresenceDto,
    val joinedAt: Instant,
)

/** One row of the conversation list. */
@Serializable
data class ConversationDto(
    val conversationId: String,
    val workspaceId: String,
    val title: String,
    val type: ConversationType,
    val isGroup: Boolean,
    val lastActivityAt: Instant,
    val pinned: Boolean,
    val muted: Boolean,
    val archived: Boolean,
    val unreadCount: Int,
    val lastMessagePreview: String?,
    val lastMessageAt: Instant?,
    val activeAgentCount: Int,
    val members: List<MemberSummaryDto>,
    val executionState: ExecutionStateDto,
    val modelState: ModelStateDto,
)

/** One conversation with its members and the caller's state in it. */
@Serializable
data class ConversationDetailDto(
    val conversationId: String,
    val workspaceId: String,
    val title: String,
    val type: ConversationType,
    val isGroup: Boolean,
    val createdAt: Instant,
    val lastActivityAt: Instant,
    val pinned: Boolean,
    val muted: Boolean,
    val archived: Boolean,
    val unreadCount: Int,
    val lastReadMessageId: String?,
    val members: List<ConversationMemberDto>,
    val activeInstruction: String? = null,
    val activeSession: String? = null,
    val executionState: ExecutionStateDto,
    val modelState: ModelStateDto,
)

/** An agent a message is assigned to, under an instruction. */
@Serializable
data class AssignmentDto(
    val agentId: String,
    val instructionId: String,
)

/** One message of a conversation. */
@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val authorId: String,
    val authorKind: MemberKind,
    val authorName: String,
    val authorAvatarColor: String? = null,
    val kind: MessageKind,
    val body: String,
    val mentions: List<String> = emptyList(),
    val assignment: AssignmentDto? = null,
    val attachmentsEnabled: Boolean = false,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = false,
    val waitingForUser: Boolean = false,
    val blocked: Boolean = false,
    val agentRunId: String? = null,
    val createdAt: Instant,
    val streamingState: String? = null,
    val failed: Boolean = false,
    val runAttributed: Boolean = false,
)

/** Request to create a conversation of a [type] with the given agents; [idempotencyKey] makes a retry replay. */
@Serializable
data class CreateConversationRequest(
    val idempotencyKey: String,
    val type: ConversationType,
    val title: String? = null,
    val memberAgentIds: List<String> = emptyList(),
)

/** Id of the conversation a create call made. */
@Serializable
data class CreateConversationResponse(val conversationId: String)

/** Patch of a conversation: a null field is left unchanged. */
@Serializable
data class UpdateConversationRequest(
    val title: String? = null,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
)

/** A message to post to a conversation; [idempotencyKey] makes a retry replay. */
@Serializable
data class PostMessageRequest(
    val conversationId: String = "",
    val body: String,
    val mentions: List<String> = emptyList(),
    val assignedAgentId: String? = null,
    val idempotencyKey: String,
    val attachmentIds: List<String> = emptyList(),
)

/** Id of the message a post created. */
@Serializable
data class PostMessageResponse(val messageId: String)

/** Marks a conversation read for the caller, up to [lastReadMessageId] or, when null, up to the latest message. */
@Serializable
data class MarkReadRequest(
    val conversationId: String,
    val lastReadMessageId: String? = null,
)

/** Adds the agent [agentId] as a member of a conversation. */
@Serializable
data class AddMemberRequest(val agentId: String)

// ---- Agent runs ----

/** Status of an agent run. */
@Serializable
enum class AgentRunStatusDto {
    // Serialized by name, so declaration order does not affect the JSON. Under default settings, a
    // client that receives a constant it does not know fails to decode the enclosing object. The
    // enum appears as the required AgentRunDto.status and as the nullable status of
    // CoordinationTurnParticipantDto and StartAgentResponseResponse, so adding a constant changes
    // all three payloads.
    QUEUED, STARTING, UNDERSTANDING, PLANNING, WAITING_FOR_DEPENDENCY, RUNNING, STREAMING,
    STOPPING, PAUSING, PAUSED, WAITING_FOR_USER, COMPLETED, FAILED, CANCELLED, INTERRUPTED,
}

/** Role of a run inside an orchestration. */
@Serializable
enum class AgentRunRoleDto { PRIMARY }

/** One agent run answering a trigger message. */
@Serializable
data class AgentRunDto(
    val id: String,
    val conversationId: String,
    val agentId: String,
    val agentName: String,
    val modelId: String,
    val modelName: String,
    val isLocal: Boolean,
    val status: AgentRunStatusDto,
    val triggerMessageId: String,
    val responseMessageId: String? = null,
    val progress: Double,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val failureReason: String? = null,
    val instructionId: String? = null,
    val parentRunId: String? = null,
    val role: AgentRunRoleDto = AgentRunRoleDto.PRIMARY,
    val lastHeartbeatAt: Instant? = null,
    val progressSummary: String? = null,
    val blocked: Boolean = false,
    val warnings: List<String> = emptyList(),
)

/** State of a multi-agent coordination turn. */
@Serializable
enum class CoordinationTurnStateDto { IN_PROGRESS, COMPLETED, HALTED }

/** One agent of a coordination turn, in plan order, with its run once started. */
@Serializable
data class CoordinationTurnParticipantDto(
    val agentId: String,
    val agentName: String,
    val avatarColor: String? = null,
    val runId: String? = null,
    val status: AgentRunStatusDto? = null,
)

/** Timeline of a multi-agent answer to one trigger message. */
@Serializable
data class CoordinationTurnDto(
    val participants: List<CoordinationTurnParticipantDto>,
    val state: CoordinationTurnStateDto,
    val activeIndex: Int?,
)

// ---- Attachments ----

/** Kind of an attachment, chosen from its file name and MIME type. */
@Serializable
enum class AttachmentKindDto { IMAGE, SCREENSHOT, PDF, FILE, BINARY }

/** Storage state of an attachment. */
@Serializable
enum class AttachmentStateDto { READY }

/** Progress of the vision analysis of an image attachment and whether a local or cloud model did it. */
@Serializable
enum class VisionAnalysisStatus { NONE, WAITING, UNAVAILABLE, LOCAL, CLOUD, FAILED }

/** One stored attachment of a conversation. */
@Serializable
data class AttachmentDto(
    val id: String,
    val conversationId: String,
    val messageId: String?,
    val kind: AttachmentKindDto,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val width: Int?,
    val height: Int?,
    val hasThumbnail: Boolean,
    val state: AttachmentStateDto,
    val visionAnalysisStatus: VisionAnalysisStatus,
    val visionModelId: String?,
    val visionModelName: String?,
    val visionIsLocal: Boolean?,
    val failureReason: String?,
    val uploaderId: String,
    val createdAt: Instant,
)

/** Body of the analyze call; it carries nothing the handler reads. */
@Serializable
class AnalyzeAttachmentRequest

// ---- Providers and models ----

/** Where a model provider runs: on this machine or in the cloud. */
@Serializable
enum class ExecutionLocation { LOCAL, CLOUD }

/** Health of a model provider or model as last checked. */
@Serializable
enum class HealthStatus { ONLINE, DEGRADED, OFFLINE, UNAVAILABLE }

/** Whether a provider keeps data local or may send it to the cloud. */
@Serializable
enum class PrivacyClassification { LOCAL_ONLY, CLOUD }

/** Kind of a model provider: Ollama or Azure AI Foundry. */
@Serializable
enum class ProviderType { OLLAMA, AZURE_AI_FOUNDRY }

/** What a model can do. */
@Serializable
data class ModelCapabilityDto(
    val textGeneration: Boolean = false,
    val toolUse: Boolean = false,
    val vision: Boolean = false,
    val jsonOutput: Boolean = false,
    val embeddings: Boolean = false,
    val codingSuitable: Boolean = false,
)

/** Removal of a provider, keyed so a retry replays the first answer. */
@Serializable
data class RemoveProviderRequest(val idempotencyKey: String)

/** Explicit start of an agent reply to [triggerMessageId]; [idempotencyKey] makes retries replay. */
@Serializable
data class StartAgentResponseRequest(
    val triggerMessageId: String,
    val assignedAgentId: String? = null,
    val idempotencyKey: String,
)

/** The run a start created, or the existing run and its [status] when the key was seen before. */
@Serializable
data class StartAgentResponseResponse(
    val runId: String,
    val status: AgentRunStatusDto? = null,
)

/** Stop of the run [runId]. */
@Serializable
data class StopAgentResponseRequest(
    val runId: String,
    val idempotencyKey: String,
)

/** Caption of an analyzed image and the model that wrote it. */
@Serializable
data class AnalyzeAttachmentResponse(
    val caption: String,
    val isLocal: Boolean,
    val modelId: String,
    val modelName: String,
)

/** A provider to add; [apiKey] goes to the secure credential store, never to the database. */
@Serializable
data class AddProviderRequest(
    val type: ProviderType,
    val label: String,
    val endpoint: String? = null,
    val deploymentName: String? = null,
    val apiKey: String? = null,
)

/** Answer of a provider removal. */
@Serializable
data class RemoveProviderResponse(
    val providerId: String,
    val removed: Boolean = true,
)
