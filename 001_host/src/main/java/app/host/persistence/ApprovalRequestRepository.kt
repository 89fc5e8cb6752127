/*
 * Persists approval requests and moves each one out of REQUESTED at most once. insert creates a
 * REQUESTED row. insertOrReuseActive first looks for a REQUESTED or APPROVED request with the same
 * kind and target and only inserts when none exists. decide applies the single transition under a
 * state guard and a deadline guard. isDecisionReplay lets a caller tell a repeated decision from a
 * new one by its stored key and fingerprint. Every read maps rows through toApprovalDto.
 */
package app.host.persistence

import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import java.sql.Connection
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ApprovalRequestRepository(private val db: Database) {

    /**
     * The row always starts as REQUESTED and is stamped with the current clock; expires_at is not
     * written here.
     */
    fun insert(id: String, kind: String, targetId: String, agentRunId: String?, requestedBy: String, summary: String): Unit =
        db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO approval_request(
                id, kind, target_id, agent_run_id, requested_by, summary, state, created_at
            ) VALUES(?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, kind); ps.setString(3, targetId)
            ps.setString(4, agentRunId); ps.setString(5, requestedBy); ps.setString(6, summary)
            ps.setString(7, "REQUESTED"); ps.setString(8, now)
            ps.executeUpdate()
        }
    }

    /**
     * Returns true only when exactly one row changed. That means the id exists, the row is still
     * REQUESTED and, unless the new state is EXPIRED, its expires_at is absent or later than
     * decidedAt. A second decision on the same id finds the state no longer REQUESTED and returns
     * false.
     */
    fun decide(
        id: String,
        state: ApprovalStateDto,
        decidedBy: String,
        reason: String?,
        idempotencyKey: String? = null,
        requestFingerprint: String? = null
    ): Boolean = db.withConnection { c ->
        val decidedAt = Clock.System.now().toString()
        // Expired requests may be closed regardless of their deadline; other decisions must happen before it.
        val expiryGuard = if (state == ApprovalStateDto.EXPIRED) "" else
            " AND (expires_at IS NULL OR julianday(expires_at) > julianday(?))"
        c.prepareStatement(
            """UPDATE approval_request
                SET state = ?, decided_by = ?, decision_reason = ?, decided_at = ?,
                    decision_idempotency_key = ?, decision_request_fingerprint = ?
                WHERE id = ? AND state = 'REQUESTED'$expiryGuard"""
        ).use { ps ->
            ps.setString(1, state.name); ps.setString(2, decidedBy); ps.setString(3, reason); ps.setString(4, decidedAt)
            ps.setString(5, idempotencyKey); ps.setString(6, requestFingerprint)
            ps.setString(7, id)
            // The guard adds an eighth placeholder, so an APPROVED call binds eight values while
            // an EXPIRED call binds seven; the bound values must match the placeholders in the SQL
            // text.
            if (expiryGuard.isNotEmpty()) ps.setString(8, decidedAt)
            ps.executeUpdate() == 1
        }
    }

    /**
     * Matches only rows that ended APPROVED or REJECTED. A decision that set EXPIRED, or one
     * recorded with a different key or fingerprint, is not reported as a replay.
     */
    fun isDecisionReplay(id: String, idempotencyKey: String, requestFingerprint: String): Boolean = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT 1 FROM approval_request
                   WHERE id=? AND decision_idempotency_key=? AND decision_request_fingerprint=?
                     AND state IN ('APPROVED', 'REJECTED')"""
        ).use { statement ->
            statement.setString(1, id); statement.setString(2, idempotencyKey); statement.setString(3, requestFingerprint)
            statement.executeQuery().use { it.next() }
        }
    }

    fun insertOrReuseActive(id: String, kind: String, targetId: String, agentRunId: String?, requestedBy: String, summary: String): ApprovalRequestDto =
        db.withConnection { connection ->
            fun op(tx: Connection): ApprovalRequestDto {
                // A REQUESTED or APPROVED request for this kind and target takes precedence over
                // the new id, so the arguments are dropped and no second row is written.
                val existing = findForTarget(kind, targetId, activeOnly = true)
                if (existing != null) return existing
                insert(id, kind, targetId, agentRunId, requestedBy, summary)
                // Reads the row back so the caller gets the stored state and created_at.
                return find(id) ?: error("approval request was not persisted")
            }
            // Open a transaction only when the caller is not already inside one.
            if (connection.autoCommit) db.transaction(::op) else op(connection)
        }

    fun findLatestForTarget(kind: String, targetId: String): ApprovalRequestDto? = findForTarget(kind, targetId, activeOnly = false)

    private fun findForTarget(kind: String, targetId: String, activeOnly: Boolean): ApprovalRequestDto? = db.withConnection { connection ->
            val stateClause = if (activeOnly) " AND state IN ('REQUESTED', 'APPROVED')" else ""
            // julianday orders rows by time rather than by text. rowid breaks ties between rows
            // created in the same instant, so the later insert comes first.
            connection.prepareStatement(
                """SELECT id, kind, target_id, agent_run_id, requested_by, summary, state,
                          decided_by, decision_reason, created_at, decided_at, expires_at
                   FROM approval_request WHERE kind=? AND target_id=?$stateClause ORDER BY julianday(created_at) DESC, rowid DESC LIMIT 1"""
            ).use { statement ->
                statement.setString(1, kind); statement.setString(2, targetId)
                statement.executeQuery().use { rows -> if (rows.next()) rows.toApprovalDto() else null }
            }
        }

    /**
     * Lists only undecided requests, newest first by the created_at text.
     */
    fun listOpen(): List<ApprovalRequestDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, kind, target_id, agent_run_id, requested_by, summary, state,
               decided_by, decision_reason, created_at, decided_at, expires_at
               FROM approval_request WHERE state = 'REQUESTED' ORDER BY created_at DESC"""
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toApprovalDto()) }
            }
        }
    }

    fun find(id: String): ApprovalRequestDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, kind, target_id, agent_run_id, requested_by, summary, state,
               decided_by, decision_reason, created_at, decided_at, expires_at
               FROM approval_request WHERE id = ?"""
        ).use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toApprovalDto() else null }
        }
    }

}

/** Reads one approval_request row; timestamps are Instant text. */
fun java.sql.ResultSet.toApprovalDto(): ApprovalRequestDto = ApprovalRequestDto(
    id = getString("id"),
    kind = getString("kind"),
    targetId = getString("target_id"),
    agentRunId = getString("agent_run_id"),
    requestedBy = getString("requested_by"),
    summary = getString("summary"),
    state = ApprovalStateDto.valueOf(getString("state")),
    decidedBy = getString("decided_by"),
    decisionReason = getString("decision_reason"),
    createdAt = Instant.parse(getString("created_at")),
    decidedAt = getString("decided_at")?.let { Instant.parse(it) },
    expiresAt = getString("expires_at")?.let { Instant.parse(it) },
)
