/*
 * Adds the body's agent to the conversation at path "id", answering 204 or a mapped error status
 * with body.
 */
package app.host.conversation

import app.shared.contracts.http.AddMemberRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

internal suspend fun addConversationMember(service: ConversationService, context: RoutingContext) {
    val req = context.call.receive<AddMemberRequest>()
    // Throws when no "id" parameter is present.
    val id = context.call.parameters["id"]!!
    when (val r = service.addMember(id, req.agentId)) {
        is ServiceResult.Ok -> context.call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> {
            // The status must be set before the error body is sent.
            context.call.response.status(r.toStatus())
            context.call.respond(r.toErrorResponse())
        }
    }
}
