/*
 * Handles a create-conversation call by reading the request body and rejecting a blank idempotency
 * key with 400 before the service runs. Otherwise it wraps the service's Ok value in a
 * CreateConversationResponse or sends the failure's mapped status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.createConversation(service: ConversationService) {
  val req = call.receive<CreateConversationRequest>()
  // Blank also covers whitespace-only keys, so a key of " " takes the 400 branch.
  if (req.idempotencyKey.isNotBlank()) {
    when (val r = service.createConversation(req)) {
      is ServiceResult.Ok -> call.respond(CreateConversationResponse(r.value))
      is ServiceResult.Failure -> {
        call.response.status(r.toStatus())
        call.respond(r.toErrorResponse())
      }
    }
  } else {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(
      ErrorResponse("VALIDATION", "idempotencyKey is required")
    )
  }
}
