/*
 * Reads the worktree table and turns its rows into WorktreeDto values; nothing here writes. Each
 * method borrows one connection through Database.withConnection and prepares a query built from
 * the shared columns string. It maps the rows with the private toWorktreeDto extension, so both
 * lookups return the same shape.
 */
package app.host.session

import app.host.persistence.Database
import app.shared.contracts.http.WorktreeDto

import java.sql.ResultSet

/**
 * Git worktrees registered for sessions (the worktree table). The git work inside a worktree is
 * done by [GitService] on [WorktreeDto.canonicalPath].
 */
class WorktreeService(
    private val db: Database,
) {
    /**
     * Spliced verbatim into both SELECTs. Every column that toWorktreeDto reads must appear here,
     * or getString fails at run time on the missing column.
     */
    private val columns = """id, repository_id, session_id, agent_run_id, branch, canonical_path,
        base_branch, current_head, status, dirty"""

    /** Worktrees of one session, oldest first. */
    fun listForSession(sessionId: String): List<WorktreeDto> = db.withConnection { c ->
        c.prepareStatement("SELECT $columns FROM worktree WHERE session_id = ? ORDER BY created_at ASC").use { ps ->
            ps.setString(1, sessionId)
            // Rows are collected in query order, so a session with no worktrees gives an empty
            // list, never null.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toWorktreeDto()) } }
        }
    }

    fun find(id: String): WorktreeDto? = db.withConnection { c ->
        c.prepareStatement("SELECT $columns FROM worktree WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Only the first matching row is read, and no match gives null.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toWorktreeDto() else null }
        }
    }

    /**
     * JDBC getInt returns 0 for SQL NULL, so dirty is true only for a stored 1. A stored 0, NULL
     * or any other number reads as false.
     */
    private fun ResultSet.toWorktreeDto() = WorktreeDto(
        id = getString("id"),
        repositoryId = getString("repository_id"),
        sessionId = getString("session_id"),
        agentRunId = getString("agent_run_id"),
        branch = getString("branch"),
        canonicalPath = getString("canonical_path"),
        baseBranch = getString("base_branch"),
        currentHead = getString("current_head"),
        status = getString("status"),
        dirty = getInt("dirty") == 1,
    )
}
