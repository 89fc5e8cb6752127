/*
 * Stores and reads orchestration records in SQL tables: dependency edges between runs, questions
 * agents ask along with the user's answers, coordination messages, activity feed items and
 * reassignment history. Each public method borrows a connection through db.withConnection and runs
 * one or two parameterized statements. It then returns a row count, a flag, a prior status, or
 * DTOs mapped from result rows by a private reader for that table. Timestamps are written as
 * ISO-8601 text from Clock.System.now() and read back with Instant.parse. Enums are stored by
 * name, and booleans as 0 or 1 integers. The readers fall back to a default enum constant, an
 * empty list or null when a stored enum name, string-list JSON or code context cannot be decoded,
 * so the query still returns its rows.
 */
package app.host.persistence

import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.ActivityKindDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.CoordinationKindDto
import app.shared.contracts.http.CoordinationMessageDto
import app.shared.contracts.http.DependencyEdgeDto
import app.shared.contracts.http.DependencyTypeDto
import app.shared.contracts.http.QuestionCodeContextDto
import app.shared.contracts.http.QuestionStatusDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.UUID

/**
 * All access goes through the injected Database, and the repository keeps no state of its own
 * besides the JSON codec.
 */
class OrchestrationRepository(private val db: Database) {
    /**
     * This one codec encodes the options, suggested answers, selected options and code context
     * columns, and decodes them again in readQuestion.
     */
    private val json = Json {
        // Fields left at their default values are still written, so the stored JSON holds every
        // field of the encoded object.
        encodeDefaults = true
        // Rows whose JSON carries keys the current DTO does not declare still decode instead of
        // throwing.
        ignoreUnknownKeys = true
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Dependency Edges
    // ──────────────────────────────────────────────────────────────────────────

    fun insertDependencyEdge(id: String, instructionId: String, fromRunId: String, toRunId: String, type: DependencyTypeDto): Int =
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO dependency_edge(id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at)
               VALUES(?,?,?,?,?,0,?,NULL)"""
            ).use { ps ->
                ps.setString(1, id)
                // A new edge always starts unresolved (resolved = 0, resolved_at NULL) with
                // created_at set to now; resolveDependencyEdge is what later flips it.
                ps.setString(2, instructionId)
                ps.setString(3, fromRunId)
                ps.setString(4, toRunId)
                // The enum name is stored, and readDependencies maps it back with valueOf.
                ps.setString(5, type.name)
                ps.setString(6, Clock.System.now().toString())
                // Returns the JDBC update count, normally 1 for a successful insert.
                ps.executeUpdate()
            }
        }

    /**
     * Marks one edge resolved and stamps resolved_at. Resolving an already resolved edge
     * overwrites its resolved_at. Returns 0 when no edge has that id.
     */
    fun resolveDependencyEdge(edgeId: String): Int =
        db.withConnection { c ->
            c.prepareStatement("UPDATE dependency_edge SET resolved = 1, resolved_at = ? WHERE id = ?").use { ps ->
                ps.setString(1, Clock.System.now().toString())
                ps.setString(2, edgeId)
                ps.executeUpdate()
            }
        }

    /**
     * Returns every edge of an instruction, both resolved and unresolved, in whatever order the
     * database yields, because the query has no ORDER BY.
     */
    fun dependenciesForInstruction(instructionId: String): List<DependencyEdgeDto> =
        db.withConnection { c ->
            c.prepareStatement("SELECT id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at FROM dependency_edge WHERE instruction_id = ?")
                .use { ps ->
                    ps.setString(1, instructionId)
                    ps.executeQuery().use { rs -> readDependencies(rs) }
                }
        }

    /** Unresolved dependency edges that block the given run. */
    fun blockingDependenciesForRun(runId: String): List<DependencyEdgeDto> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at FROM dependency_edge WHERE to_run_id = ? AND resolved = 0"
            ).use { ps ->
                ps.setString(1, runId)
                ps.executeQuery().use { rs -> readDependencies(rs) }
            }
        }

    // ──────────────────────────────────────────────────────────────────────────
    // Agent Questions
    // ──────────────────────────────────────────────────────────────────────────

    fun insertQuestion(
        id: String,
        instructionId: String,
        agentRunId: String,
        agentId: String,
        question: String,
        answerType: AnswerTypeDto,
        options: List<String>,
        codeContext: QuestionCodeContextDto?,
        suggestedAnswers: List<String>
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO agent_question(
                id, instruction_id, agent_run_id, agent_id, question, answer_type, options,
                code_context, suggested_answers, status, asked_at, resolved_at, deferred_to
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,NULL,NULL)"""
        ).use { ps ->
            ps.setString(1, id)
            // Code context is optional and stored as NULL when absent, while the two lists are
            // always stored as JSON arrays, even when empty (for example "[]").
            ps.setString(2, instructionId)
            ps.setString(3, agentRunId)
            ps.setString(4, agentId)
            ps.setString(5, question)
            ps.setString(6, answerType.name)
            ps.setString(7, json.encodeToString(options))
            ps.setNullableString(8, codeContext?.let { json.encodeToString(it) })
            ps.setString(9, json.encodeToString(suggestedAnswers))
            // Every question starts OPEN; the open-question queries match on the literal 'OPEN',
            // which equals this enum name.
            ps.setString(10, QuestionStatusDto.OPEN.name)
            ps.setString(11, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Reads with SELECT *, so readQuestion looks columns up by name. Returns null when no row
     * matches the id.
     */
    fun questionById(id: String): AgentQuestionResponse? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_question WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> readQuestion(rs).firstOrNull() }
        }
    }

    /**
     * Only questions still OPEN are returned, oldest asked first.
     */
    fun openQuestionsForInstruction(instructionId: String): List<AgentQuestionResponse> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_question WHERE instruction_id = ? AND status = 'OPEN' ORDER BY asked_at ASC")
            .use { ps ->
                ps.setString(1, instructionId)
                ps.executeQuery().use { rs -> readQuestion(rs) }
            }
    }

    /**
     * Conversation scope comes from joining each question to its instruction row, so a question
     * whose instruction_id matches no instruction is left out.
     */
    fun openQuestionsForConversation(conversationId: String): List<AgentQuestionResponse> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT q.* FROM agent_question q
               JOIN instruction i ON q.instruction_id = i.id
               WHERE i.conversation_id = ? AND q.status = 'OPEN'
               ORDER BY q.asked_at ASC"""
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> readQuestion(rs) }
        }
    }

    /**
     * Mark the question resolved. Returns the prior status if the question existed,
     * or null when no row was updated.
     */
    fun resolveQuestion(questionId: String, status: QuestionStatusDto, deferredTo: String?): String? = db.withConnection { c ->
        val prior = c.prepareStatement("SELECT status FROM agent_question WHERE id = ?").use { ps ->
            ps.setString(1, questionId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("status") else null }
        } ?: return@withConnection null

        // Any target status is accepted, including OPEN again. resolved_at is stamped on every
        // call, and deferred_to is written as NULL when none is given.
        c.prepareStatement("UPDATE agent_question SET status = ?, resolved_at = ?, deferred_to = ? WHERE id = ?").use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, Clock.System.now().toString())
            ps.setNullableString(3, deferredTo)
            ps.setString(4, questionId)
            ps.executeUpdate()
        }
        // The prior status is returned as stored raw text, not parsed into QuestionStatusDto.
        prior
    }

    /** Idempotent insert: returns false (and skips the insert) if a prior answer with the same key exists. */
    fun insertAnswer(answerId: String, questionId: String, answer: String, selectedOptions: List<String>, idempotencyKey: String): Boolean =
        db.withConnection { c ->
            val exists = c.prepareStatement("SELECT 1 FROM user_answer WHERE question_id = ? AND idempotency_key = ?")
                .use { ps ->
                    ps.setString(1, questionId)
                    ps.setString(2, idempotencyKey)
                    ps.executeQuery().use { rs -> rs.next() }
                }
            // Returning false here lets a caller retry with the same key without creating a second
            // answer row.
            if (exists) return@withConnection false
            c.prepareStatement(
                "INSERT INTO user_answer(id, question_id, answer, selected_options, idempotency_key, answered_at) VALUES(?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, answerId)
                ps.setString(2, questionId)
                ps.setString(3, answer)
                // Selected options are kept as a JSON array string, the same encoding used for
                // question options.
                ps.setString(4, json.encodeToString(selectedOptions))
                ps.setString(5, idempotencyKey)
                ps.setString(6, Clock.System.now().toString())
                ps.executeUpdate()
            }
            true
        }

    // ──────────────────────────────────────────────────────────────────────────
    // Coordination Messages
    // ──────────────────────────────────────────────────────────────────────────

    fun insertCoordinationMessage(
        id: String,
        conversationId: String,
        instructionId: String,
        fromAgentId: String,
        fromAgentName: String,
        toAgentId: String?,
        toAgentName: String?,
        kind: CoordinationKindDto,
        body: String
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO coordination_message(
                id, conversation_id, instruction_id, from_agent_id, to_agent_id, kind, body, created_at
            ) VALUES(?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id)
            // Only the agent ids are stored; fromAgentName and toAgentName are not written to any
            // column.
            ps.setString(2, conversationId)
            ps.setString(3, instructionId)
            ps.setString(4, fromAgentId)
            // A null toAgentId is stored as SQL NULL.
            ps.setNullableString(5, toAgentId)
            ps.setString(6, kind.name)
            ps.setString(7, body)
            ps.setString(8, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Messages come back in creation order, oldest first.
     */
    fun coordinationForConversation(conversationId: String): List<CoordinationMessageDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM coordination_message WHERE conversation_id = ? ORDER BY created_at ASC")
            .use { ps ->
                ps.setString(1, conversationId)
                ps.executeQuery().use { rs -> readCoordination(rs) }
            }
    }

    /**
     * Builds one DTO per row until the result set is exhausted, giving an empty list when no rows
     * match.
     */
    private fun readCoordination(rs: ResultSet): List<CoordinationMessageDto> {
        val out = mutableListOf<CoordinationMessageDto>()
        while (rs.next()) {
            // The name fields are fixed values rather than column reads. A kind name that valueOf
            // rejects becomes ASSIGNMENT.
            out.add(
                CoordinationMessageDto(
                    id = rs.getString("id"),
                    conversationId = rs.getString("conversation_id"),
                    instructionId = rs.getString("instruction_id"),
                    fromAgentId = rs.getString("from_agent_id"),
                    fromAgentName = "",
                    toAgentId = rs.getString("to_agent_id"),
                    toAgentName = null,
                    kind = runCatching { CoordinationKindDto.valueOf(rs.getString("kind")) }.getOrDefault(CoordinationKindDto.ASSIGNMENT),
                    body = rs.getString("body"),
                    createdAt = Instant.parse(rs.getString("created_at"))
                )
            )
        }
        return out
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Activity Items
    // ──────────────────────────────────────────────────────────────────────────

    fun insertActivityItem(
        id: String,
        conversationId: String,
        instructionId: String?,
        kind: ActivityKindDto,
        priority: Int,
        refId: String,
        summary: String,
        detail: String?,
        requiresUserAction: Boolean
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO activity_item(
                id, conversation_id, instruction_id, kind, priority, ref_id, summary, detail,
                requires_user_action, occurred_at, resolved_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,NULL)"""
        ).use { ps ->
            ps.setString(1, id)
            // instructionId and detail may be null and are stored as SQL NULL. The flag is stored
            // as 1 or 0.
            ps.setString(2, conversationId)
            ps.setNullableString(3, instructionId)
            ps.setString(4, kind.name)
            // Priority is stored as an integer and drives the ordering in actionableActivity.
            ps.setInt(5, priority)
            ps.setString(6, refId)
            ps.setString(7, summary)
            ps.setNullableString(8, detail)
            ps.setInt(9, if (requiresUserAction) 1 else 0)
            // occurred_at is set here, and resolved_at stays NULL until resolveActivityItem runs.
            ps.setString(10, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Setting resolved_at removes the item from actionableActivity, which only selects rows whose
     * resolved_at IS NULL. Returns 0 for an unknown id.
     */
    fun resolveActivityItem(id: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE activity_item SET resolved_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, Clock.System.now().toString())
            ps.setString(2, id)
            ps.executeUpdate()
        }
    }

    /**
     * Newest items come first, capped at limit rows. With the default of 50, a conversation
     * holding 80 items returns its 50 most recent.
     */
    fun activityForConversation(conversationId: String, limit: Int = 50): List<ActivityItemDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM activity_item WHERE conversation_id = ? ORDER BY occurred_at DESC LIMIT ?")
            .use { ps ->
                ps.setString(1, conversationId)
                // The limit is passed through as given; the SQL applies it, so the method does no
                // range check of its own.
                ps.setInt(2, limit)
                ps.executeQuery().use { rs -> readActivity(rs) }
            }
    }

    /**
     * Spans all conversations. Higher priority comes first, and items of equal priority are
     * ordered newest first. For example, items with priority 5 and 1 come back as 5 then 1,
     * whatever their times.
     */
    fun actionableActivity(limit: Int = 100): List<ActivityItemDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM activity_item WHERE requires_user_action = 1 AND resolved_at IS NULL
               ORDER BY priority DESC, occurred_at DESC LIMIT ?"""
        ).use { ps ->
            ps.setInt(1, limit)
            ps.executeQuery().use { rs -> readActivity(rs) }
        }
    }

    /**
     * Maps activity rows, and a kind name that valueOf rejects becomes AGENT_RUN_STARTED.
     */
    private fun readActivity(rs: ResultSet): List<ActivityItemDto> {
        val out = mutableListOf<ActivityItemDto>()
        while (rs.next()) {
            // requires_user_action counts as true only when the stored value is exactly 1.
            out.add(
                ActivityItemDto(
                    id = rs.getString("id"),
                    conversationId = rs.getString("conversation_id"),
                    instructionId = rs.getString("instruction_id"),
                    kind = runCatching { ActivityKindDto.valueOf(rs.getString("kind")) }.getOrDefault(ActivityKindDto.AGENT_RUN_STARTED),
                    priority = rs.getInt("priority"),
                    refId = rs.getString("ref_id"),
                    summary = rs.getString("summary"),
                    detail = rs.getString("detail"),
                    requiresUserAction = rs.getInt("requires_user_action") == 1,
                    occurredAt = Instant.parse(rs.getString("occurred_at")),
                    resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) }
                )
            )
        }
        return out
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Reassignment History
    // ──────────────────────────────────────────────────────────────────────────

    fun recordReassignment(agentRunId: String, fromAgentId: String, toAgentId: String, reason: String): Int =
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO reassignment_history(id, agent_run_id, from_agent_id, to_agent_id, reason, occurred_at) VALUES(?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, "rh-" + UUID.randomUUID())
                // The id is generated here as "rh-" followed by a random UUID instead of being
                // supplied by the caller, so repeated calls always add new rows.
                ps.setString(2, agentRunId)
                ps.setString(3, fromAgentId)
                ps.setString(4, toAgentId)
                ps.setString(5, reason)
                // occurred_at records when the reassignment was written, not when it was decided.
                ps.setString(6, Clock.System.now().toString())
                ps.executeUpdate()
            }
        }

    // ──────────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────────

    private fun readDependencies(rs: ResultSet): List<DependencyEdgeDto> {
        // Shared by both dependency queries, which select the same explicit column list. A type
        // name that valueOf rejects becomes REQUIRES_COMPLETION_OF.
        val out = mutableListOf<DependencyEdgeDto>()
        while (rs.next()) {
            out.add(
                DependencyEdgeDto(
                    id = rs.getString("id"),
                    instructionId = rs.getString("instruction_id"),
                    fromRunId = rs.getString("from_run_id"),
                    toRunId = rs.getString("to_run_id"),
                    type = runCatching { DependencyTypeDto.valueOf(rs.getString("type")) }.getOrDefault(DependencyTypeDto.REQUIRES_COMPLETION_OF),
                    resolved = rs.getInt("resolved") == 1,
                    createdAt = Instant.parse(rs.getString("created_at")),
                    resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) }
                )
            )
        }
        // resolved_at is parsed only when present, so unresolved edges carry a null resolvedAt.
        return out
    }

    /**
     * Shared by every question query. Each of them uses SELECT *, and the column names read here
     * must exist in agent_question.
     */
    private fun readQuestion(rs: ResultSet): List<AgentQuestionResponse> {
        val out = mutableListOf<AgentQuestionResponse>()
        while (rs.next()) {
            out.add(
                AgentQuestionResponse(
                    id = rs.getString("id"),
                    instructionId = rs.getString("instruction_id"),
                    agentRunId = rs.getString("agent_run_id"),
                    agentId = rs.getString("agent_id"),
                    question = rs.getString("question"),
                    answerType = runCatching { AnswerTypeDto.valueOf(rs.getString("answer_type")) }.getOrDefault(AnswerTypeDto.FREE_TEXT),
                    options = decodeStringList(rs.getString("options")),
                    codeContext = rs.getString("code_context")?.let {
                        // Code context JSON that fails to decode becomes null instead of failing
                        // the whole read.
                        runCatching { json.decodeFromString<QuestionCodeContextDto>(it) }.getOrNull()
                    },
                    suggestedAnswers = decodeStringList(rs.getString("suggested_answers")),
                    status = runCatching { QuestionStatusDto.valueOf(rs.getString("status")) }.getOrDefault(QuestionStatusDto.OPEN),
                    askedAt = Instant.parse(rs.getString("asked_at")),
                    resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) },
                    deferredTo = rs.getString("deferred_to")
                )
            )
        }
        return out
    }

    /**
     * Decodes a JSON array of strings. Malformed JSON, or anything else that makes the decode
     * throw, yields an empty list.
     */
    private fun decodeStringList(blob: String): List<String> =
        runCatching { json.decodeFromString<List<String>>(blob) }.getOrDefault(emptyList())

    /**
     * Gives nullable columns a typed SQL NULL instead of passing null to setString.
     */
    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, java.sql.Types.VARCHAR) else setString(index, value)
    }
}
