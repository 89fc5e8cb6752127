/*
 * Persists agent work sessions in the session table and maps rows to SessionSummaryDto. insert
 * creates a row in the CREATED state, and updateStatus changes the state while refreshing
 * updated_at and bumping version. list and find read rows back, and recoverOnRestart moves
 * unfinished sessions to INTERRUPTED. Status is stored as the enum's constant name and parsed with
 * SessionStatusDto.valueOf, so every written status string must match a constant name.
 */
package app.host.persistence

import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import kotlinx.datetime.Clock

class SessionRepository(private val db: Database) {

    /**
     * Both timestamps get the same instant, so a new session sorts by its creation time in list
     * until its first update. version is not set here and is left to the table default.
     */
    fun insert(id: String, conversationId: String?, instructionId: String?, ownerAgentId: String?, repositoryId: String?, branch: String?, worktreeId: String?, objective: String?): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO session(
                id, conversation_id, instruction_id, owner_agent_id, status, repository_id,
                branch, worktree_id, objective, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, conversationId)
            ps.setString(3, instructionId)
            ps.setString(4, ownerAgentId)
            ps.setString(5, "CREATED")
            ps.setString(6, repositoryId)
            ps.setString(7, branch)
            ps.setString(8, worktreeId)
            ps.setString(9, objective)
            ps.setString(10, now)
            ps.setString(11, now)
            ps.executeUpdate()
        }
    }

    /**
     * version + 1 raises the stored counter on each call, for example from 3 to 4. An unknown id
     * matches no row and changes nothing.
     */
    fun updateStatus(id: String, status: SessionStatusDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE session SET status = ?, updated_at = ?, version = version + 1 WHERE id = ?").use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, id)
            ps.executeUpdate()
        }
    }

    /**
     * Orders rows newest first by comparing the stored updated_at text. The row mapping below is
     * duplicated in find, so both must change together.
     */
    fun list(): List<SessionSummaryDto> = db.withConnection { c ->
        c.prepareStatement("SELECT id, conversation_id, instruction_id, owner_agent_id, status, repository_id, branch, worktree_id, objective FROM session ORDER BY updated_at DESC").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // isWaitingFromUser and isBlocked come from the raw status text rather than
                    // the parsed enum, so they are true only for exactly these strings.
                    while (rs.next()) add(SessionSummaryDto(
                        id = rs.getString("id"),
                        conversationId = rs.getString("conversation_id"),
                        instructionId = rs.getString("instruction_id"),
                        ownerAgentId = rs.getString("owner_agent_id"),
                        status = SessionStatusDto.valueOf(rs.getString("status")),
                        repositoryId = rs.getString("repository_id"),
                        branch = rs.getString("branch"),
                        worktreeId = rs.getString("worktree_id"),
                        objective = rs.getString("objective"),
                        isWaitingFromUser = rs.getString("status") == "WAITING_FOR_USER",
                        isBlocked = rs.getString("status") == "BLOCKED"
                    ))
                }
            }
        }
    }

    fun find(id: String): SessionSummaryDto? = db.withConnection { c ->
        c.prepareStatement("SELECT id, conversation_id, instruction_id, owner_agent_id, status, repository_id, branch, worktree_id, objective FROM session WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Returns null when no row has this id.
            ps.executeQuery().use { rs ->
                if (rs.next()) SessionSummaryDto(
                    id = rs.getString("id"),
                    conversationId = rs.getString("conversation_id"),
                    instructionId = rs.getString("instruction_id"),
                    ownerAgentId = rs.getString("owner_agent_id"),
                    status = SessionStatusDto.valueOf(rs.getString("status")),
                    repositoryId = rs.getString("repository_id"),
                    branch = rs.getString("branch"),
                    worktreeId = rs.getString("worktree_id"),
                    objective = rs.getString("objective"),
                    isWaitingFromUser = rs.getString("status") == "WAITING_FOR_USER",
                    isBlocked = rs.getString("status") == "BLOCKED"
                ) else null
            }
        }
    }

    /**
     * Returns the number of rows changed. With sessions in CREATED, BLOCKED and COMPLETED, the
     * first two become INTERRUPTED and the result is 2. Rows already INTERRUPTED are not in the
     * terminal set, so they match again and get a fresh updated_at. version is not bumped.
     */
    fun recoverOnRestart(): Int = db.withConnection { c ->
        val terminal = setOf("COMPLETED", "FAILED", "CANCELLED", "ARCHIVED")
        // The terminal names are fixed literals joined into a quoted list, giving NOT IN
        // ('COMPLETED','FAILED','CANCELLED','ARCHIVED'); only updated_at is bound as a parameter.
        c.prepareStatement(
            "UPDATE session SET status = 'INTERRUPTED', updated_at = ? WHERE status NOT IN (${terminal.joinToString(",") { "'$it'" }})"
        ).use { ps ->
            ps.setString(1, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }
}
