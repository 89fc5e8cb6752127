/*
 * Drives the attachment HTTP routes through a test application built by ConversationEnv, against
 * one conversation created when the test class is constructed. The upload helper builds multipart
 * forms and png draws an image in memory, so each test can check upload results, listing, single
 * lookup, downloaded bytes and headers, local image analysis, SVG sanitising and the refusals for
 * disallowed types, empty forms and oversized files. The environment is closed after each test.
 */
package app.host.conversation

import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.jsonArray
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AttachmentRoutesTest {
    private val env = ConversationEnv()
    /**
     * The create result is cast to ServiceResult.Ok, so a failed creation stops the test class at
     * construction instead of producing a bad conversation id.
     */
    private val convId = (env.service.createConversation(CreateConversationRequest("c1", ConversationType.ONE_TO_ONE, null, listOf("agent-atlas"))) as ServiceResult.Ok).value

    @AfterTest
    fun close() = env.close()

    /**
     * Every upload is scoped to the class's conversation through the query string.
     */
    private suspend fun ApplicationTestBuilder.upload(name: String?, bytes: ByteArray, type: String) =
        client.submitFormWithBinaryData(
            "/api/attachments?conversationId=$convId",
            formData {
                // With a null name the form has no parts at all, which is how the empty-form
                // refusal is produced.
                if (name != null) {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, type)
                        // The file name reaches the server only through this Content-Disposition
                        // header.
                        append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                    })
                }
            },
        )

    /**
     * The image is one solid colour, so its size and average colour are fixed: png(40, 20) gives
     * width 40 and a landscape caption with average colour #ff0000.
     */
    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color.RED; g.fillRect(0, 0, w, h); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test
    fun `an image and a text file are uploaded, listed, downloaded and the image analyzed`() = env.test {
        val image = parse(upload("shot.png", png(40, 20), "image/png").bodyAsText())
        // Width and the thumbnail flag come back as JSON values and are compared as strings.
        assertEquals("40", image.str("width"))
        assertEquals("true", image.str("hasThumbnail"))
        val text = parse(upload("notes.txt", "release notes".toByteArray(), "text/plain").bodyAsText())
        assertEquals("text/plain", text.str("mimeType"))

        val listed = parse(client.get("/api/attachments?conversationId=$convId").bodyAsText()).jsonArray
        assertEquals(setOf("shot.png", "notes.txt"), listed.map { it.str("fileName") }.toSet())
        assertEquals("notes.txt", parse(client.get("/api/attachments/${text.str("id")}?conversationId=$convId").bodyAsText()).str("fileName"))

        val download = client.get("/api/attachments/${text.str("id")}/content?conversationId=$convId")
        assertEquals("release notes", String(download.bodyAsBytes()))
        // Text is served with an explicit UTF-8 charset and nosniff, so the browser should not
        // reinterpret the type.
        assertEquals("text/plain; charset=UTF-8", download.headers[HttpHeaders.ContentType])
        assertEquals("nosniff", download.headers["X-Content-Type-Options"])

        val analyzed = parse(client.postJson("/api/attachments/${image.str("id")}/analyze?conversationId=$convId", "{}").bodyAsText())
        // The caption is built from the image itself: 40 by 20 is landscape, and the solid red
        // fill gives the average colour.
        assertEquals("A landscape 40x20 PNG image with average colour #ff0000.", analyzed.str("caption"))
        // Analysis is recorded on the stored attachment as LOCAL.
        assertEquals("LOCAL", env.attachments.get(image.str("id"), convId)!!.visionAnalysisStatus.name)
        // Analysing a non-image attachment is refused with 400.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/attachments/${text.str("id")}/analyze?conversationId=$convId", "{}").status)
    }

    @Test
    fun `an SVG is stored without scripts, handlers or javascript links, and one that is not well-formed is refused`() = env.test {
        // The script element is never closed, so the document fails parsing and the upload is
        // refused with that message.
        val unclosed = upload("a.svg", """<svg xmlns="http://www.w3.org/2000/svg"><script>alert(1)""".toByteArray(), "image/svg+xml")
        assertEquals("SVG is not well-formed", parse(unclosed.bodyAsText()).str("message"))
        val svg = """<?xml version="1.0"?><!DOCTYPE svg PUBLIC "-//W3C//DTD SVG 1.1//EN" "http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd">
            <svg xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink"><a xlink:href="jav&#x61;script:alert(2)">
            <rect width="5" height="5" onclick="x()"/></a><script><![CDATA[alert(3)]]></script></svg>"""
        val stored = parse(upload("b.svg", svg.toByteArray(), "image/svg+xml").bodyAsText())
        val served = String(client.get("/api/attachments/${stored.str("id")}/content?conversationId=$convId").bodyAsBytes())
        // The rect survives with its size attributes, now serialised with height before width,
        // while its onclick handler is dropped.
        assertTrue("<rect height=\"5\" width=\"5\"/>" in served, served)
        // The script element, the handler and the link's script payload are all gone from what is
        // served.
        assertTrue(listOf("script", "onclick", "alert").none { it in served }, served)
    }

    @Test
    fun `executables, empty forms and oversized files are refused`() = env.test {
        val exe = upload("setup.exe", byteArrayOf(0x4d, 0x5a, 0, 0), "application/octet-stream")
        assertEquals(HttpStatusCode.BadRequest, exe.status)
        assertEquals("file type is not allowed", parse(exe.bodyAsText()).str("message"))

        val empty = upload(null, ByteArray(0), "")
        assertEquals(HttpStatusCode.BadRequest, empty.status)
        assertEquals("file part is required", parse(empty.bodyAsText()).str("message"))

        // One byte over the store's limit gives 413, and the listing afterwards shows that nothing
        // from these refused uploads was stored.
        val big = upload("big.txt", ByteArray(env.attachments.maxBytes.toInt() + 1) { 'a'.code.toByte() }, "text/plain")
        assertEquals(HttpStatusCode.PayloadTooLarge, big.status)
        assertTrue(env.attachments.listForConversation(convId).isEmpty())
        // Listing without a conversationId is a bad request.
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/attachments").status)
    }
}
