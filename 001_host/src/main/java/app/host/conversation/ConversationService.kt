/*
 * ConversationService checks each request against ConversationRepository, writes through the
 * repository, and then sends a realtime EventEnvelope through RealtimeBroadcaster. Every public
 * method returns ServiceResult, either Ok or Failure with a ServiceErrors code and a message. The
 * current user comes from the userId lambda, which is called again at each use rather than stored.
 * Mutating methods follow the same order: validate, write, broadcast. Subscribers are only told
 * about changes that have already been written.
 */
package app.host.conversation

import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Application services for conversations.
 *
 * It enforces these invariants:
 *  - a one-to-one chat has exactly one agent, a group or project room at least one;
 *  - posting replays by [PostMessageRequest.idempotencyKey], rejecting a key reused with a different payload;
 *  - archiving marks the conversation read-only and emits a system marker plus a realtime event.
 */
class ConversationService(
    private val repository: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    /** Resolves the requesting user's id; defaults to the local user. */
    private val userId: () -> String = { DEFAULT_USER_ID },
) {
    // ---- Query ----

    fun listConversations(
        includeArchived: Boolean,
        pinnedOnly: Boolean,
        query: String?,
    ): ServiceResult<List<ConversationDto>> =
        ServiceResult.Ok(repository.listConversations(userId(), includeArchived, pinnedOnly, query))

    fun getConversation(id: String): ServiceResult<ConversationDetailDto> {
        // The detail is looked up for the current userId(), and a null from the repository becomes
        // NOT_FOUND.
        val detail = repository.getConversation(id, userId())
            ?: return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        return ServiceResult.Ok(detail)
    }

    fun listAgents(): ServiceResult<List<AgentSummaryDto>> = ServiceResult.Ok(repository.listAgents())

    // Existence is checked first, so an unknown id gives NOT_FOUND rather than an empty list.
    fun listMessages(conversationId: String): ServiceResult<List<MessageDto>> =
        if (!repository.conversationExists(conversationId)) {
            ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        } else {
            ServiceResult.Ok(repository.listMessages(conversationId))
        }

    // ---- Create ----

    /**
     * Creates a conversation. A one-to-one chat requires exactly one agent; a group or project room
     * requires at least one.
     */
    fun createConversation(req: CreateConversationRequest): ServiceResult<String> {
        // Agent ids are all checked before the type rules, so an unknown id wins. For example,
        // ONE_TO_ONE with ["a1","ghost"] fails with "unknown agent: ghost", not on the count.
        for (agentId in req.memberAgentIds) {
            if (!repository.agentExists(agentId)) {
                return ServiceResult.Failure(ServiceErrors.VALIDATION, "unknown agent: $agentId")
            }
        }
        when (req.type) {
            // Duplicates are not removed, so ONE_TO_ONE with ["a1","a1"] has size 2 and is
            // rejected.
            ConversationType.ONE_TO_ONE -> if (req.memberAgentIds.size != 1) {
                return ServiceResult.Failure(
                    ServiceErrors.VALIDATION,
                    "a one-to-one chat needs exactly one agent",
                )
            }
            // The message uses the lowercased enum name, so PROJECT_ROOM yields "a project_room
            // needs at least one agent".
            ConversationType.GROUP, ConversationType.PROJECT_ROOM -> if (req.memberAgentIds.isEmpty()) {
                return ServiceResult.Failure(
                    ServiceErrors.VALIDATION,
                    "a ${req.type.name.lowercase()} needs at least one agent",
                )
            }
        }
        // The idempotency key is only handed to the repository. Unlike postMessage, this method
        // does no replay check of its own.
        val id = repository.createConversation(
            idempotencyKey = req.idempotencyKey,
            type = req.type,
            title = req.title,
            memberAgentIds = req.memberAgentIds,
            userId = userId(),
        )
        // The broadcast follows the write, so a client reacting to the event can already read the
        // conversation.
        broadcast(
            EventType.CONVERSATION_CREATED,
            EventPayload.ConversationCreated(conversationId = id, conversationType = req.type.name),
        )
        return ServiceResult.Ok(id)
    }

    // ---- Update (title / pin / mute / archive) ----

    fun updateConversation(id: String, req: UpdateConversationRequest): ServiceResult<Unit> {
        if (!repository.conversationExists(id)) {
            return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        }
        // A false result is also reported as NOT_FOUND, for example when the row disappears
        // between the existence check and the update.
        val updated = repository.updateConversation(id, userId(), req)
        if (!updated) return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")

        // When archived is set, only the archive event and a marker are sent. A title, pinned or
        // muted change in the same request produces no CONVERSATION_UPDATED event. For example,
        // archived=false with title="X" sends ConversationArchived(archived=false) and the marker
        // "Conversation reopened".
        req.archived?.let { archived ->
            broadcast(
                EventType.CONVERSATION_ARCHIVED,
                EventPayload.ConversationArchived(conversationId = id, archived = archived),
            )
            // The marker is written straight through the repository, so it produces no
            // MESSAGE_POSTED event.
            systemMarker(id, if (archived) "Conversation archived" else "Conversation reopened")
        } ?: run {
            // This runs only when archived is null, and forwards title, pinned and muted as given,
            // including nulls for fields the request left out.
            broadcast(
                EventType.CONVERSATION_UPDATED,
                EventPayload.ConversationUpdated(
                    conversationId = id,
                    title = req.title,
                    pinned = req.pinned,
                    muted = req.muted,
                ),
            )
        }
        return ServiceResult.Ok(Unit)
    }

    // ---- Members ----

    fun addMember(conversationId: String, agentId: String): ServiceResult<Unit> {
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        }
        if (!repository.agentExists(agentId)) {
            return ServiceResult.Failure(ServiceErrors.VALIDATION, "unknown agent: $agentId")
        }
        repository.addMember(conversationId, agentId)
        // The member id in the event is derived as "m-" plus the agent id, so agent "a7" becomes
        // "m-a7".
        broadcast(
            EventType.MEMBER_ADDED,
            EventPayload.MemberAdded(conversationId, "m-$agentId", agentId, "AGENT"),
        )
        return ServiceResult.Ok(Unit)
    }

    fun removeMember(conversationId: String, agentId: String): ServiceResult<Unit> {
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        }
        // Only the conversation's existence is checked here, and the MEMBER_REMOVED event is sent
        // whatever the repository did.
        repository.removeMember(conversationId, agentId)
        broadcast(EventType.MEMBER_REMOVED, EventPayload.MemberRemoved(conversationId, "m-$agentId", agentId))
        return ServiceResult.Ok(Unit)
    }

    // ---- Messages ----

    /**
     * Posts a message. Rejected on an archived conversation; replays by [PostMessageRequest.idempotencyKey]
     * (same payload only).
     */
    fun postMessage(conversationId: String, req: PostMessageRequest): ServiceResult<String> {
        // The checks run in this order: existence, archived, blank body, assignee membership, then
        // idempotency replay. A replayed key on a conversation archived since then gets
        // STATE_CONFLICT, not the earlier message id.
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        }
        val detail = repository.getConversation(conversationId, userId())
        // A null detail, such as a row gone since the existence check, is not treated as archived
        // and falls through.
        if (detail != null && detail.archived) {
            return ServiceResult.Failure(
                ServiceErrors.STATE_CONFLICT,
                "conversation is archived; reopen it to send messages",
            )
        }
        // isBlank rejects whitespace-only bodies such as "   " as well as "".
        if (req.body.isBlank()) {
            return ServiceResult.Failure(ServiceErrors.VALIDATION, "message body is empty")
        }
        // The assignee is only validated; it is not copied into the MessageDto built below.
        val assignedAgentId = req.assignedAgentId
        if (assignedAgentId != null && !repository.isMember(conversationId, assignedAgentId)) {
            return ServiceResult.Failure(
                ServiceErrors.VALIDATION,
                "assigned agent is not a member of the conversation",
            )
        }

        // Idempotency replay.
        val prior = repository.idempotencyResult(req.idempotencyKey)
        // A stored record is the JSON object with messageId and body written after appendMessage
        // below.
        if (prior != null) {
            // A record that fails to parse leaves priorObj null, and the request is then rejected
            // as a reused key.
            val priorObj = runCatching { Json.parseToJsonElement(prior).jsonObject }.getOrNull()
            val priorMessageId = priorObj?.get("messageId")?.jsonPrimitive?.content
            val priorBody = priorObj?.get("body")?.jsonPrimitive?.content
            // Only the body is compared. Same key with body "hi" again returns the old id, while
            // "hi!" fails. Differences in mentions or assignee are not detected.
            return if (priorMessageId != null && priorBody == req.body) {
                ServiceResult.Ok(priorMessageId)
            } else {
                ServiceResult.Failure(
                    ServiceErrors.VALIDATION,
                    "idempotency key reused with a different payload",
                )
            }
        }

        // The sequence number is taken from the repository before the message is appended with it.
        val seq = repository.nextSeq(conversationId)
        val messageId = "msg-${UUID.randomUUID()}"
        val now = Clock.System.now()
        // The author is the current user with the fixed display name "You".
        val message = MessageDto(
            id = messageId, conversationId = conversationId,
            authorId = userId(), authorKind = MemberKind.USER,
            authorName = "You",
            kind = MessageKind.HUMAN, body = req.body,
            mentions = req.mentions, streamingState = null,
            failed = false,
            runAttributed = true,
            createdAt = now,
        )
        // The message is stored before the idempotency record, so if appendMessage throws, no
        // record is left and the key can be retried.
        repository.appendMessage(message, seq)
        repository.recordIdempotency(
            req.idempotencyKey,
            buildJsonObject {
                put("messageId", JsonPrimitive(messageId))
                put("body", JsonPrimitive(req.body))
            }.toString(),
        )
        // userId() is evaluated again here rather than reused from the MessageDto.
        broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(messageId, conversationId, userId()))
        return ServiceResult.Ok(messageId)
    }

    // ---- Read state ----

    fun markRead(req: MarkReadRequest): ServiceResult<Unit> {
        if (!repository.conversationExists(req.conversationId)) {
            return ServiceResult.Failure(ServiceErrors.NOT_FOUND, "conversation not found")
        }
        // The event carries the unread count and last-read id returned by the repository, which
        // may differ from the id in the request.
        val result = repository.markRead(req.conversationId, userId(), req.lastReadMessageId)
        broadcast(
            EventType.READ_STATE_CHANGED,
            EventPayload.ReadStateChanged(req.conversationId, result.unreadCount, result.lastReadMessageId),
        )
        return ServiceResult.Ok(Unit)
    }

    // ---- Internals ----

    private fun systemMarker(conversationId: String, body: String) {
        // The marker uses author "system" with MemberKind.USER, and forceSystem is passed to
        // appendMessage. Nothing is broadcast for it.
        val seq = repository.nextSeq(conversationId)
        val now = Clock.System.now()
        repository.appendMessage(
            MessageDto(
                id = "msg-${UUID.randomUUID()}", conversationId = conversationId,
                authorId = "system", authorKind = MemberKind.USER,
                authorName = "System",
                kind = MessageKind.SYSTEM, body = body,
                runAttributed = true,
                createdAt = now,
            ),
            seq,
            forceSystem = true,
        )
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // occurredAt is stamped at send time, not taken from when the change was written.
        broadcaster.broadcast(EventEnvelope(type = type, occurredAt = Clock.System.now(), payload = payload))
    }

    companion object {
        /**
         * This is the value returned by the default userId lambda.
         */
        const val DEFAULT_USER_ID = "user-local"
    }
}
