/*
 * Serves an attachment analysis request. It checks the path id and the conversationId query
 * parameter and requires a request body, then calls AttachmentService.analyze with a
 * DevVisionAdapter. Each of the service's four result kinds becomes an HTTP answer, and failures
 * and rejections share one 400 shape.
 */
package app.host.attachment

import app.host.model.DevVisionAdapter
import app.shared.contracts.http.AnalyzeAttachmentRequest
import app.shared.contracts.http.AnalyzeAttachmentResponse
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * Runs the dev vision adapter over the attachment and returns the caption together with the
 * model's identity and whether the model is local.
 */
internal suspend fun RoutingContext.analyzeAttachment(service: AttachmentService) {
    // The !! assumes the route declares an id path parameter; without one this throws
    // NullPointerException.
    val id = call.parameters["id"]!!
    val conversationId = call.queryParameters["conversationId"]
    // This is checked before the body is read, so a request without conversationId gets a 400 and
    // its body is never deserialized.
    if (conversationId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "conversationId is required"))
        return
    }
    // A null body raises the same exception Ktor uses for bodies it cannot convert, so the answer
    // is left to whatever handles that exception.
    val request = call.receiveNullable<AnalyzeAttachmentRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<AnalyzeAttachmentRequest>())

    // A new adapter is built on every request.
    when (val result = service.analyze(id, conversationId, DevVisionAdapter())) {
        is AttachmentService.AnalyzeResult.Completed -> call.respond(
            AnalyzeAttachmentResponse(
                caption = result.caption,
                isLocal = result.isLocal,
                modelId = result.modelId,
                modelName = result.modelName,
            ),
        )
        is AttachmentService.AnalyzeResult.Unavailable ->
            // Not a user error, so answered with 200 and a status marker.
            call.respond(HttpStatusCode.OK, mapOf("status" to "UNAVAILABLE"))
        is AttachmentService.AnalyzeResult.Failed -> {
            // Failed and Rejected give identical answers: status 400, code VALIDATION and the
            // service's reason text.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", result.reason))
        }
        is AttachmentService.AnalyzeResult.Rejected -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", result.reason))
        }
    }
}
