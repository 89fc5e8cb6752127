/*
 * Stores and reads agent scope claims in the scope_claim table through the Database connection
 * helper. insert creates a row in the REQUESTED state with an empty resolved-path list,
 * updateStatus moves it to later states, and the three queries read rows back through
 * toScopeClaimDto. Enum values are stored by their constant names and parsed back with valueOf, so
 * stored text and enum names must stay in step or reads throw.
 */
package app.host.persistence

import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ScopeClaimRepository(private val db: Database) {
    /**
     * Writes a new claim without setting last_heartbeat_at or expires_at, so they take the table's
     * default. created_at is the current instant as ISO text, which toScopeClaimDto later parses
     * with Instant.parse.
     */
    fun insert(
        id: String, agentRunId: String, sessionId: String?,
        repositoryId: String?, worktreeId: String?,
        claimType: ClaimTypeDto, claimMode: ClaimModeDto,
        canonicalPath: String, reason: String?,
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement("""INSERT INTO scope_claim(
                id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
                canonical_path, resolved_paths, reason, status, created_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, id); ps.setString(2, agentRunId)
            ps.setString(3, sessionId)
            ps.setString(4, repositoryId); ps.setString(5, worktreeId)
            ps.setString(6, claimType.name); ps.setString(7, claimMode.name)
            ps.setString(8, canonicalPath)
            // Starts as an empty JSON array, so toScopeClaimDto decodes it to an empty list
            // instead of failing on text it cannot parse.
            ps.setString(9, "[]")
            // "REQUESTED" must equal a ScopeClaimStatusDto constant name, because reading the row
            // calls valueOf on this column.
            ps.setString(10, reason); ps.setString(11, "REQUESTED")
            ps.setString(12, now); ps.executeUpdate()
        }
    }

    /**
     * Changes only the status column and touches no timestamp. An unknown id updates zero rows and
     * raises no error.
     */
    fun updateStatus(id: String, status: ScopeClaimStatusDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE scope_claim SET status = ? WHERE id = ?").use { ps ->
            ps.setString(1, status.name); ps.setString(2, id); ps.executeUpdate()
        }
    }

    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement("""SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE worktree_id = ?""").use { ps ->
            ps.setString(1, worktreeId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toScopeClaimDto()) }
            }
        }
    }

    /**
     * Matches canonical_path by exact string equality and returns only rows whose status text is
     * ACTIVE. resolved_paths is not consulted, so a caller must pass the path in the same
     * canonical form used at insert.
     */
    fun findActiveForPath(canonicalPath: String): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement("""SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE canonical_path = ? AND status = 'ACTIVE'""").use { ps ->
            ps.setString(1, canonicalPath)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toScopeClaimDto()) }
            }
        }
    }

    /**
     * Returns null when no row has this id; if several rows matched, only the first would be read.
     */
    fun find(id: String): ScopeClaimDto? = db.withConnection { c ->
        c.prepareStatement("""SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE id = ?""").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.toScopeClaimDto() else null
            }
        }
    }
}

/**
 * Reads one scope_claim row. resolved_paths holds a JSON array of strings; timestamps are
 * Instant text.
 */
fun java.sql.ResultSet.toScopeClaimDto(): ScopeClaimDto = ScopeClaimDto(
    id = getString("id"),
    agentRunId = getString("agent_run_id"),
    sessionId = getString("session_id"),
    repositoryId = getString("repository_id"),
    worktreeId = getString("worktree_id"),
    claimType = ClaimTypeDto.valueOf(getString("claim_type")),
    claimMode = ClaimModeDto.valueOf(getString("claim_mode")),
    canonicalPath = getString("canonical_path"),
    resolvedPaths = getString("resolved_paths")
        ?.let { kotlinx.serialization.json.Json.decodeFromString<List<String>>(it) }
        .orEmpty(),
    reason = getString("reason"),
    status = ScopeClaimStatusDto.valueOf(getString("status")),
    lastHeartbeatAt = getString("last_heartbeat_at")?.let { Instant.parse(it) },
    expiresAt = getString("expires_at")?.let { Instant.parse(it) },
    createdAt = Instant.parse(getString("created_at")),
)
