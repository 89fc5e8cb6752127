/*
 * Maps attachment HTTP calls onto AttachmentService, scoping each one by the conversationId query
 * parameter. Reads and deletes check the parameter with requireConversationId and answer 404 when
 * the service finds nothing. Upload, download and analysis go to their own handlers.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Attachment routes under /api/attachments; every call names its conversation in the
 * `conversationId` query parameter.
 */
fun Routing.attachmentRoutes(service: AttachmentService): Route = route("/api/attachments") {
    post { uploadAttachment(service) }
    get {
        val conversationId = requireConversationId() ?: return@get
        call.respond(service.listForConversation(conversationId))
    }
    get("/{id}") {
        val conversationId = requireConversationId() ?: return@get
        // The service is given both the attachment id and the conversation id, and a null answer
        // becomes 404.
        val attachment = service.get(call.parameters["id"]!!, conversationId)
        if (attachment != null) {
            call.respond(attachment)
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "attachment not found"))
        }
    }
    get("/{id}/content") { downloadAttachment(service) }
    post("/{id}/analyze") { analyzeAttachment(service) }
    delete("/{id}") {
        val conversationId = requireConversationId() ?: return@delete
        // remove returns whether it deleted something; true answers 204 with no body.
        if (service.remove(call.parameters["id"]!!, conversationId)) {
            call.respond(HttpStatusCode.NoContent)
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "attachment not found"))
        }
    }
}

/**
 * Responds 400 itself and returns null when the parameter is absent, so callers only need to
 * return. An empty value counts as present and passes.
 */
private suspend fun RoutingContext.requireConversationId(): String? {
    val conversationId = call.queryParameters["conversationId"]
    if (conversationId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "conversationId is required"))
    }
    return conversationId
}
