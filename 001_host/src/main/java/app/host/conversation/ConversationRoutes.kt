/*
 * Exposes the conversation HTTP API under /api by wiring its routes to a ConversationService, an
 * optional agent runtime and an optional attachment service. Most routes use factory extensions
 * that turn a service call into a RoutingHandler lambda. The agent-response handlers extend a
 * nullable runtime, so a missing runtime answers each request with a 503-style failure instead of
 * failing when the routes are registered. Service failures carry a string code: toStatus maps it
 * to an HTTP status, toErrorResponse builds the JSON body, and respondFailure sets the status
 * before it sends the body.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.host.attachment.AttachmentService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import app.shared.contracts.http.StartAgentResponseRequest
import app.shared.contracts.http.StartAgentResponseResponse
import app.shared.contracts.http.StopAgentResponseRequest
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.conversationRoutes(service: ConversationService, agentRuntime: AgentResponseRuntime? = null, attachmentService: AttachmentService? = null): Route = route("/api") {
    route("/conversations") {
        get {
            // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "1" or
            // "TRUE" becomes null and falls back to false.
            val includeArchived = call.request.queryParameters["archived"]?.toBooleanStrictOrNull() ?: false
            val pinnedOnly = call.request.queryParameters["pinned"]?.toBooleanStrictOrNull() ?: false
            // An absent q reaches the service as null rather than an empty string.
            val query = call.request.queryParameters["q"]
            when (val result = service.listConversations(includeArchived, pinnedOnly, query)) {
                is ServiceResult.Ok -> call.respond(result.value)
                is ServiceResult.Failure -> {
                    // The status must be set before respond, or the error body would go out with
                    // the default 200; this repeats the steps in respondFailure.
                    call.response.status(result.toStatus())
                    call.respond(result.toErrorResponse())
                }
            }
        }
        // Each factory runs once, when the routes are registered; the lambda it returns runs on
        // every request.
        post(service.createConversationHandler())
        get("/{id}", service.getConversationHandler())
        patch("/{id}", service.updateConversationHandler())
        get("/{id}/messages", service.listMessagesHandler())
        // The nullable attachment service and runtime are passed through unchanged, so
        // handlePostMessage decides how to behave when either is null.
        post("/{id}/messages", service.postMessageHandler(attachmentService, agentRuntime))
        // This is an extension call on a possibly null runtime; the null check happens inside the
        // handler for each request.
        post("/{id}/agent-response/start", agentRuntime.startAgentResponseHandler())
        post("/{id}/agent-response/stop", agentRuntime.stopAgentResponseHandler())
        get("/{id}/agent-run", agentRuntime.agentRunHandler())
        // Read the coordination turn produced for a trigger message, if recorded
        // (null -> 204).
        get("/{id}/coordination-turn/{triggerMessageId}") {
            // This route checks for a null runtime inline instead of through respondFailure, but
            // it produces the same status and error code.
            if (agentRuntime == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ErrorResponse("UNAVAILABLE", "agent runtime not configured"))
                return@get
            }
            // The lookup uses only the trigger message id; the conversation {id} in the path is
            // not read here.
            val triggerMessageId = call.parameters["triggerMessageId"]!!
            val turn = agentRuntime.coordinationTurn(triggerMessageId)
            if (turn != null) call.respond(turn) else call.respond(HttpStatusCode.NoContent)
        }
        post("/{id}/read", service.markReadHandler())
        post("/{id}/members", service.addMemberHandler())
        delete("/{id}/members/{agentId}", service.removeMemberHandler())
    }
    get("/agents", service.listAgentsHandler())
}

/**
 * CONFLICT and STATE_CONFLICT both map to 409, and any code not listed here falls through to 500.
 */
internal fun ServiceResult.Failure.toStatus(): HttpStatusCode = when (code) {
    "UNAUTHORIZED" -> HttpStatusCode.Unauthorized
    "CONFLICT" -> HttpStatusCode.Conflict
    "VALIDATION" -> HttpStatusCode.BadRequest
    "STATE_CONFLICT" -> HttpStatusCode.Conflict
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}

/**
 * The third ErrorResponse field is always null here, so no details are returned.
 */
internal fun ServiceResult.Failure.toErrorResponse(): ErrorResponse =
    ErrorResponse(code, message, null)

internal fun ConversationService.createConversationHandler(): RoutingHandler = { createConversation(this@createConversationHandler) }

internal fun ConversationService.getConversationHandler(): RoutingHandler = { getConversation(this@getConversationHandler) }

internal fun ConversationService.updateConversationHandler(): RoutingHandler = { updateConversation(this@updateConversationHandler) }

internal fun ConversationService.listMessagesHandler(): RoutingHandler = { handleListMessages(this@listMessagesHandler) }

internal fun ConversationService.postMessageHandler(
    attachmentService: AttachmentService?,
    agentRuntime: AgentResponseRuntime?,
): RoutingHandler = { handlePostMessage(this@postMessageHandler, attachmentService, agentRuntime) }

/**
 * These three handlers pass the RoutingContext explicitly as the second argument, as well as the
 * service.
 */
internal fun ConversationService.markReadHandler(): RoutingHandler = { markConversationRead(this@markReadHandler, this) }

internal fun ConversationService.addMemberHandler(): RoutingHandler = { addConversationMember(this@addMemberHandler, this) }

internal fun ConversationService.removeMemberHandler(): RoutingHandler = { removeConversationMember(this@removeMemberHandler, this) }

/**
 * Unlike the other service routes, this handler does its own mapping: Ok sends the value and
 * Failure goes through respondFailure.
 */
internal fun ConversationService.listAgentsHandler(): RoutingHandler = {
    when (val r = listAgents()) {
        is ServiceResult.Ok -> call.respond(r.value)
        is ServiceResult.Failure -> respondFailure(r)
    }
}

/** POST …/agent-response/start: starts (or replays, by idempotency key) an agent run for a trigger message. */
internal fun AgentResponseRuntime?.startAgentResponseHandler(): RoutingHandler = {
    val runtime = this@startAgentResponseHandler
    if (runtime == null) {
        // The handler rejects the request before reading the body, so the request body stays
        // unread.
        respondFailure(ServiceResult.Failure(ServiceErrors.UNAVAILABLE, "agent runtime not configured"))
    } else {
        val id = call.parameters["id"]!!
        // If the body cannot be deserialized into the request type, receive throws, and Ktor's
        // error handling decides the response.
        val req = call.receive<StartAgentResponseRequest>()
        // Started and AlreadyStarted both respond with the run id. AlreadyStarted also includes
        // the run's status, so a replayed idempotency key can be told apart from a fresh start.
        when (val r = runtime.start(id, req.triggerMessageId, req.assignedAgentId, req.idempotencyKey)) {
            is AgentResponseRuntime.StartResult.Started -> call.respond(StartAgentResponseResponse(r.runId))
            is AgentResponseRuntime.StartResult.AlreadyStarted -> call.respond(StartAgentResponseResponse(r.runId, r.status))
            is AgentResponseRuntime.StartResult.Rejected -> respondFailure(ServiceResult.Failure(ServiceErrors.STATE_CONFLICT, r.reason))
            is AgentResponseRuntime.StartResult.NotFound -> respondFailure(ServiceResult.Failure(ServiceErrors.NOT_FOUND, r.reason))
        }
    }
}

/** POST …/agent-response/stop: cancels a run, keeping its partial text. */
internal fun AgentResponseRuntime?.stopAgentResponseHandler(): RoutingHandler = {
    val runtime = this@stopAgentResponseHandler
    if (runtime == null) {
        respondFailure(ServiceResult.Failure(ServiceErrors.UNAVAILABLE, "agent runtime not configured"))
    } else {
        val id = call.parameters["id"]!!
        val req = call.receive<StopAgentResponseRequest>()
        // Cancelled and NotFound are matched without is, because they are singleton values.
        // AlreadyTerminal puts the status's enum name into its conflict message.
        when (val r = runtime.stop(id, req.runId, req.idempotencyKey)) {
            AgentResponseRuntime.StopResult.Cancelled -> call.respond(HttpStatusCode.NoContent)
            is AgentResponseRuntime.StopResult.AlreadyTerminal ->
                respondFailure(ServiceResult.Failure(ServiceErrors.STATE_CONFLICT, "run is already ${r.status.name}"))
            AgentResponseRuntime.StopResult.NotFound -> respondFailure(ServiceResult.Failure(ServiceErrors.NOT_FOUND, "run not found"))
            is AgentResponseRuntime.StopResult.Rejected -> respondFailure(ServiceResult.Failure(ServiceErrors.VALIDATION, r.reason))
        }
    }
}

/** GET …/agent-run: the conversation's active run, or 204 when none is active. */
internal fun AgentResponseRuntime?.agentRunHandler(): RoutingHandler = {
    val runtime = this@agentRunHandler
    if (runtime == null) {
        respondFailure(ServiceResult.Failure(ServiceErrors.UNAVAILABLE, "agent runtime not configured"))
    } else {
        // The active run is looked up by conversation id alone; when there is no run, the response
        // is 204 with no body.
        val run = runtime.activeRun(call.parameters["id"]!!)
        if (run != null) call.respond(run) else call.respond(HttpStatusCode.NoContent)
    }
}

/**
 * Every handler that reports a ServiceResult.Failure shares this helper, so the mapping from
 * status to body is defined in one place.
 */
private suspend fun RoutingContext.respondFailure(r: ServiceResult.Failure) {
    call.response.status(r.toStatus())
    call.respond(r.toErrorResponse())
}
