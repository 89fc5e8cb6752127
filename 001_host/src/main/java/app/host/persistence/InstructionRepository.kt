/*
 * Stores instructions in a SQL database through JDBC calls on the Database wrapper, mapping rows
 * to and from the shared HTTP DTOs. insert creates one instruction per idempotency key, writing
 * the instruction row and its idempotency record in a single transaction. updateState changes
 * state and stage under optimistic locking on a version counter. recordStageTransition appends
 * history rows that stageTransitions reads back oldest first. The instruction queries all pass
 * their rows through readResponse, which decodes JSON list columns and falls back to defaults for
 * unknown enum names; timestamps are stored as Instant.toString text.
 */
package app.host.persistence

import app.shared.contracts.http.DependencyEdgeDto
import app.shared.contracts.http.InstructionProgressEvent
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.InstructionStageDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SelectedSkillVersionDto
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class InstructionRepository(private val db: Database) {
    /**
     * created is false when the key was already recorded, so a retried call gets the earlier
     * instruction's id instead of a new one.
     */
    data class InsertResult(val instructionId: String, val created: Boolean)

    /**
     * encodeDefaults writes default-valued fields into stored JSON, and ignoreUnknownKeys lets
     * decoding tolerate extra fields in stored blobs.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Inserts a new instruction only if the idempotency key is not
     * already present. Returns the same instruction ID on a replayed
     * or retried request.
     */
    fun insert(
        idempotencyKey: String,
        conversationId: String,
        originatingMessageId: String,
        requestedByUserId: String,
        summary: String,
        fullReference: String,
        assignedAgentIds: List<String>,
        coordinatingParentAgentId: String?,
    ): InsertResult = db.withConnection { c ->
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            // A match returns the stored id straight out of withConnection and skips the insert
            // entirely; result holds the instruction id written below.
            ps.executeQuery().use { rs -> if (rs.next()) return@withConnection InsertResult(rs.getString("result"), created = false) }
        }
        val id = "i-${UUID.randomUUID()}"
        val now = Clock.System.now()
        // With autocommit off, the instruction row and the idempotency row commit together, so
        // neither is saved without the other.
        c.autoCommit = false
        try {
            c.prepareStatement(
                "INSERT INTO instruction(id, conversation_id, originating_message_id, requested_by_user_id, summary, full_reference, assigned_agent_ids, coordinating_parent_agent_id, selected_skill_versions, dependencies, state, stage, priority, failure_details, evidence_references, idempotency_key, version, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, conversationId)
                ps.setString(3, originatingMessageId)
                ps.setString(4, requestedByUserId)
                ps.setString(5, summary)
                ps.setString(6, fullReference)
                ps.setString(7, json.encodeToString(ListSerializer(String.serializer()), assignedAgentIds))
                ps.setNullableString(8, coordinatingParentAgentId)
                // New instructions start with empty JSON arrays for skill versions, dependencies
                // and evidence, QUEUED state, PROPOSED stage, priority 0 and version 0;
                // readResponse decodes these arrays back into empty lists.
                ps.setString(9, "[]")
                ps.setString(10, "[]")
                ps.setString(11, InstructionStateDto.QUEUED.name)
                ps.setString(12, InstructionStageDto.PROPOSED.name)
                ps.setInt(13, 0)
                ps.setNull(14, java.sql.Types.VARCHAR)
                ps.setString(15, "[]")
                ps.setString(16, idempotencyKey)
                ps.setInt(17, 0)
                // created_at and updated_at get the same instant, so a fresh row reads as never
                // updated.
                ps.setString(18, now.toString())
                ps.setString(19, now.toString())
                ps.executeUpdate()
            }
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use { ps ->
                ps.setString(1, idempotencyKey)
                ps.setString(2, id)
                ps.setString(3, now.toString())
                ps.executeUpdate()
            }
            c.commit()
            return@withConnection InsertResult(id, created = true)
        } catch (e: Exception) {
            // Rollback discards a half-written pair, such as an instruction row whose idempotency
            // insert failed, before the exception is rethrown.
            c.rollback()
            throw e
        } finally {
            // Autocommit is restored in finally, after both commit and rollback, so later
            // statements on this connection commit on their own again.
            c.autoCommit = true
        }
    }

    /**
     * Appends a history row with a fresh t- prefixed id and the current time; the instruction's
     * own stage column is changed only by updateState.
     */
    fun recordStageTransition(instructionId: String, stage: InstructionStageDto, note: String?) = db.withConnection { c ->
        c.prepareStatement("INSERT INTO instruction_stage_transition(id, instruction_id, stage, note, occurred_at) VALUES(?,?,?,?,?)").use { ps ->
            ps.setString(1, "t-${UUID.randomUUID()}")
            ps.setString(2, instructionId)
            ps.setString(3, stage.name)
            ps.setNullableString(4, note)
            ps.setString(5, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * The update matches only when the stored version equals expectedVersion, and it bumps the
     * version by one. Example: a row at version 3 updated with expectedVersion 3 becomes version 4
     * and returns true; a second caller still passing 3 matches no row and gets false. A null
     * failureDetails clears any earlier failure text.
     */
    fun updateState(
        instructionId: String,
        expectedVersion: Long,
        newState: InstructionStateDto,
        newStage: InstructionStageDto,
        failureDetails: String? = null,
    ): Boolean = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE instruction SET state = ?, stage = ?, failure_details = ?, version = version + 1, updated_at = ? WHERE id = ? AND version = ?"
        ).use { ps ->
            ps.setString(1, newState.name)
            ps.setString(2, newStage.name)
            ps.setNullableString(3, failureDetails)
            ps.setString(4, Clock.System.now().toString())
            ps.setString(5, instructionId)
            ps.setLong(6, expectedVersion)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Returns null when no row has this id; if several rows came back, only the first would be
     * kept.
     */
    fun byId(id: String): InstructionResponse? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM instruction WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> return@withConnection readResponse(rs).firstOrNull() }
        }
    }

    /**
     * Reads the full record by the key stored on the instruction row, whereas the idempotency
     * table holds only the id.
     */
    fun byIdempotencyKey(key: String): InstructionResponse? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM instruction WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> return@withConnection readResponse(rs).firstOrNull() }
        }
    }

    /**
     * Newest first, ordered by created_at; an unknown conversation yields an empty list.
     */
    fun forConversation(conversationId: String): List<InstructionResponse> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM instruction WHERE conversation_id = ? ORDER BY created_at DESC").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { return@withConnection readResponse(it) }
        }
    }

    fun active(): List<InstructionResponse> = db.withConnection { c ->
        // The states that count as active, most recently updated first.
        c.prepareStatement(
            "SELECT * FROM instruction WHERE state IN (" +
                "'PROPOSED','QUEUED','UNDERSTANDING','PLANNING','READY','QUEUED_FOR_EXECUTION'," +
                "'RUNNING','WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','CONSOLIDATING','PAUSED'," +
                "'BLOCKED','REASSIGNING','STALE','RECOVERING'" +
                ") ORDER BY updated_at DESC"
        ).use { ps ->
            ps.executeQuery().use { return@withConnection readResponse(it) }
        }
    }

    /**
     * Selects only PAUSED and WAITING_FOR_USER rows, in no guaranteed order since the query has no
     * ORDER BY.
     */
    fun resumable(): List<InstructionResponse> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM instruction WHERE state IN ('PAUSED','WAITING_FOR_USER')").use { ps ->
            ps.executeQuery().use { return@withConnection readResponse(it) }
        }
    }

    fun stageTransitions(instructionId: String): List<InstructionProgressEvent> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, instruction_id, stage, note, occurred_at FROM instruction_stage_transition WHERE instruction_id = ? ORDER BY occurred_at ASC"
        ).use { ps ->
            ps.setString(1, instructionId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<InstructionProgressEvent>()
                while (rs.next()) {
                    // An unrecognised stage name maps to PROPOSED rather than failing the whole
                    // read, while a malformed occurred_at makes Instant.parse throw.
                    out.add(InstructionProgressEvent(
                        id = rs.getString("id"),
                        instructionId = rs.getString("instruction_id"),
                        stage = runCatching { InstructionStageDto.valueOf(rs.getString("stage")) }.getOrDefault(InstructionStageDto.PROPOSED),
                        note = rs.getString("note"),
                        occurredAt = Instant.parse(rs.getString("occurred_at")),
                    ))
                }
                out
            }
        }
    }

    /**
     * Consumes the result set from its current position to the end, building one response per row;
     * a query with no rows yields an empty list.
     */
    private fun readResponse(rs: ResultSet): List<InstructionResponse> {
        val out = mutableListOf<InstructionResponse>()
        while (rs.next()) {
            // State and stage names that match no enum constant fall back to QUEUED and PROPOSED;
            // malformed timestamps are not caught and make Instant.parse throw.
            out.add(InstructionResponse(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                originatingMessageId = rs.getString("originating_message_id"),
                requestedByUserId = rs.getString("requested_by_user_id"),
                summary = rs.getString("summary"),
                fullReference = rs.getString("full_reference"),
                assignedAgentIds = decodeStringList(rs.getString("assigned_agent_ids")),
                coordinatingParentAgentId = rs.getString("coordinating_parent_agent_id"),
                selectedSkillVersions = emptyList(),
                dependencies = decodeDependencyEdges(rs.getString("dependencies")),
                state = runCatching { InstructionStateDto.valueOf(rs.getString("state")) }.getOrDefault(InstructionStateDto.QUEUED),
                stage = runCatching { InstructionStageDto.valueOf(rs.getString("stage")) }.getOrDefault(InstructionStageDto.PROPOSED),
                priority = rs.getInt("priority"),
                createdAt = Instant.parse(rs.getString("created_at")),
                updatedAt = Instant.parse(rs.getString("updated_at")),
                failureDetails = rs.getString("failure_details"),
                evidenceReferences = decodeStringList(rs.getString("evidence_references")),
                version = rs.getLong("version"),
            ))
        }
        return out
    }

    /**
     * Malformed JSON gives an empty list instead of an exception, so one bad blob does not break
     * reading the row.
     */
    private fun decodeStringList(blob: String): List<String> =
        runCatching { json.decodeFromString(ListSerializer(String.serializer()), blob) }.getOrDefault(listOf())

    private fun decodeDependencyEdges(blob: String): List<DependencyEdgeDto> =
        runCatching { json.decodeFromString(ListSerializer(DependencyEdgeDto.serializer()), blob) }.getOrDefault(listOf())

    /**
     * Serialises skill selections to a JSON array string with the repository's Json settings, so
     * defaults are included.
     */
    fun encodeSkillVersions(versions: List<SelectedSkillVersionDto>): String =
        json.encodeToString(ListSerializer(SelectedSkillVersionDto.serializer()), versions)

    /**
     * A null value is bound as SQL NULL typed VARCHAR, so nullable columns store NULL rather than
     * text.
     */
    private fun java.sql.PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, java.sql.Types.VARCHAR) else setString(index, value)
    }
}
