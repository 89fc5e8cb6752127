/*
 * Accepts an attachment upload. After checking conversationId, it reads the first multipart part
 * and copies a file part's bytes into memory in 8 KiB chunks while enforcing the service's size
 * limit. It then passes the name, MIME type and bytes to AttachmentService.upload, and the
 * service's verdict decides between returning the stored attachment and a 400.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlin.reflect.typeOf

/** Receives an attachment upload (`conversationId` query param + one multipart file part) and stores it. */
internal suspend fun RoutingContext.uploadAttachment(service: AttachmentService) {
    val conversationId = call.queryParameters["conversationId"]
    if (conversationId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "conversationId is required"))
        return
    }

    val multipart = call.receiveNullable<MultiPartData>()
        ?: throw CannotTransformContentToTypeException(typeOf<MultiPartData>())
    var fileName: String? = null
    // This default applies when the part carries no Content-Type.
    var mimeType = "application/octet-stream"
    val buffer = ByteArrayOutputStream()
    var total = 0L

    // Only the first part of the form is read.
    val current = multipart.readPart()
    if (current != null) {
        fileName = current.contentDisposition?.parameter("filename")
        mimeType = current.contentType?.toString() ?: "application/octet-stream"
        // A non-file part still supplies fileName and mimeType but adds no bytes, so an empty
        // array reaches the service.
        val item = current as? PartData.FileItem
        if (item != null) {
            val channel = item.provider()
            val chunk = ByteArray(8 * 1024)
            while (true) {
                val read = channel.readAvailable(chunk, 0, chunk.size)
                // readAvailable returns -1 once the channel is closed, which ends the copy.
                if (read <= 0) break
                total += read
                // The limit is checked before writing, so the buffer never exceeds maxBytes. With
                // maxBytes 20000 and every read filling the 8192-byte chunk, the third read brings
                // total to 24576 and the upload stops with 413.
                if (total > service.maxBytes) {
                    call.response.status(HttpStatusCode.PayloadTooLarge)
                    call.respond(ErrorResponse("VALIDATION", "upload exceeds size limit"))
                    return
                }
                buffer.write(chunk, 0, read)
            }
        }
        current.dispose()
    }

    val name = fileName
    // Only the first part's filename counts, so a form whose file part is not first is rejected
    // here.
    if (name.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "file part is required"))
        return
    }

    // The buffer holds every byte read from the part, at most maxBytes.
    when (val result = service.upload(conversationId, name, mimeType, buffer.toByteArray())) {
        is AttachmentService.UploadResult.Ready -> call.respond(result.attachment)
        is AttachmentService.UploadResult.Rejected -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", result.reason))
        }
    }
}
