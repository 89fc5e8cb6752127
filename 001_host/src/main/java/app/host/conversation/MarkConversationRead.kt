/*
 * Marks a conversation read using only the MarkReadRequest body, with no path parameters, then
 * answers 204 or the failure's status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.MarkReadRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

internal suspend fun markConversationRead(service: ConversationService, context: RoutingContext) {
    val req = context.call.receive<MarkReadRequest>()
    when (val r = service.markRead(req)) {
        is ServiceResult.Ok -> context.call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> {
            // The status must be set before the body is sent.
            context.call.response.status(r.toStatus())
            context.call.respond(r.toErrorResponse())
        }
    }
}
