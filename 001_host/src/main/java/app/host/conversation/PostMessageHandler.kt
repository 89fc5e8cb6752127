/*
 * Stores a posted message via ConversationService after stamping the path id onto the request
 * body. On Ok, result.value is used to link each listed attachment and to start an agent run, then
 * returned in PostMessageResponse. On Failure, the result maps to an HTTP status and an
 * ErrorResponse. Attachment linking and the agent start are skipped when their services are null.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.host.attachment.AttachmentService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse

import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

/**
 * Posts a message to the conversation named by the `id` path parameter; on success links its
 * attachments and starts the agent run for it.
 */
internal suspend fun RoutingContext.handlePostMessage(
    service: ConversationService,
    attachmentService: AttachmentService? = null,
    agentRuntime: AgentResponseRuntime? = null,
) {
    val id = call.parameters["id"]!!
    // A null body is turned into the exception Ktor raises for an untransformable body.
    val req = call.receiveNullable<PostMessageRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<PostMessageRequest>())
    // Stamp the path id onto the request.
    val stamped = req.copy(conversationId = id)
    when (val result = service.postMessage(id, stamped)) {
        is ServiceResult.Ok -> {
            // Linking runs only after postMessage succeeds, because it needs result.value.
            if (attachmentService != null && stamped.attachmentIds.isNotEmpty()) {
                stamped.attachmentIds.forEach { attachmentId ->
                    attachmentService.linkToMessage(attachmentId, id, result.value)
                }
            }
            // The start key comes from the request's idempotency key, so "abc" gives "start-abc".
            agentRuntime?.startForMessage(
                id,
                result.value,
                stamped.mentions,
                stamped.assignedAgentId,
                "start-${stamped.idempotencyKey}",
            )
            call.respond<PostMessageResponse>(PostMessageResponse(result.value))
        }
        is ServiceResult.Failure -> {
            // The status is set before responding so the error body is sent with it.
            call.response.status(result.toStatus())
            call.respond<ErrorResponse>(result.toErrorResponse())
        }
    }
}
