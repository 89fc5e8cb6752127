package app.host.conversation

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.MessageDto

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Responds with the messages of the conversation named by the `id` path parameter. */
internal suspend fun RoutingContext.handleListMessages(service: ConversationService) {
    // Throws if the route pattern declares no id parameter.
    val id = call.parameters["id"]!!
    when (val r = service.listMessages(id)) {
        is ServiceResult.Ok -> call.respond<List<MessageDto>>(r.value)
        is ServiceResult.Failure -> {
            // Set before respond, which sends this status with the error body.
            call.response.status(r.toStatus())
            call.respond<ErrorResponse>(r.toErrorResponse())
        }
    }
}
