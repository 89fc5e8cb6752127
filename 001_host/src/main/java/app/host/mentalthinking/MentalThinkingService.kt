/*
 * Reads mental-thinking records from mt_record through the shared Database: all of them or those
 * of one workspace, one by id, or by full-text phrase search through mt_record_fts joined back to
 * mt_record. Every query selects the same column list held in columns, and every row passes
 * through toRecord, so a column added to one must be added to the other. A lookup that can miss
 * returns the nested Result instead of throwing, while listing and search return lists that may be
 * empty.
 */
package app.host.mentalthinking

import app.host.persistence.Database
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse

import java.sql.ResultSet

import kotlinx.serialization.json.Json

/**
 * Mental-thinking records (mt_record) and their full-text search (mt_record_fts).
 */
class MentalThinkingService(
    private val db: Database,
) {
    /**
     * Outcome of a single-record lookup: Ok carries the record, and Failure carries a code such as
     * NOT_FOUND with a message.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    /**
     * Each column carries the alias r, so the same list serves the plain queries and the search
     * that joins mt_record_fts; toRecord reads the columns back by their unqualified names.
     */
    private val columns = "r.id, r.type, r.title, r.summary, r.body, r.state, r.workspace_id, r.visibility, r.tags, r.updated_at"

    /** Records newest first, optionally of one workspace. */
    fun listRecords(workspaceId: String?): List<MentalThinkingRecordDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT $columns FROM mt_record r WHERE (? IS NULL OR r.workspace_id = ?) ORDER BY r.updated_at DESC"
        ).use { ps ->
            ps.setString(1, workspaceId); ps.setString(2, workspaceId)
            // Both placeholders are bound to workspaceId, so a null makes "? IS NULL" true and
            // every workspace's records are returned; otherwise only exact matches are returned.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toRecord()) } }
        }
    }

    fun getRecord(id: String): Result<MentalThinkingRecordDto> = db.withConnection { c ->
        c.prepareStatement("SELECT $columns FROM mt_record r WHERE r.id = ?").use { ps ->
            ps.setString(1, id)
            // At most one row is read, and a missing id gives Failure NOT_FOUND rather than an
            // exception.
            ps.executeQuery().use { rs -> if (rs.next()) Result.Ok(rs.toRecord()) else Result.Failure("NOT_FOUND", "record not found") }
        }
    }

    /**
     * Records whose title, summary, body or tags match [req]'s query, best match first. The query
     * is matched as one phrase; a blank query matches nothing.
     */
    fun search(req: MentalThinkingSearchRequest): MentalThinkingSearchResponse {
        // A blank query returns the default response without opening a connection.
        if (req.query.isBlank()) return MentalThinkingSearchResponse()
        // Wrapping the text in double quotes makes the full-text engine match it as one phrase,
        // and inner quotes are doubled so they stay literal; for example, say "hi" becomes "say
        // ""hi""".
        val phrase = "\"" + req.query.replace("\"", "\"\"") + "\""
        return MentalThinkingSearchResponse(db.withConnection { c ->
            c.prepareStatement(
                """SELECT $columns FROM mt_record_fts f JOIN mt_record r ON r.id = f.record_id
                   WHERE mt_record_fts MATCH ? ORDER BY f.rank"""
            ).use { ps ->
                ps.setString(1, phrase)
                // Each match carries only a record_id in the index, so the join supplies the full
                // record columns that toRecord reads.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toRecord()) } }
            }
        })
    }

    /**
     * The tags column holds a JSON array of strings; a null or unparsable value becomes an empty
     * list instead of failing the whole query.
     */
    private fun ResultSet.toRecord() = MentalThinkingRecordDto(
        id = getString("id"),
        type = getString("type"),
        title = getString("title"),
        summary = getString("summary"),
        body = getString("body"),
        state = getString("state"),
        workspaceId = getString("workspace_id"),
        visibility = getString("visibility"),
        tags = runCatching { Json.decodeFromString<List<String>>(getString("tags")) }.getOrDefault(emptyList()),
        updatedAt = getString("updated_at"),
    )
}
