/*
 * Stores one active-context pointer per (target_type, target_id) pair, naming the compaction and
 * manifest currently in force for that target. upsert writes or overwrites the row and find reads
 * it back, both through db.withConnection. updated_at is stored as Instant text so that find can
 * parse what upsert wrote.
 */
package app.host.persistence

import app.shared.contracts.http.ActiveContextPointerDto
import kotlinx.datetime.Instant

class ActiveContextPointerRepository(private val db: Database) {

    /**
     * A second call for the same pair replaces both ids and updated_at instead of adding a row.
     * The result is built from the arguments, not re-read from the table.
     */
    fun upsert(targetType: String, targetId: String, activeCompactionId: String?, activeManifestId: String?, now: Instant): ActiveContextPointerDto = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO active_context_pointer(
                target_type, target_id, active_compaction_id, active_manifest_id, updated_at
            ) VALUES(?,?,?,?,?)
            ON CONFLICT(target_type, target_id) DO UPDATE SET
                active_compaction_id = excluded.active_compaction_id,
                active_manifest_id = excluded.active_manifest_id,
                updated_at = excluded.updated_at"""
        ).use { ps ->
            ps.setString(1, targetType); ps.setString(2, targetId)
            ps.setString(3, activeCompactionId)
            ps.setString(4, activeManifestId)
            ps.setString(5, now.toString())
            ps.executeUpdate()
        }
        ActiveContextPointerDto(targetType, targetId, activeCompactionId, activeManifestId, now)
    }

    /**
     * Returns null when no row matches the pair.
     */
    fun find(targetType: String, targetId: String): ActiveContextPointerDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM active_context_pointer WHERE target_type = ? AND target_id = ?").use { ps ->
            ps.setString(1, targetType); ps.setString(2, targetId)
            ps.executeQuery().use { rs ->
                if (rs.next()) ActiveContextPointerDto(
                    targetType = rs.getString("target_type"),
                    targetId = rs.getString("target_id"),
                    activeCompactionId = rs.getString("active_compaction_id"),
                    activeManifestId = rs.getString("active_manifest_id"),
                    updatedAt = Instant.parse(rs.getString("updated_at"))
                ) else null
            }
        }
    }
}
