/*
 * Removes the agent named by path "agentId" from the conversation at path "id", answering 204 or
 * the failure's status and error body; no request body is read.
 */
package app.host.conversation

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

internal suspend fun removeConversationMember(service: ConversationService, context: RoutingContext) {
    // Either parameter being missing throws here.
    val id = context.call.parameters["id"]!!
    val agentId = context.call.parameters["agentId"]!!
    when (val r = service.removeMember(id, agentId)) {
        is ServiceResult.Ok -> context.call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> {
            context.call.response.status(r.toStatus())
            context.call.respond(r.toErrorResponse())
        }
    }
}
