/*
 * Returns an attachment's stored bytes. After checking conversationId, it asks AttachmentService
 * for the bytes file and then for the metadata. It answers with the file contents, the stored MIME
 * type and file name, and restrictive headers.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.nio.file.Files
import kotlin.text.Charsets

/** Sends the stored attachment bytes of `conversationId` back inline. */
internal suspend fun RoutingContext.downloadAttachment(service: AttachmentService) {
    val id = call.parameters["id"]!!
    val conversationId = call.queryParameters["conversationId"]
    if (conversationId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "conversationId is required"))
        return
    }
    // A missing bytes file is reported as 404 before any metadata lookup.
    val file = service.bytesFile(id, conversationId)
    if (file == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", "attachment bytes not found"))
        return
    }
    // The !! expects metadata to exist whenever bytesFile found a file; otherwise this throws
    // NullPointerException.
    val attachment = service.get(id, conversationId)!!
    val mime = attachment.mimeType
    call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Inline
            .withParameter(ContentDisposition.Parameters.FileName, attachment.fileName)
            .toString(),
    )
    // nosniff tells browsers to keep the declared Content-Type, and the CSP sandbox limits what
    // inline-rendered content can load or run.
    call.response.header("X-Content-Type-Options", "nosniff")
    call.response.header("Content-Security-Policy", "sandbox; default-src 'none'; img-src 'self' data:; media-src 'self'; style-src 'unsafe-inline'")
    // The whole file is read into memory before sending.
    val bytes = Files.readAllBytes(file.toPath())
    // Text types and JSON get an explicit charset, so text/plain becomes text/plain;
    // charset=UTF-8, while image/png is sent as stored.
    val contentType = if (mime.startsWith("text/") || mime == "application/json") {
        ContentType.parse(mime).withCharset(Charsets.UTF_8)
    } else {
        ContentType.parse(mime)
    }
    call.respondBytes(bytes, contentType)
}
