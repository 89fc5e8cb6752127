/*
 * Stores agent run records in the agent_run SQL table through JDBC and maps them to and from
 * AgentRunDto. Each method borrows a connection from db.withConnection and prepares one
 * parameterized statement. It closes the statement and result set with use. Write methods return
 * the executeUpdate row count, so 0 means no run had that id. Read methods map rows through
 * readDto, which turns status names back into enum values and ISO text back into Instants.
 * Mid-stream resume works in three steps: insert sets chunk_seq to 0, appendPartial overwrites the
 * body and sequence as chunks arrive, and partial reads them back.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import kotlinx.datetime.Instant
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Datenzugriff für [AgentRunDto], inklusive `partial_body` + `chunk_seq`
 * für mid-stream Resume.
 */
class AgentRunRepository(private val db: Database) {

    /**
     * Binds all 17 columns by position, so the column list and the parameter indexes must stay in
     * the same order. The idempotency key is stored so that byIdempotencyKey can find the run
     * again. partialBody defaults to an empty body.
     */
    fun insert(dto: AgentRunDto, startIdempotencyKey: String, partialBody: String = ""): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO agent_run(id, conversation_id, agent_id, agent_name, model_id, model_name,
    is_local, status, trigger_message_id, response_message_id, progress, started_at,
    completed_at, failure_reason, start_idempotency_key, partial_body, chunk_seq)
VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, dto.id)
            ps.setString(2, dto.conversationId)
            ps.setString(3, dto.agentId)
            ps.setString(4, dto.agentName)
            ps.setString(5, dto.modelId)
            ps.setString(6, dto.modelName)
            // Stored as the integer 1 or 0; readDto treats only 1 as true.
            ps.setInt(7, if (dto.isLocal) 1 else 0)
            ps.setString(8, dto.status.name)
            ps.setString(9, dto.triggerMessageId)
            ps.setNullableString(10, dto.responseMessageId)
            ps.setDouble(11, dto.progress)
            // Stored as ISO-8601 text from Instant.toString, which readDto parses back with
            // Instant.parse; the ORDER BY started_at queries compare this text.
            ps.setString(12, dto.startedAt.toString())
            ps.setNullableString(13, dto.completedAt?.toString())
            ps.setNullableString(14, dto.failureReason)
            ps.setString(15, startIdempotencyKey)
            ps.setString(16, partialBody)
            // Every run starts at sequence 0; only appendPartial changes chunk_seq afterwards.
            ps.setInt(17, 0)
            ps.executeUpdate()
        }
    }

    /**
     * All four columns are written on every call, so leaving completedAt or failureReason at its
     * null default clears any earlier value to SQL NULL.
     */
    fun updateStatus(
        runId: String,
        status: AgentRunStatusDto,
        progress: Double,
        completedAt: Instant? = null,
        failureReason: String? = null,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE agent_run SET status = ?, progress = ?, completed_at = ?, failure_reason = ? WHERE id = ?"
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setDouble(2, progress)
            ps.setNullableString(3, completedAt?.toString())
            ps.setNullableString(4, failureReason)
            ps.setString(5, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns 0 when no run has runId; the row is left unchanged in that case.
     */
    fun updateResponseMessage(runId: String, responseMessageId: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE agent_run SET response_message_id = ? WHERE id = ?").use { ps ->
            ps.setString(1, responseMessageId); ps.setString(2, runId); ps.executeUpdate()
        }
    }

    /**
     * The SQL replaces partial_body and does not append to it, so the caller passes the full body
     * built up so far, with its chunk number and current status.
     */
    fun appendPartial(runId: String, partialBody: String, chunkSeq: Int, status: AgentRunStatusDto): Int =
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE agent_run SET partial_body = ?, chunk_seq = ?, status = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, partialBody)
                ps.setInt(2, chunkSeq)
                ps.setString(3, status.name)
                ps.setString(4, runId)
                ps.executeUpdate()
            }
        }

    /**
     * Delegates to byIdTx on the borrowed connection and returns null when no row matches.
     */
    fun byId(runId: String): AgentRunDto? = db.withConnection { c ->
        c.byIdTx(runId)
    }

    /**
     * Returns the first matching row or null. There is no ORDER BY, so if several rows share a
     * key, which one comes back is not fixed.
     */
    fun byIdempotencyKey(key: String): AgentRunDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_run WHERE start_idempotency_key = ?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }
    }

    /**
     * Returns every run that has started but not finished yet (queued runs
     * are not included).
     */
    fun findInterruptible(): List<AgentRunDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM agent_run WHERE status IN (
                'STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )"""
        ).use { ps ->
            ps.executeQuery().use { rs -> rs.readDto() }
        }
    }

    /**
     * Unlike findInterruptible, this status list includes QUEUED. The newest run by started_at
     * wins, and the result is null when the conversation has no active run.
     */
    fun activeForConversation(conversationId: String): AgentRunDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM agent_run WHERE conversation_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            ) ORDER BY started_at DESC LIMIT 1"""
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }
    }

    /**
     * Returns every run for the trigger message, oldest first, or an empty list.
     */
    fun forTrigger(triggerMessageId: String): List<AgentRunDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM agent_run WHERE trigger_message_id = ? ORDER BY started_at ASC"
        ).use { ps ->
            ps.setString(1, triggerMessageId)
            ps.executeQuery().use { rs -> rs.readDto() }
        }
    }

    /**
     * Returns the most recent active run for an agent.
     */
    fun activeForAgent(agentId: String): AgentRunDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            ) ORDER BY started_at DESC LIMIT 1"""
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }
    }

    /**
     * Returns the number of active runs for an agent (across all
     * conversations).
     */
    fun activeCountForAgent(agentId: String): Int = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )"""
        ).use { statement ->
            statement.setString(1, agentId)
            // COUNT(*) always yields one row; check throws IllegalStateException if the driver
            // returns none.
            statement.executeQuery().use { rows ->
                check(rows.next())
                rows.getInt(1)
            }
        }
    }

    /**
     * Overwrites all four columns, so a null argument clears that column. role is stored by name,
     * and readDto falls back to PRIMARY for names it cannot parse.
     */
    fun updateOrchestration(
        runId: String,
        instructionId: String?,
        parentRunId: String?,
        role: AgentRunRoleDto,
        progressSummary: String?,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE agent_run SET instruction_id = ?, parent_run_id = ?, role = ?, progress_summary = ?
               WHERE id = ?"""
        ).use { ps ->
            ps.setNullableString(1, instructionId)
            ps.setNullableString(2, parentRunId)
            ps.setString(3, role.name)
            ps.setNullableString(4, progressSummary)
            ps.setString(5, runId)
            ps.executeUpdate()
        }
    }

    /**
     * A null progressSummary clears the stored summary rather than keeping the previous one.
     */
    fun updateHeartbeat(runId: String, at: Instant, progressSummary: String?): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE agent_run SET last_heartbeat_at = ?, progress_summary = ? WHERE id = ?").use { ps ->
            ps.setString(1, at.toString())
            ps.setNullableString(2, progressSummary)
            ps.setString(3, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Same query as activeCountForAgent, but a missing row yields 0 instead of throwing.
     */
    fun activeRunCountForAgent(agentId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )"""
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * The status strings are not checked against AgentRunStatusDto; names that no row holds simply
     * match nothing.
     */
    fun countByStatus(statuses: Set<String>): Int = db.withConnection { c ->
        if (statuses.isEmpty()) return@withConnection 0
        // One placeholder per status: for {"QUEUED","FAILED"} this gives "?,?", and forEachIndexed
        // binds the two names to indexes 1 and 2.
        val placeholders = statuses.joinToString(",") { "?" }
        c.prepareStatement("SELECT COUNT(*) FROM agent_run WHERE status IN ($placeholders)").use { ps ->
            statuses.forEachIndexed { i, s -> ps.setString(i + 1, s) }
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Counts children that are not in one of the five listed end states. Any other status,
     * including BLOCKED, counts as still open.
     */
    fun countChildrenOf(parentRunId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE parent_run_id = ? AND status NOT IN (
                'COMPLETED','FAILED','CANCELLED','TIMEOUT','ARCHIVED'
            )"""
        ).use { ps ->
            ps.setString(1, parentRunId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Returns the stored partial body and chunk sequence of a run for resume,
     * or `null` if the run does not exist.
     */
    fun partial(runId: String): PartialState? = db.withConnection { c ->
        c.prepareStatement("SELECT partial_body, chunk_seq FROM agent_run WHERE id = ?").use { ps ->
            ps.setString(1, runId)
            // Reads only the first row, and returns null when no run has that id.
            ps.executeQuery().use { rs ->
                if (rs.next()) PartialState(rs.getString("partial_body"), rs.getInt("chunk_seq")) else null
            }
        }
    }

    /**
     * Holds the body text and last chunk number that partial returns for resuming a stream.
     */
    data class PartialState(val partialBody: String, val chunkSeq: Int)

    // --- internals ---

    private fun Connection.byIdTx(runId: String): AgentRunDto? =
        prepareStatement("SELECT * FROM agent_run WHERE id = ?").use { ps ->
            ps.setString(1, runId)
            /**
             * Takes the first mapped row, so the lookup relies on id matching at most one run.
             */
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }

    /**
     * Walks the cursor forward and builds one DTO per row, returning an empty list for no rows.
     * AgentRunStatusDto.valueOf throws IllegalArgumentException on a status name it does not know.
     * The orchestration and heartbeat columns go through getColumnOrNull, so they read as null
     * when they cannot be read. blocked is true only when the status text is exactly BLOCKED, and
     * warnings is always empty.
     */
    private fun ResultSet.readDto(): List<AgentRunDto> {
        val out = mutableListOf<AgentRunDto>()
        while (next()) {
            out += AgentRunDto(
                id = getString("id"),
                conversationId = getString("conversation_id"),
                agentId = getString("agent_id"),
                agentName = getString("agent_name"),
                modelId = getString("model_id"),
                modelName = getString("model_name"),
                isLocal = getInt("is_local") == 1,
                status = AgentRunStatusDto.valueOf(getString("status")),
                triggerMessageId = getString("trigger_message_id"),
                responseMessageId = getString("response_message_id"),
                progress = getDouble("progress"),
                startedAt = Instant.parse(getString("started_at")),
                completedAt = getString("completed_at")?.let(Instant::parse),
                failureReason = getString("failure_reason"),
                instructionId = getColumnOrNull("instruction_id"),
                parentRunId = getColumnOrNull("parent_run_id"),
                role = getColumnOrNull("role")?.let { runCatching { AgentRunRoleDto.valueOf(it) }.getOrNull() } ?: AgentRunRoleDto.PRIMARY,
                lastHeartbeatAt = getColumnOrNull("last_heartbeat_at")?.let(Instant::parse),
                progressSummary = getColumnOrNull("progress_summary"),
                blocked = getString("status") == "BLOCKED",
                warnings = emptyList(),
            )
        }
        return out
    }

    /**
     * Binds a typed VARCHAR NULL for a null value; JDBC setString is not used for nulls here.
     */
    private fun PreparedStatement.setNullableString(idx: Int, v: String?) {
        if (v == null) setNull(idx, java.sql.Types.VARCHAR) else setString(idx, v)
    }

    /**
     * Any exception from getString, such as for a column the result set lacks, becomes null
     * instead of failing the whole row.
     */
    private fun ResultSet.getColumnOrNull(column: String): String? = runCatching { getString(column) }.getOrNull()
}
