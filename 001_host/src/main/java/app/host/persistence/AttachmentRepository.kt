/*
 * Keeps attachment metadata in the attachment table, while the file bytes are stored elsewhere
 * under the stored name. insert writes the upload row with no message; linkToMessage and
 * updateVisionAnalysis then fill in the message and vision columns. Reads map each row to
 * AttachmentDto through toDto. Nullable integers and booleans are written as SQL NULL or 1 and 0,
 * and read back using wasNull.
 */
package app.host.persistence

import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import kotlinx.datetime.Instant
import java.sql.ResultSet

/** Attachment metadata (attachment table); the bytes live in the attachment directory. */
class AttachmentRepository(private val db: Database) {

    /** A row as written after upload. */
    data class StoredAttachment(
        val id: String,
        val conversationId: String,
        val kind: AttachmentKindDto,
        val originalFileName: String,
        val storedFileName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val sha256: String,
        val width: Int?,
        val height: Int?,
        val hasThumbnail: Boolean,
        val state: AttachmentStateDto,
        val createdByUserId: String,
        val createdAt: Instant,
    )

    /**
     * message_id is written as the NULL literal, and the vision columns are not set here;
     * linkToMessage and updateVisionAnalysis fill them in later.
     */
    fun insert(a: StoredAttachment) {
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO attachment(id, conversation_id, message_id, kind, file_name, stored_name, mime_type, size_bytes, " +
                    "sha256, width, height, has_thumbnail, state, uploader_id, created_at) VALUES(?,?,NULL,?,?,?,?,?,?,?,?,?,?,?,?)",
            ).use {
                // i is pre-incremented before each bind, running from 1 to 14 in placeholder
                // order, so moving one setter shifts the index of every setter after it.
                var i = 0
                it.setString(++i, a.id); it.setString(++i, a.conversationId); it.setString(++i, a.kind.name)
                it.setString(++i, a.originalFileName); it.setString(++i, a.storedFileName); it.setString(++i, a.mimeType)
                it.setLong(++i, a.sizeBytes); it.setString(++i, a.sha256)
                // A null width or height binds SQL NULL, which toDto turns back into null through
                // wasNull.
                if (a.width == null) it.setNull(++i, java.sql.Types.INTEGER) else it.setInt(++i, a.width)
                if (a.height == null) it.setNull(++i, java.sql.Types.INTEGER) else it.setInt(++i, a.height)
                it.setInt(++i, if (a.hasThumbnail) 1 else 0); it.setString(++i, a.state.name)
                it.setString(++i, a.createdByUserId); it.setString(++i, a.createdAt.toString())
                it.executeUpdate()
            }
        }
    }

    /**
     * Selects every column, since toDto reads them by name.
     */
    fun byId(id: String): AttachmentDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM attachment WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // An unknown id yields null.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toDto() else null }
        }
    }

    fun forConversation(conversationId: String): List<AttachmentDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM attachment WHERE conversation_id = ? ORDER BY created_at, id").use { ps ->
            ps.setString(1, conversationId)
            // Ordered by created_at, with id breaking ties between uploads made at the same time.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toDto()) } }
        }
    }

    /**
     * Removes only the metadata row; this method touches no file.
     */
    fun delete(id: String) {
        db.withConnection { c ->
            c.prepareStatement("DELETE FROM attachment WHERE id = ?").use { it.setString(1, id); it.executeUpdate() }
        }
    }

    /**
     * An unknown attachmentId updates zero rows and returns without error, and a second call
     * replaces the earlier message_id.
     */
    fun linkToMessage(attachmentId: String, messageId: String) {
        db.withConnection { c ->
            c.prepareStatement("UPDATE attachment SET message_id = ? WHERE id = ?").use {
                it.setString(1, messageId); it.setString(2, attachmentId); it.executeUpdate()
            }
        }
    }

    /**
     * All four vision columns are overwritten on every call, so passing null for a model field
     * clears it.
     */
    fun updateVisionAnalysis(id: String, status: VisionAnalysisStatus, modelId: String?, modelName: String?, isLocal: Boolean?) {
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE attachment SET vision_analysis_status = ?, vision_model_id = ?, vision_model_name = ?, vision_is_local = ? WHERE id = ?",
            ).use {
                it.setString(1, status.name); it.setString(2, modelId); it.setString(3, modelName)
                // isLocal has three states: null is stored as SQL NULL, true as 1 and false as 0.
                if (isLocal == null) it.setNull(4, java.sql.Types.INTEGER) else it.setInt(4, if (isLocal) 1 else 0)
                it.setString(5, id); it.executeUpdate()
            }
        }
    }

    /**
     * valueOf throws on any kind, state or vision status name the enums lack. getInt returns 0 for
     * NULL, so wasNull tells a missing width, height or vision_is_local apart from a real 0. The
     * stored file name is not copied into the DTO.
     */
    private fun ResultSet.toDto() = AttachmentDto(
        id = getString("id"),
        conversationId = getString("conversation_id"),
        messageId = getString("message_id"),
        kind = AttachmentKindDto.valueOf(getString("kind")),
        fileName = getString("file_name"),
        mimeType = getString("mime_type"),
        sizeBytes = getLong("size_bytes"),
        sha256 = getString("sha256"),
        width = getInt("width").takeUnless { wasNull() },
        height = getInt("height").takeUnless { wasNull() },
        hasThumbnail = getInt("has_thumbnail") == 1,
        state = AttachmentStateDto.valueOf(getString("state")),
        visionAnalysisStatus = VisionAnalysisStatus.valueOf(getString("vision_analysis_status")),
        visionModelId = getString("vision_model_id"),
        visionModelName = getString("vision_model_name"),
        visionIsLocal = getInt("vision_is_local").takeUnless { wasNull() }?.let { it == 1 },
        failureReason = getString("failure_reason"),
        uploaderId = getString("uploader_id"),
        createdAt = Instant.parse(getString("created_at")),
    )
}
