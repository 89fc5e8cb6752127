/*
 * Takes uploaded files for a conversation, checks them, stores their bytes on disk, records their
 * metadata and reports each stage as a realtime event. An upload passes through these steps in
 * order: conversation and filename checks, extension and size limits, MIME detection from leading
 * bytes, content-addressed storage, image dimensions and thumbnail, SVG cleanup, then a repository
 * insert. The bytes are stored under their SHA-256 hex name in attachmentDir, and bytesFile later
 * finds them through the recorded hash. Lookup, removal, message linking and vision analysis all
 * go through get, which ties an attachment to its conversation.
 */
package app.host.attachment

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import java.io.File
import java.nio.file.Path
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Implements the Attachment Ingestion flow.
 * - validates, stores, sniffs MIME type, optionally produces a thumbnail
 * - persists metadata, publishes realtime events
 * - SVG content is sanitized after it has been stored
 */
class AttachmentService(
    private val repository: AttachmentRepository,
    private val conversationRepository: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val attachmentDir: String,
    private val userId: () -> String = { "user-local" }
) {
    // 25 * 1024 * 1024 = 26,214,400 bytes; the check uses a strict greater-than, so a file of
    // exactly this size is accepted.
    val maxBytes: Long = 25L * 1024 * 1024 // 25 MB

    // MIME sniffing: derive from magic bytes; fall back to declared; block code/executables.
    private val allowedMime = setOf(
        "image/png", "image/jpeg", "image/gif", "image/webp", "image/svg+xml",
        "text/plain", "text/markdown", "application/json", "application/pdf",
        "application/octet-stream"
    )
    // Compared against the text after the last dot of the sanitized name, lowercased, so
    // "setup.EXE" is rejected while "setup.exe.txt" passes.
    private val blockedExtensions = setOf("exe", "bat", "cmd", "sh", "com", "scr", "msi", "app")

    // Callers branch on this result; Rejected carries a short reason meant for the uploader.
    sealed class UploadResult {
        data class Ready(val attachment: AttachmentDto) : UploadResult()
        data class Rejected(val reason: String) : UploadResult()
    }

    /**
     * Upload a new attachment.
     */
    fun upload(
        conversationId: String,
        fileName: String,
        declaredMimeType: String,
        bytes: ByteArray
    ): UploadResult {
        // Every check up to the MIME test returns before any event is published, so rejected input
        // leaves no trace in the event stream.
        if (!conversationRepository.conversationExists(conversationId))
            return UploadResult.Rejected("conversation not found")

        val safeName = sanitizeFileName(fileName)
        if (safeName.isBlank()) return UploadResult.Rejected("filename is invalid")

        if (isBlockedExtension(safeName)) return UploadResult.Rejected("file type is not allowed")
        if (bytes.size > maxBytes) return UploadResult.Rejected("upload exceeds size limit")

        // The attachment id is random for each upload, while the stored file name is the content
        // hash, so two uploads of identical bytes get different ids but share one file on disk.
        val attachmentId = "att-${UUID.randomUUID()}"

        val sniffed = sniffMime(bytes, safeName, declaredMimeType)
        if (sniffed == null) {
            return UploadResult.Rejected("MIME type could not be determined or is unsupported")
        }
        if (sniffed !in allowedMime) {
            return UploadResult.Rejected("MIME type $sniffed is not allowed")
        }

        // 1. Declared -> Validating.
        publish(EventType.ATTACHMENT_UPLOAD_CREATED,
            EventPayload.AttachmentUploadCreated(attachmentId, conversationId, safeName))

        val sha = sha256(bytes).lowercase()
        val storedId = sha
        // For example, JPEG bytes uploaded as "shot.png" still become SCREENSHOT, because kindFor
        // also looks at the extension.
        val kind = kindFor(safeName, sniffed)

        // 2. Store.
        val store = java.nio.file.Paths.get(attachmentDir, storedId)
        // Only a failure in this block and a malformed SVG publish ATTACHMENT_FAILED; earlier
        // rejections return silently.
        try {
            ensureStoreDir()
            rejectPathEscape(store)
            rejectSymlink(store)
            // The file is written only if no file with this hash exists yet, so a repeated upload
            // reuses the existing file.
            if (!java.nio.file.Files.exists(store)) {
                java.nio.file.Files.write(store, bytes)
            }
        } catch (e: Exception) {
            publishFailed(attachmentId, conversationId, "storage failed: ${e.message}")
            return UploadResult.Rejected("storage failed")
        }

        // 3. Metadata; 4. optional thumbnail (images only).
        var thumb = false
        var width: Int? = null
        var height: Int? = null
        // SVG is skipped, so it gets no width, height or thumbnail; a raster image that ImageIO
        // cannot decode likewise keeps null dimensions and no thumbnail.
        if (kind in setOf(AttachmentKindDto.IMAGE, AttachmentKindDto.SCREENSHOT)) {
            if (sniffed != "image/svg+xml") {
                val wh = imageDimensions(bytes, sniffed)
                if (wh != null) {
                    width = wh.first
                    height = wh.second
                    // Reads the just-written file from disk, so it must run after the storage
                    // step.
                    thumb = writeThumbnail(store, sniffed)
                }
            }
        }

        // 5. SVG sanitized AFTER validation: scripts, event handlers and javascript: URLs removed.
        if (sniffed == "image/svg+xml") {
            val clean = sanitizeSvg(bytes) ?: run {
                java.nio.file.Files.deleteIfExists(store)
                publishFailed(attachmentId, conversationId, "SVG is not well-formed")
                return UploadResult.Rejected("SVG is not well-formed")
            }
            // The sha256 and sizeBytes recorded below still describe the uploaded bytes, not this
            // rewritten content.
            java.nio.file.Files.write(store, clean)
        }

        // 6. Persisted state -> Ready.
        val dto = AttachmentRepository.StoredAttachment(
            id = attachmentId,
            conversationId = conversationId,
            kind = kind,
            originalFileName = safeName,
            storedFileName = storedId,
            mimeType = sniffed,
            sizeBytes = bytes.size.toLong(),
            sha256 = sha,
            width = width,
            height = height,
            hasThumbnail = thumb,
            state = AttachmentStateDto.READY,
            createdByUserId = userId(),
            createdAt = Clock.System.now()
        )
        // The record is written directly in READY state; the earlier stages appear only as events,
        // not as stored states.
        repository.insert(dto)

        // 7. Ready event.
        publish(EventType.ATTACHMENT_READY,
            EventPayload.AttachmentReady(attachmentId, conversationId, thumbnail = null,
                sha256 = sha, hasThumbnail = thumb))

        // Returns the row as read back from the repository; a null read yields Rejected even
        // though the Ready event has already been sent.
        return repository.byId(attachmentId)?.let { UploadResult.Ready(it) }
            ?: UploadResult.Rejected("persistence failed")
    }

    // An id that belongs to another conversation gives null, exactly as an unknown id does; every
    // method below depends on this scoping.
    fun get(attachmentId: String, conversationId: String): AttachmentDto? =
        repository.byId(attachmentId)?.takeIf { it.conversationId == conversationId }

    fun listForConversation(conversationId: String): List<AttachmentDto> =
        repository.forConversation(conversationId)

    /** File holding the stored bytes; null if missing or a symlink. */
    fun bytesFile(attachmentId: String, conversationId: String): File? {
        val att = get(attachmentId, conversationId) ?: return null
        val f = java.nio.file.Paths.get(attachmentDir, att.sha256).toFile()
        return if (!f.exists()) null else if (java.nio.file.Files.isSymbolicLink(f.toPath())) null else f
    }

    // Deletes only the metadata row and announces it; the hash-named file under attachmentDir is
    // not touched here.
    fun remove(attachmentId: String, conversationId: String): Boolean {
        val att = get(attachmentId, conversationId) ?: return false
        repository.delete(attachmentId)
        publish(EventType.ATTACHMENT_REMOVED,
            EventPayload.AttachmentRemoved(attachmentId, att.conversationId))
        return true
    }

    fun linkToMessage(attachmentId: String, conversationId: String, messageId: String): Boolean {
        val att = get(attachmentId, conversationId) ?: return false
        repository.linkToMessage(attachmentId, messageId)
        return true
    }

    // Rejected covers lookup, kind and missing-bytes problems; Failed covers exceptions raised
    // inside the analysis try block; Unavailable means the adapter has no vision support.
    sealed class AnalyzeResult {
        data class Completed(val caption: String, val isLocal: Boolean, val modelId: String, val modelName: String) : AnalyzeResult()
        data object Unavailable : AnalyzeResult()
        data class Failed(val reason: String) : AnalyzeResult()
        data class Rejected(val reason: String) : AnalyzeResult()
    }

    // Moves the stored vision status through WAITING to LOCAL or CLOUD on success, or to FAILED on
    // an exception, and publishes a started event followed by a completed or failed event.
    fun analyze(attachmentId: String, conversationId: String, vision: VisionAdapter): AnalyzeResult {
        val att = get(attachmentId, conversationId) ?: return AnalyzeResult.Rejected("attachment not found")
        if (att.kind !in setOf(AttachmentKindDto.IMAGE, AttachmentKindDto.SCREENSHOT))
            return AnalyzeResult.Rejected("only image attachments can be analyzed")

        if (!vision.supportsVision) {
            // Records UNAVAILABLE so the attachment shows why no analysis exists; no events are
            // published on this path.
            repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.UNAVAILABLE, null, null, null)
            return AnalyzeResult.Unavailable
        }

        publish(
            EventType.ATTACHMENT_ANALYSIS_STARTED,
            EventPayload.AttachmentAnalysisStarted(attachmentId, conversationId, vision.isLocal, vision.modelId)
        )
        repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.WAITING, null, null, null)
        val file = bytesFile(attachmentId, conversationId) ?: return AnalyzeResult.Rejected("attachment bytes not found")
        val bytes = file.readBytes()

        return try {
            val prompt = "Describe this image concisely and honestly."
            val result = vision.analyzeImage(prompt, bytes, att.mimeType)
            // The stored status records only where the model ran; the caption itself is returned
            // to the caller and is not written to the repository here.
            val status = if (vision.isLocal) VisionAnalysisStatus.LOCAL else VisionAnalysisStatus.CLOUD
            repository.updateVisionAnalysis(attachmentId, status, vision.modelId, vision.modelName, vision.isLocal)
            publish(
                EventType.ATTACHMENT_ANALYSIS_COMPLETED,
                EventPayload.AttachmentAnalysisCompleted(attachmentId, conversationId, vision.isLocal, vision.modelId, vision.modelName, att.messageId ?: "")
            )
            AnalyzeResult.Completed(result, vision.isLocal, vision.modelId, vision.modelName)
        } catch (e: Exception) {
            repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.FAILED, null, null, null)
            publish(
                EventType.ATTACHMENT_ANALYSIS_FAILED,
                EventPayload.AttachmentAnalysisFailed(attachmentId, conversationId, e.message ?: "analysis failed")
            )
            AnalyzeResult.Failed(e.message ?: "analysis failed")
        }
    }

    // ---- helpers ----

    private fun ensureStoreDir() {
        val dir = File(attachmentDir)
        if (!dir.exists()) dir.mkdirs()
    }

    // For example, "C:\dir\..\a..b<x>.txt" becomes "a..b<x>.txt" after the path split, then
    // "ab<x>.txt" once ".." is removed, then "abx.txt" after filtering; a name left blank is
    // rejected by upload.
    private fun sanitizeFileName(raw: String): String {
        // Strip path components and disallowed characters; block traversal explicitly.
        val name = raw.replace("\\", "/").substringAfterLast("/")
        val noTraversal = name.replace("..", "")
        // Trimming happens before the 180-character cap.
        return noTraversal.filter { it.isLetterOrDigit() || it in ".-_ " }.trim().take(180)
    }

    private fun isBlockedExtension(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in blockedExtensions
    }

    /** Magic-byte sniff with declared-MIME fallback; returns null if unknown/unsupported. */
    private fun sniffMime(bytes: ByteArray, fileName: String, declared: String): String? {
        val sniffed = sniffFromSignature(bytes)
        if (sniffed != null) return sniffed
        // Reached only when the signature sniff returns null, i.e. for fewer than 4 bytes or
        // content that is mostly non-printable; a printable ".md" file has already come back as
        // text/plain.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext == "svg") return "image/svg+xml"
        if (ext == "json") return "application/json"
        if (ext in setOf("txt", "md", "markdown")) return if (ext == "md" || ext == "markdown") "text/markdown" else "text/plain"
        if (declared in allowedMime) return declared
        return null
    }

    // Each branch reads at most the bytes the size guards allow: four for most signatures, and
    // twelve for WEBP, which also needs "WEBP" at offset 8.
    private fun sniffFromSignature(bytes: ByteArray): String? = when {
        bytes.size < 4 -> null
        bytes[0] == 0x89.toByte() && bytes[1] == 'P'.toByte() &&
            bytes[2] == 'N'.toByte() && bytes[3] == 'G'.toByte() -> "image/png"
        bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes[0] == 'G'.toByte() && bytes[1] == 'I'.toByte() &&
            bytes[2] == 'F'.toByte() && bytes[3] == '8'.toByte() -> "image/gif"
        bytes[0] == '%'.toByte() && bytes[1] == 'P'.toByte() &&
            bytes[2] == 'D'.toByte() && bytes[3] == 'F'.toByte() -> "application/pdf"
        bytes.size >= 12 && bytes[0] == 'R'.toByte() && bytes[1] == 'I'.toByte() &&
            bytes[2] == 'F'.toByte() && bytes[3] == 'F'.toByte() &&
            bytes[8] == 'W'.toByte() && bytes[9] == 'E'.toByte() &&
            bytes[10] == 'B'.toByte() && bytes[11] == 'P'.toByte() -> "image/webp"
        String(bytes.copyOfRange(0, minOf(5, bytes.size))).startsWith("<?xml") ||
            String(bytes.copyOfRange(0, minOf(4, bytes.size))).startsWith("<svg") -> "image/svg+xml"
        // Only the first byte is tested, so text starting with "{" is labelled JSON without being
        // parsed.
        bytes[0] == '{'.toByte() -> "application/json"
        else -> if (isPrintableText(bytes)) "text/plain" else null
    }

    // Samples at most the first 512 bytes and counts tab, LF, CR and ASCII 0x20 to 0x7E. With
    // integer division, 461 printable of 512 gives 90 and passes, while 460 gives 89 and fails.
    private fun isPrintableText(bytes: ByteArray): Boolean {
        val sampleEnd = minOf(bytes.size, 512)
        var printable = 0
        for (i in 0 until sampleEnd) {
            val b = bytes[i].toInt() and 0xFF
            if (b == 9 || b == 10 || b == 13 || b in 0x20..0x7E) printable++
        }
        return sampleEnd > 0 && (printable * 100 / sampleEnd) >= 90
    }

    private fun kindFor(fileName: String, mime: String): AttachmentKindDto {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when {
            // PNG content, or a ".png" name on any image type, counts as SCREENSHOT; all other
            // images count as IMAGE.
            mime.startsWith("image/") && (ext == "png" || mime == "image/png") -> AttachmentKindDto.SCREENSHOT
            mime.startsWith("image/") -> AttachmentKindDto.IMAGE
            mime == "application/pdf" || ext == "pdf" -> AttachmentKindDto.PDF
            mime.startsWith("text/") -> AttachmentKindDto.FILE
            else -> AttachmentKindDto.BINARY
        }
    }

    // ImageIO.read returns null when no installed reader handles the format, and this method then
    // returns null.
    private fun imageDimensions(bytes: ByteArray, mime: String): Pair<Int, Int>? = try {
        val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) ?: return null
        img.width to img.height
    } catch (_: Exception) { null }

    private fun writeThumbnail(source: Path, mime: String): Boolean = try {
        val img = javax.imageio.ImageIO.read(source.toFile()) ?: return false
        val max = 256
        // Fits the image within 256x256 without enlarging it: 1024x512 gives scale 0.25 and a
        // 256x128 thumbnail, while 100x50 keeps scale 1.0 and stays 100x50.
        val scale = minOf(max.toDouble() / img.width, max.toDouble() / img.height, 1.0)
        val w = (img.width * scale).toInt().coerceAtLeast(1)
        val h = (img.height * scale).toInt().coerceAtLeast(1)
        // TYPE_INT_RGB has no alpha channel, so transparency is not kept in the thumbnail.
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.drawImage(img, 0, 0, w, h, null)
        g.dispose()
        // Stored next to the original as "<sha>-thumb.png".
        val thumbPath = java.nio.file.Paths.get(attachmentDir, source.fileName.toString() + "-thumb.png")
        javax.imageio.ImageIO.write(out, "png", thumbPath.toFile())
        true
    } catch (_: Exception) { false }

    /**
     * Strip scripts, event handlers and javascript: URLs from SVG content. The SVG is read as XML
     * (no external DTD or entities), so entities are decoded before the checks; content that is not
     * well-formed XML gives null.
     */
    private fun sanitizeSvg(bytes: ByteArray): ByteArray? {
        val factory = javax.xml.parsers.DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        val doc = try {
            factory.newDocumentBuilder().parse(java.io.ByteArrayInputStream(bytes))
        } catch (_: Exception) { return null }
        val elements = doc.getElementsByTagNameNS("*", "*")
        // Elements are copied into a list first because the NodeList is live; removing a script
        // while indexing it directly would shift the later items.
        for (el in (0 until elements.length).map { elements.item(it) as org.w3c.dom.Element }) {
            if (el.localName.equals("script", ignoreCase = true)) {
                el.parentNode?.removeChild(el)
                continue
            }
            val attrs = el.attributes
            // Attributes are copied into a list for the same reason, since the attribute map
            // changes as nodes are removed.
            for (attr in (0 until attrs.length).map { attrs.item(it) as org.w3c.dom.Attr }) {
                // URL schemes are read with whitespace and control characters dropped, as browsers do.
                val value = attr.value.filterNot { it <= ' ' }.lowercase()
                // Any attribute whose local name starts with "on", such as onload or onclick, is
                // removed whatever its value.
                if ((attr.localName ?: attr.name).lowercase().startsWith("on") || "javascript:" in value) {
                    el.removeAttributeNode(attr)
                }
            }
        }
        val out = java.io.ByteArrayOutputStream()
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
            .transform(javax.xml.transform.dom.DOMSource(doc), javax.xml.transform.stream.StreamResult(out))
        return out.toByteArray()
    }

    // Compares normalized absolute paths, so a stored name that resolves outside attachmentDir
    // throws, and upload turns that into a storage failure.
    private fun rejectPathEscape(path: Path) {
        val resolved = path.toAbsolutePath().normalize()
        val base = java.nio.file.Paths.get(attachmentDir).toAbsolutePath().normalize()
        if (!resolved.startsWith(base)) {
            throw IllegalArgumentException("path traversal rejected")
        }
    }

    // Checks only the target and its direct parent; each throw is caught by upload and reported as
    // a storage failure.
    private fun rejectSymlink(path: Path) {
        // If the target itself or its parent directory is a symlink, refuse.
        if (java.nio.file.Files.exists(path) && java.nio.file.Files.isSymbolicLink(path)) {
            throw IllegalArgumentException("symlink escape rejected")
        }
        val parent = path.parent
        if (parent != null && java.nio.file.Files.exists(parent) && java.nio.file.Files.isSymbolicLink(parent)) {
            throw IllegalArgumentException("symlink escape rejected")
        }
    }

    private fun sha256(bytes: ByteArray): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        // Produces 64 lowercase hex characters, which become the stored file name.
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun publishFailed(attachmentId: String, conversationId: String, reason: String) {
        publish(EventType.ATTACHMENT_FAILED,
            EventPayload.AttachmentFailed(attachmentId, conversationId, reason))
    }

    // Every event is stamped with the current time when it is sent, not with the time of the
    // upload.
    private fun publish(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(
            EventEnvelope(type = type, occurredAt = Clock.System.now(), payload = payload)
        )
    }
}
