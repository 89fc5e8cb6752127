/*
 * Turns a remote operation request (method, path with an optional query string, and a JSON body)
 * into a call on one host service, and wraps the outcome in a response envelope. dispatch checks
 * expiry against the injected clock first. route then splits the path into segments and a query
 * map and hands off to a per-resource handler chosen by the first segment. Each handler matches on
 * method and segment count, decodes the body with the shared Json instance, and converts the
 * service outcome through the helper extensions: values become 200 with JSON, unit successes 204,
 * nulls 404, and failure codes are mapped by failure. Every response echoes the request's
 * operation id, idempotency key and correlation id.
 */
package app.host.remote.ops

import app.host.agent.AgentService
import app.host.attachment.AttachmentService
import app.host.conversation.ConversationService
import app.host.conversation.ServiceResult
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PermissionService
import app.host.orchestration.OrchestrationService
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.provider.ModelRegistry
import app.host.security.SecurityPrincipal
import app.host.session.ApprovalService
import app.host.session.CommitCheckpointService
import app.host.session.SessionService
import app.host.session.WorktreeService
import app.host.skill.SkillService
import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.MentalThinkingPermissionDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.PublishSkillResponse
import app.shared.contracts.http.RemoteOperationErrorCode
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.contracts.http.SetModelAssignmentRequest
import app.shared.contracts.http.SetModelAssignmentResponse
import app.shared.contracts.http.SkillDetailDto
import app.shared.contracts.http.SkillSummaryDto
import app.shared.contracts.http.SubmitForReviewRequest
import app.shared.contracts.http.UpdateAgentRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.WorktreeDto

import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Maps remote operations onto the host services by HTTP method and path.
 *
 * Only explicitly listed operations are handled; every other path is
 * answered as an unknown operation.
 */
class RemoteOperationDispatcher(
    private val conversations: ConversationService,
    private val orchestration: OrchestrationService,
    private val sessions: SessionService,
    private val worktrees: WorktreeService,
    private val agents: AgentService,
    private val skills: SkillService,
    private val approvals: ApprovalService,
    private val checkpoints: CommitCheckpointService,
    private val mentalThinking: MentalThinkingService,
    private val permissions: PermissionService,
    private val attachments: AttachmentService,
    private val models: ModelRegistry,
    private val modelAssignments: ModelAssignmentRepository,
    private val clock: Clock = Clock.System,
) {
    /**
     * One Json instance serves both body decoding and response encoding. ignoreUnknownKeys lets
     * request bodies carry fields the DTOs don't declare, encodeDefaults writes default-valued
     * properties into responses instead of omitting them, and "kind" names the type field for
     * polymorphic payloads.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    }

    /**
     * Dispatches a remote operation. [authenticatedPrincipal] is the caller's
     * authenticated identity; authority-bearing handlers (approval decide,
     * skill review submission) derive their actor from it, never from the body.
     * Expired operations and unknown paths are rejected, and any handler
     * failure becomes a 500 INTERNAL_ERROR response.
     */
    suspend fun dispatch(
        req: RemoteOperationRequestDto,
        authenticatedPrincipal: SecurityPrincipal? = null,
    ): RemoteOperationResponseDto {
        // Expired operations are rejected before any execution.
        if (req.expiresAt < clock.now()) return req.respond(400, errorCode = RemoteOperationErrorCode.OPERATION_EXPIRED)
        // Any Throwable from routing, including a body that fails to decode in body(), ends up as
        // a 500 envelope rather than escaping to the caller, so the operation always gets a
        // response.
        return try {
            route(req, authenticatedPrincipal)
        } catch (e: Throwable) {
            req.respond(500, errorCode = RemoteOperationErrorCode.INTERNAL_ERROR)
        }
    }

    private suspend fun route(
        req: RemoteOperationRequestDto,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto {
        // Example: "/api/conversations/c1/messages?q=x" gives s = [conversations, c1, messages].
        // Blank segments are dropped, so "/api/sessions/" and "//api/sessions" route the same as
        // "/api/sessions". A path without the "/api/" prefix still works, because its leading
        // empty segment is filtered out.
        val pathOnly = req.path.substringBefore('?')
        val s = pathOnly.removePrefix("/api/").split("/").filter { it.isNotBlank() }
        // Example: "a=1&b&c=x=y" yields {a=1, c=x=y}. The limit of 2 keeps later '=' characters in
        // the value, a pair without '=' is dropped, and a repeated key keeps its last value. No
        // percent-decoding is applied, so values arrive as they were sent.
        val q = req.path.substringAfter('?', "").takeIf { it.isNotBlank() }
            ?.split('&')?.mapNotNull { kv -> kv.split("=", limit = 2).let { if (it.size == 2) it[0] to it[1] else null } }
            ?.toMap().orEmpty()
        // Upper-casing lets "get" and "GET" match the same branches.
        val m = req.method.uppercase()
        // An empty path has no first segment, so firstOrNull gives null and the request falls to
        // unknown.
        return when (s.firstOrNull()) {
            "conversations" -> conversation(req, m, s, q)
            "sessions" -> session(req, m, s, q)
            "worktrees" -> worktree(req, m, s)
            "skills" -> skill(req, m, s, authenticatedPrincipal)
            "approvals" -> approval(req, m, s, authenticatedPrincipal)
            "activity" -> activity(req, m, s)
            "agents" -> agent(req, m, s)
            "questions" -> question(req, m, s, q)
            "models" -> model(req, m, s)
            "model-assignments" -> modelAssignment(req, m)
            "mental-thinking" -> mentalThinking(req, m, s, q)
            "attachments" -> attachment(req, m, s, q)
            else -> unknown(req)
        }
    }

    /**
     * Within each handler, segment count separates the collection (1), a single item (2) and an
     * item sub-resource (3).
     */
    private fun conversation(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> conversations.listConversations(false, false, q["q"]).ok(req, ListSerializer(ConversationDto.serializer()))
        // The created id is a String serialized through String.serializer(), so the body is a
        // quoted JSON string such as "\"c1\"", not bare text.
        m == "POST" && s.size == 1 -> conversations.createConversation(req.body(CreateConversationRequest.serializer())).ok(req, String.serializer())
        m == "GET" && s.size == 2 -> conversations.getConversation(s[1]).ok(req, ConversationDetailDto.serializer())
        // The untyped ok discards the success value and answers 204 with no body.
        m == "PATCH" && s.size == 2 -> conversations.updateConversation(s[1], req.body(UpdateConversationRequest.serializer())).ok(req)
        m == "GET" && s.size == 3 && s[2] == "messages" -> conversations.listMessages(s[1]).ok(req, ListSerializer(MessageDto.serializer()))
        m == "POST" && s.size == 3 && s[2] == "messages" -> conversations.postMessage(s[1], req.body(PostMessageRequest.serializer())).ok(req, String.serializer())
        m == "POST" && s.size == 3 && s[2] == "read" -> conversations.markRead(req.body(MarkReadRequest.serializer())).ok(req)
        else -> unknown(req)
    }

    private fun agent(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        // list returns a plain list rather than a ServiceResult, so this branch always answers
        // 200.
        m == "GET" && s.size == 1 -> req.ok(agents.list(), ListSerializer(AgentProfileDto.serializer()))
        m == "GET" && s.size == 2 -> agents.profile(s[1]).nullable(req, AgentProfileDto.serializer())
        // update signals a rejected model assignment by throwing. Catching it here maps its code
        // through failure, where it would otherwise become a generic 500 in dispatch.
        m == "PATCH" && s.size == 2 -> try {
            // A null result from update becomes 404 through nullable.
            agents.update(s[1], req.body(UpdateAgentRequest.serializer())).nullable(req, AgentProfileDto.serializer())
        } catch (e: AgentService.ModelAssignmentRejectedException) {
            req.failure(e.code)
        }
        else -> unknown(req)
    }

    /**
     * Without a conversationId query parameter the open-questions list is empty and no
     * orchestration call is made.
     */
    private fun question(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        // Open questions of one conversation; without a conversationId the list is empty.
        m == "GET" && s.size == 2 && s[1] == "open" ->
            req.ok(q["conversationId"]?.let { orchestration.openQuestionsForConversation(it) }.orEmpty(), ListSerializer(AgentQuestionResponse.serializer()))
        // The question id comes from the path, overriding the body.
        m == "POST" && s.size == 3 && s[2] == "answer" -> {
            // copy replaces whatever questionId the body carried, so a body of {"questionId":"x"}
            // posted to /questions/q7/answer answers q7.
            val answer = req.body(AnswerQuestionRequestV2.serializer()).copy(questionId = s[1])
            when (val r = orchestration.answerQuestion(answer)) {
                is OrchestrationService.InstructionResult.Ok -> req.ok(r.value, AgentQuestionResponse.serializer())
                is OrchestrationService.InstructionResult.Failure -> req.failure(r.code)
            }
        }
        else -> unknown(req)
    }

    /**
     * Only the model list is exposed, always as 200.
     */
    private fun model(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> req.ok(models.listModels(), ListSerializer(ModelDefinitionDto.serializer()))
        else -> unknown(req)
    }

    private fun modelAssignment(req: RemoteOperationRequestDto, m: String): RemoteOperationResponseDto = when {
        // Assignment writes are keyed by the request's idempotency key.
        m == "POST" -> {
            // Missing required fields make body decoding throw, which dispatch reports as 500
            // rather than VALIDATION.
            val a = req.body(SetModelAssignmentRequest.serializer())
            // models::availability is handed to the repository as its validator, so the model
            // check and the write happen inside one set call. Each result then maps to a status:
            // Ok to 200, UnknownModel to 400, UnavailableModel to 503, IdempotencyConflict to 409.
            when (
                val assigned = modelAssignments.set(
                    a.idempotencyKey, a.level, a.modelId,
                    a.agentDefinitionId, a.conversationId,
                    validator = models::availability,
                )
            ) {
                // the response carries the new assignment id
                is ModelAssignmentSetResult.Ok -> req.ok(SetModelAssignmentResponse(assigned.assignment.id), SetModelAssignmentResponse.serializer())
                // unknown or unavailable models are rejected
                is ModelAssignmentSetResult.UnknownModel -> req.failure("VALIDATION")
                is ModelAssignmentSetResult.UnavailableModel -> req.failure("UNAVAILABLE")
                // IdempotencyConflict is matched by identity, not with is, because it is a
                // singleton case of the result type.
                ModelAssignmentSetResult.IdempotencyConflict -> req.failure("STATE_CONFLICT")
            }
        }
        else -> unknown(req)
    }

    private fun mentalThinking(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        // workspaceId may be absent, in which case listRecords receives null.
        m == "GET" && s.size == 2 && s[1] == "records" -> req.ok(mentalThinking.listRecords(q["workspaceId"]), ListSerializer(MentalThinkingRecordDto.serializer()))
        // A three-segment path under records is a record lookup by the id in s[2]. Its Failure
        // code goes through failure, so "NOT_FOUND" becomes 404.
        m == "GET" && s.size == 3 && s[1] == "records" -> when (val r = mentalThinking.getRecord(s[2])) {
            is MentalThinkingService.Result.Ok -> req.ok(r.value, MentalThinkingRecordDto.serializer())
            is MentalThinkingService.Result.Failure -> req.failure(r.code)
        }
        // The query text prefers the "query" parameter and falls back to "q", then to an empty
        // string. For example "?query=a&q=b" searches "a" and "?q=b" searches "b".
        m == "GET" && s.size == 2 && s[1] == "search" -> req.ok(mentalThinking.search(MentalThinkingSearchRequest(q["query"] ?: q["q"].orEmpty())), MentalThinkingSearchResponse.serializer())
        // Without agentId the permission list is empty and PermissionService is not called.
        m == "GET" && s.size == 2 && s[1] == "permissions" ->
            req.ok(q["agentId"]?.let { permissions.listForAgent(it) }.orEmpty(), ListSerializer(MentalThinkingPermissionDto.serializer()))
        else -> unknown(req)
    }

    private fun attachment(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        // Attachment reads require a conversationId query parameter.
        m == "GET" && s.size == 1 -> q["conversationId"]?.let { req.ok(attachments.listForConversation(it), ListSerializer(AttachmentDto.serializer())) } ?: req.failure("VALIDATION")
        // The attachment id from the path and the conversationId from the query are both passed to
        // get. A null result becomes 404.
        m == "GET" && s.size == 2 -> q["conversationId"]?.let { attachments.get(s[1], it).nullable(req, AttachmentDto.serializer()) } ?: req.failure("VALIDATION")
        else -> unknown(req)
    }

    private fun session(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        // conversationId is optional here; the first list argument is always null from this route.
        m == "GET" && s.size == 1 -> req.ok(sessions.list(null, q["conversationId"]), ListSerializer(SessionSummaryDto.serializer()))
        m == "GET" && s.size == 2 -> sessions.find(s[1]).nullable(req, SessionSummaryDto.serializer())
        m == "GET" && s.size == 3 && s[2] == "worktrees" -> req.ok(worktrees.listForSession(s[1]), ListSerializer(WorktreeDto.serializer()))
        // The set restricts s[2] to three verbs, so sessionControl's else branch is reached only
        // for "cancel".
        m == "POST" && s.size == 3 && s[2] in setOf("pause", "resume", "cancel") -> sessionControl(req, s[1], s[2])
        else -> unknown(req)
    }

    /**
     * Each control verb returns a SessionService.Result. A successful one returns the updated
     * session summary as 200, and a failure code goes through failure.
     */
    private fun sessionControl(req: RemoteOperationRequestDto, id: String, op: String): RemoteOperationResponseDto = when (op) {
        "pause" -> sessions.pause(id, "local-user")
        "resume" -> sessions.resume(id, "local-user")
        else -> sessions.cancel(id, "local-user", "cancelled from remote")
    }.let { r ->
        when (r) {
            is SessionService.Result.Ok -> req.ok(r.value, SessionSummaryDto.serializer())
            is SessionService.Result.Failure -> req.failure(r.code)
        }
    }

    private fun worktree(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        // Worktrees are only looked up by id; a missing one is 404.
        m == "GET" && s.size == 2 -> worktrees.find(s[1]).nullable(req, WorktreeDto.serializer())
        else -> unknown(req)
    }

    private fun skill(
        req: RemoteOperationRequestDto,
        m: String,
        s: List<String>,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto =
        when {
            // skills.list always receives null from this route and its result is always 200.
            m == "GET" && s.size == 1 -> req.ok(skills.list(null), ListSerializer(SkillSummaryDto.serializer()))
            m == "GET" && s.size == 2 -> skills.detail(s[1]).nullable(req, SkillDetailDto.serializer())
            // Submit for review. The actor comes from the authenticated
            // principal — never the body.
            m == "POST" && s.size == 3 && s[2] == "submit-review" ->
                if (authenticatedPrincipal == null) {
                    // A missing principal is rejected before the body is decoded, so an
                    // unauthenticated caller gets 403 even with a malformed body.
                    req.respond(403, errorCode = RemoteOperationErrorCode.PERMISSION_DENIED)
                } else if (skills.submitForReview(
                        s[1], req.body(SubmitForReviewRequest.serializer()),
                        authenticatedPrincipal.human.userId,
                    )
                ) {
                    // submitForReview returns a Boolean: true answers 204 with no body, false is
                    // reported as STATE_CONFLICT, i.e. 409.
                    req.respond(204)
                } else {
                    req.failure("STATE_CONFLICT")
                }
            m == "POST" && s.size == 3 && s[2] == "publish" ->
                if (authenticatedPrincipal == null) {
                    // Publishing also requires an authenticated principal; without one it is
                    // refused with 403.
                    req.respond(403, errorCode = RemoteOperationErrorCode.PERMISSION_DENIED)
                } else {
                    req.ok(skills.approveAndPublish(s[1], req.body(PublishSkillRequest.serializer())), PublishSkillResponse.serializer())
                }
            else -> unknown(req)
        }

    private fun approval(
        req: RemoteOperationRequestDto,
        m: String,
        s: List<String>,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto =
        when {
            // The literal "open" must be tested before the generic id branch below. In the other
            // order, "/approvals/open" would be treated as a lookup of an approval whose id is
            // "open".
            m == "GET" && s.size == 2 && s[1] == "open" -> req.ok(approvals.listOpen(), ListSerializer(ApprovalRequestDto.serializer()))
            // Read the current approval state by id.
            m == "GET" && s.size == 2 -> approvals.find(s[1]).nullable(req, ApprovalRequestDto.serializer())
            // Approval decision. The actor is the authenticated
            // principal — never request body input.
            m == "POST" && s.size == 3 && s[2] == "decide" ->
                if (authenticatedPrincipal == null) {
                    req.respond(403, errorCode = RemoteOperationErrorCode.PERMISSION_DENIED)
                } else {
                    // The deciding user id comes from authenticatedPrincipal.human, so the body
                    // can't choose who decided.
                    when (val r = approvals.decide(s[1], req.body(DecideApprovalRequest.serializer()), authenticatedPrincipal.human.userId)) {
                        is ApprovalService.Result.Ok -> req.ok(r.value, ApprovalRequestDto.serializer())
                        is ApprovalService.Result.Failure -> req.failure(r.code)
                    }
                }
            else -> unknown(req)
        }

    private fun activity(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        // Only the actionable activity list is routed; other activity paths are unknown
        // operations.
        m == "GET" && s.size == 2 && s[1] == "actionable" ->
            req.ok(orchestration.actionableActivity(), ListSerializer(ActivityItemDto.serializer()))
        else -> unknown(req)
    }

    // ---- handler helpers ----

    private fun <T> ServiceResult<T>.ok(req: RemoteOperationRequestDto, serializer: KSerializer<T>) = when (this) {
        is ServiceResult.Ok -> req.ok(value, serializer)
        is ServiceResult.Failure -> req.failure(code)
    }

    /**
     * Used when the success value carries nothing to return; success answers 204 and failure is
     * mapped by failure.
     */
    private fun ServiceResult<*>.ok(req: RemoteOperationRequestDto) = when (this) {
        is ServiceResult.Ok -> req.respond(204)
        is ServiceResult.Failure -> req.failure(code)
    }

    /**
     * Any null service lookup becomes 404 NOT_FOUND; a non-null value is serialized as 200.
     */
    private fun <T : Any> T?.nullable(req: RemoteOperationRequestDto, serializer: KSerializer<T>) =
        if (this == null) req.respond(404, errorCode = RemoteOperationErrorCode.NOT_FOUND) else req.ok(this, serializer)

    /**
     * Maps a service failure code to its envelope status and error code;
     * unrecognised codes become 500 INTERNAL_ERROR.
     */
    private fun RemoteOperationRequestDto.failure(code: String): RemoteOperationResponseDto {
        // STATE_CONFLICT and CONFLICT both map to 409 OPERATION_CONFLICT. Example: "UNAVAILABLE"
        // gives 503 HOST_UNAVAILABLE, and a code not listed, such as "TIMEOUT", gives 500.
        val (status, envelope) = when (code) {
            "NOT_FOUND" -> 404 to RemoteOperationErrorCode.NOT_FOUND
            "VALIDATION" -> 400 to RemoteOperationErrorCode.VALIDATION
            "STATE_CONFLICT" -> 409 to RemoteOperationErrorCode.OPERATION_CONFLICT
            "CONFLICT" -> 409 to RemoteOperationErrorCode.OPERATION_CONFLICT
            "PERMISSION_DENIED" -> 403 to RemoteOperationErrorCode.PERMISSION_DENIED
            "DEVICE_REVOKED" -> 403 to RemoteOperationErrorCode.DEVICE_REVOKED
            "DEVICE_SUSPENDED" -> 403 to RemoteOperationErrorCode.DEVICE_SUSPENDED
            "UNAVAILABLE" -> 503 to RemoteOperationErrorCode.HOST_UNAVAILABLE
            // UNAUTHORIZED means the operation was refused → 403.
            "UNAUTHORIZED" -> 403 to RemoteOperationErrorCode.PERMISSION_DENIED
            else -> 500 to RemoteOperationErrorCode.INTERNAL_ERROR
        }
        return respond(status, errorCode = envelope)
    }

    /**
     * Used both for unmatched first segments and for unmatched method or segment combinations
     * inside a handler, so both cases answer 400.
     */
    private fun unknown(req: RemoteOperationRequestDto) =
        req.respond(400, errorCode = RemoteOperationErrorCode.UNKNOWN_OPERATION)

    /**
     * Every envelope copies operationId, idempotencyKey and correlationId from the request, and
     * completedAt is taken from the injected clock at build time.
     */
    private fun RemoteOperationRequestDto.respond(
        status: Int,
        bodyJson: String? = null,
        errorCode: RemoteOperationErrorCode? = null,
    ) = RemoteOperationResponseDto(
        operationId = operationId,
        idempotencyKey = idempotencyKey,
        status = status,
        bodyJson = bodyJson,
        errorCode = errorCode,
        correlationId = correlationId,
        completedAt = clock.now(),
    )

    /**
     * Successful values are encoded with the shared json settings, so default-valued properties
     * appear in bodyJson.
     */
    private fun <T> RemoteOperationRequestDto.ok(value: T, serializer: KSerializer<T>) =
        respond(200, bodyJson = json.encodeToString(serializer, value))

    /**
     * A missing body decodes as "{}", which succeeds only for request types whose properties all
     * have defaults. Otherwise it throws, and dispatch turns that into a 500.
     */
    private fun <T> RemoteOperationRequestDto.body(serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, bodyJson ?: "{}")
}
