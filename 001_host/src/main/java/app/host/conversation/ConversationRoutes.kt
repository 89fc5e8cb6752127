package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.host.attachment.AttachmentService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.conversationRoutes(service: ConversationService, agentRuntime: AgentResponseRuntime? = null, attachmentService: AttachmentService? = null): Route = route("/api") {
    route("/conversations") {
        get {
            // Only exact lowercase "true" or "false" parse; anything else, such as "1" or "TRUE",
            // quietly becomes false rather than a 400.
            val includeArchived = call.request.queryParameters["archived"]?.toBooleanStrictOrNull() ?: false
            val pinnedOnly = call.request.queryParameters["pinned"]?.toBooleanStrictOrNull() ?: false
            val query = call.request.queryParameters["q"]
            when (val result = service.listConversations(includeArchived, pinnedOnly, query)) {
                is ServiceResult.Ok -> call.respond(result.value)
                is ServiceResult.Failure -> {
                    // Set the status first, because respond with a body object keeps the current
                    // status; without this line the error body would go out as 200.
                    call.response.status(result.toStatus())
                    call.respond(result.toErrorResponse())
                }
            }
        }
        post(service.createConversationHandler())
        get("/{id}", service.getConversationHandler())
        patch("/{id}", service.updateConversationHandler())
        get("/{id}/messages", service.listMessagesHandler())
        post("/{id}/messages", service.postMessageHandler(attachmentService, agentRuntime))
        post("/{id}/agent-response/start", agentRuntime.startAgentResponseHandler())
        post("/{id}/agent-response/stop", agentRuntime.stopAgentResponseHandler())
        get("/{id}/agent-run", agentRuntime.agentRunHandler())
        // Read the coordination turn produced for a trigger message, if recorded
        // (null -> 204).
        get("/{id}/coordination-turn/{triggerMessageId}") {
            if (agentRuntime == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ErrorResponse("UNAVAILABLE", "agent runtime not configured"))
                return@get
            }
            // The route pattern always binds triggerMessageId, so this lookup cannot be null here.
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
 * CONFLICT and STATE_CONFLICT both map to 409, and any code not listed becomes 500, so a new
 * failure code needs an entry here to get a 4xx status.
 */
private fun ServiceResult.Failure.toStatus(): HttpStatusCode = when (code) {
    "UNAUTHORIZED" -> HttpStatusCode.Unauthorized
    "CONFLICT" -> HttpStatusCode.Conflict
    "VALIDATION" -> HttpStatusCode.BadRequest
    "STATE_CONFLICT" -> HttpStatusCode.Conflict
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}

private fun ServiceResult.Failure.toErrorResponse(): ErrorResponse =
    ErrorResponse(code, message, null)
