/*
 * Applies an update to the conversation named by the path id. Success answers 204 with no body,
 * and failures use the same status and error mapping as the other handlers.
 */
package app.host.conversation

import app.shared.contracts.http.UpdateConversationRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.updateConversation(service: ConversationService) {
  // The body is parsed before the id is read, so a bad body fails first.
  val req = call.receive<UpdateConversationRequest>()
  val id = call.parameters["id"]!!
  when (val r = service.updateConversation(id, req)) {
    is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
    is ServiceResult.Failure -> {
      call.response.status(r.toStatus())
      call.respond(r.toErrorResponse())
    }
  }
}
