/*
 * Reads the skill registry over plain connections and changes version lifecycles inside
 * db.transaction, updating the skill_version row and then its skill row on the same connection.
 * The lifecycle is guarded in SQL: submitForReview only moves a DRAFT version, and
 * approveAndPublish only takes an IN_REVIEW one. Calling them out of order therefore gives false
 * or an IllegalStateException rather than a wrong state. Timestamps are stored as the ISO-8601
 * text of Clock.System.now(). Publishing clears draft_version_id, so both steps then refuse while
 * that column stays null.
 */
package app.host.skill

import app.host.persistence.Database
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.PublishSkillResponse
import app.shared.contracts.http.SkillDetailDto
import app.shared.contracts.http.SkillSummaryDto
import app.shared.contracts.http.SubmitForReviewRequest

import java.sql.ResultSet

import kotlinx.datetime.Clock

/**
 * The skill registry (skill and skill_version tables): listing, detail, and the review flow of a
 * skill's draft version: DRAFT, then IN_REVIEW on submission, then PUBLISHED, when it becomes the
 * skill's current published version.
 */
class SkillService(
    private val db: Database,
) {
    /**
     * Prefixed with the s alias so detail can append columns from the joined skill_version v
     * without name clashes. toSummary does not read owner or scope even though they are selected.
     */
    private val skillColumns = """s.id, s.workspace_id, s.name, s.purpose, s.category, s.owner, s.scope, s.status,
        s.visibility, s.current_published_version_id, s.draft_version_id"""

    /** Skills by name, optionally of one workspace; retired skills are left out. */
    fun list(workspaceId: String?): List<SkillSummaryDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT $skillColumns FROM skill s WHERE s.retired_at IS NULL AND (? IS NULL OR s.workspace_id = ?) ORDER BY s.name"
        ).use { ps ->
            ps.setString(1, workspaceId); ps.setString(2, workspaceId)
            // The same workspaceId is bound to both placeholders. With null, "? IS NULL" holds for
            // every row and all workspaces are listed; with "w1", only rows whose workspace_id
            // equals "w1" pass.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toSummary()) } }
        }
    }

    /** One skill with the instructions of its published version, else of its draft. */
    fun detail(id: String): SkillDetailDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT $skillColumns, v.version, v.lifecycle, v.instructions FROM skill s
               LEFT JOIN skill_version v ON v.id = COALESCE(s.current_published_version_id, s.draft_version_id)
               WHERE s.id = ?"""
        ).use { ps ->
            ps.setString(1, id)
            // The LEFT JOIN keeps a skill that has neither version id set; its version, lifecycle
            // and instructions then come back null. With published v2 and draft v3 both set,
            // COALESCE picks v2, so the detail shows the published text and not the draft.
            ps.executeQuery().use { rs ->
                if (rs.next()) SkillDetailDto(
                    id = rs.getString("id"),
                    workspaceId = rs.getString("workspace_id"),
                    name = rs.getString("name"),
                    purpose = rs.getString("purpose"),
                    category = rs.getString("category"),
                    owner = rs.getString("owner"),
                    scope = rs.getString("scope"),
                    status = rs.getString("status"),
                    visibility = rs.getString("visibility"),
                    currentPublishedVersionId = rs.getString("current_published_version_id"),
                    draftVersionId = rs.getString("draft_version_id"),
                    version = rs.getString("version"),
                    lifecycle = rs.getString("lifecycle"),
                    instructions = rs.getString("instructions"),
                ) else null
            }
        }
    }

    /**
     * Moves the skill's draft version from DRAFT to IN_REVIEW on behalf of [actor]. False when the
     * skill is unknown, has no draft, or its draft is not DRAFT.
     */
    fun submitForReview(id: String, req: SubmitForReviewRequest, actor: String): Boolean = db.transaction { c ->
        val now = Clock.System.now().toString()
        // This UPDATE is a compare-and-set: it matches only while the skill's draft row is still
        // DRAFT. For an unknown skill or a null draft_version_id the subquery yields NULL, "id =
        // NULL" matches nothing, and an update count of 0 makes moved false.
        val moved = c.prepareStatement(
            """UPDATE skill_version SET lifecycle = 'IN_REVIEW'
               WHERE id = (SELECT draft_version_id FROM skill WHERE id = ?) AND lifecycle = 'DRAFT'"""
        ).use { ps -> ps.setString(1, id); ps.executeUpdate() == 1 }
        // The skill row changes only after the version has moved, so a refused submit leaves
        // skill.status and updated_at as they were.
        if (moved) {
            c.prepareStatement("UPDATE skill SET status = 'IN_REVIEW', updated_at = ? WHERE id = ?").use { ps ->
                ps.setString(1, now); ps.setString(2, id); ps.executeUpdate()
            }
        }
        // The transaction returns this flag, which the route turns into 204 or 409.
        moved
    }

    /**
     * Publishes the skill's draft version once it is IN_REVIEW: the version becomes PUBLISHED and
     * the skill's current published version. Throws [IllegalStateException] when the skill is
     * unknown or has no draft in review.
     */
    fun approveAndPublish(id: String, req: PublishSkillRequest): PublishSkillResponse = db.transaction { c ->
        val now = Clock.System.now().toString()
        // Read before any write, so when no IN_REVIEW draft exists the throw happens with nothing
        // updated.
        val (versionId, version) = c.prepareStatement(
            """SELECT v.id, v.version FROM skill s JOIN skill_version v ON v.id = s.draft_version_id
               WHERE s.id = ? AND v.lifecycle = 'IN_REVIEW'"""
        ).use { ps ->
            ps.setString(1, id)
            // Only the first row is read, giving the version id and the version label as a pair.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) to rs.getString(2) else null }
        } ?: throw IllegalStateException("skill $id has no draft in review")
        // The version is marked PUBLISHED before the skill points at it, and both statements run
        // on the same transaction connection.
        c.prepareStatement("UPDATE skill_version SET lifecycle = 'PUBLISHED', published_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, now); ps.setString(2, versionId); ps.executeUpdate()
        }
        // With draft_version_id cleared, a repeated publish finds no draft and throws, and a later
        // submitForReview returns false while the column stays null. Any earlier
        // current_published_version_id is overwritten.
        c.prepareStatement(
            """UPDATE skill SET status = 'PUBLISHED', current_published_version_id = ?, draft_version_id = NULL,
               updated_at = ? WHERE id = ?"""
        ).use { ps ->
            ps.setString(1, versionId); ps.setString(2, now); ps.setString(3, id); ps.executeUpdate()
        }
        // version is the label read before the updates, not queried again.
        PublishSkillResponse(skillId = id, versionId = versionId, version = version)
    }

    /**
     * Maps only the summary columns, all of which must be listed in skillColumns.
     */
    private fun ResultSet.toSummary() = SkillSummaryDto(
        id = getString("id"),
        workspaceId = getString("workspace_id"),
        name = getString("name"),
        purpose = getString("purpose"),
        category = getString("category"),
        status = getString("status"),
        visibility = getString("visibility"),
        currentPublishedVersionId = getString("current_published_version_id"),
        draftVersionId = getString("draft_version_id"),
    )
}
