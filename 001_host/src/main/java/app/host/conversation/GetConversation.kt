/*
 * Responds with the conversation for the path id, or with the failure's mapped status and error
 * body.
 */
package app.host.conversation

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getConversation(service: ConversationService) {
  // Throws instead of responding if the route has no id.
  val id = call.parameters["id"]!!
  when (val r = service.getConversation(id)) {
    is ServiceResult.Ok -> call.respond(r.value)
    is ServiceResult.Failure -> {
      call.response.status(r.toStatus())
      call.respond(r.toErrorResponse())
    }
  }
}
