/*
 * Reads and writes chat data with plain JDBC SQL over tables for workspaces, users, agents,
 * conversations, members, per-user conversation state, messages, a full-text message index and
 * idempotency records. Each public method borrows a connection through db.withConnection, and the
 * private helpers that take a Connection run their statements on that same connection, so they
 * share the caller's transaction. createConversation and updateConversation turn off auto-commit,
 * commit at the end, roll back on any Throwable and restore auto-commit. Timestamps are stored as
 * Instant.toString text and read back with Instant.parse, and booleans are stored as 1 or 0.
 * Message order rests on a per-conversation seq that callers get from nextSeq and pass into
 * appendMessage.
 */
package app.host.persistence

import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.AssignmentDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.ExecutionStateDto
import app.shared.contracts.http.MemberSummaryDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Persistence for workspaces, users, agents, conversations, members and messages.
 */
class ConversationRepository(
    private val db: Database,
) {
    /**
     * Used in this class only to parse stored idempotency results. encodeDefaults affects
     * encoding, so it has no effect on that parse.
     */
    private val json = Json {
        encodeDefaults = true
    }

    // ---------------------------------------------------------------------------
    // Workspace
    // ---------------------------------------------------------------------------

    fun ensureWorkspace(id: String, label: String, rootPath: String): Int =
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO workspace(id, label, root_path, created_at) VALUES(?,?,?,?)",
            )
                .use {
                    // INSERT OR IGNORE leaves an existing row's label and root path unchanged. The
                    // Int returned is the executeUpdate count: 1 when the row is inserted and 0
                    // when it is ignored.
                    it.setString(1, id); it.setString(2, label); it.setString(3, rootPath)
                    it.setString(4, Clock.System.now().toString()); it.executeUpdate()
                }
        }

    /**
     * Returns the lowest id in text order, so rows "ws-b" and "ws-a" give "ws-a". An empty table
     * gives DEFAULT_WORKSPACE_ID.
     */
    fun workspaceId(): String = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT id FROM workspace ORDER BY id").use { rs ->
            if (rs.next()) rs.getString("id") else DEFAULT_WORKSPACE_ID
        }
    }

    // ---------------------------------------------------------------------------
    // Users
    // ---------------------------------------------------------------------------

    fun ensureUser(id: String, displayName: String) {
        // The member id is built from the ids as 'u-' + user id + '-' + conversation id (for
        // example u-alice-c-123) rather than from a random UUID, so a repeat call produces the
        // same ids for OR IGNORE to match against. Only conversations that exist at call time get
        // a USER member row this way.
        db.withConnection { c ->
            c.prepareStatement("INSERT OR IGNORE INTO user_profile(id, display_name, avatar_path, created_at) VALUES(?,?,NULL,?)")
                .use { it.setString(1, id); it.setString(2, displayName); it.setString(3, Clock.System.now().toString()); it.executeUpdate() }

            // Also seed conversation members
            c.prepareStatement("INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) SELECT 'u-'|| ? || '-' || c.id, c.id, 'USER', ?, ? FROM conversation c")
                .use { it.setString(1, id); it.setString(2, id); it.setString(3, Clock.System.now().toString()); it.executeUpdate() }
        }
    }

    // ---------------------------------------------------------------------------
    // Agents
    // ---------------------------------------------------------------------------

    fun listAgents(): List<AgentSummaryDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT a.id, a.name, a.role, a.persona, a.avatar_color, a.presence, a.is_local,\n" +
            "       m.model_id, m.model_name\n" +
            "  FROM agent_definition a\n" +
            "  LEFT JOIN agent_model m ON m.agent_definition_id = a.id\n" +
            " ORDER BY a.name",
        ).executeQuery().use { rs ->
            buildList {
                // Because of the LEFT JOIN, an agent with no agent_model row still appears, with
                // null modelId and modelName. An agent with several model rows appears once per
                // row. PresenceDto.valueOf throws if the stored presence text is not a constant
                // name.
                while (rs.next()) add(
                    AgentSummaryDto(
                        id = rs.getString("id"),
                        name = rs.getString("name"),
                        role = rs.getString("role"),
                        persona = rs.getString("persona"),
                        avatarColor = rs.getString("avatar_color"),
                        presence = PresenceDto.valueOf(rs.getString("presence")),
                        modelId = rs.getString("model_id"),
                        modelName = rs.getString("model_name"),
                        isLocal = rs.getInt("is_local") == 1,
                    ),
                )
            }
        }
    }

    /**
     * Opens its own connection. agentExistsTx runs the same query on a connection the caller
     * already holds.
     */
    fun agentExists(agentId: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use { ps ->
                ps.setString(1, agentId)
                ps.executeQuery().use { rs -> rs.next() }
            }
        }

    /**
     * Loads every agent and keeps the first joined row whose id matches. Returns null when no row
     * matches.
     */
    fun agentById(agentId: String): AgentSummaryDto? =
        listAgents().firstOrNull { it.id == agentId }

    // ---------------------------------------------------------------------------
    // Conversations
    // ---------------------------------------------------------------------------

    /** Create a conversation and return its id. Idempotent on [idempotencyKey]. */
    fun createConversation(
        idempotencyKey: String,
        type: ConversationType,
        title: String?,
        memberAgentIds: List<String>,
        userId: String,
    ): String = db.withConnection { c ->
        // Idempotency check
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            // If the key is already recorded, the stored conversationId is returned and nothing is
            // created. error() throws IllegalStateException when the stored JSON has no primitive
            // conversationId. This lookup runs before auto-commit is turned off.
            ps.executeQuery().use { rs ->
                if (rs.next()) return@withConnection json.parseToJsonElement(rs.getString("result")).jsonObject["conversationId"]
                    ?.let { (it as? JsonPrimitive)?.content } ?: error("corrupt idempotency row")
            }
        }

        // One timestamp is shared by the conversation's created_at and last_activity_at, every
        // member's joined_at and the idempotency row.
        val now = Clock.System.now()
        // Ids take the form "c-" followed by a random UUID.
        val convId = "c-${UUID.randomUUID()}"
        // A null or blank title falls back to the default for the type, so a title of "  " on a
        // GROUP conversation becomes "Group Chat".
        val resolvedTitle = title?.takeIf { it.isNotBlank() } ?: defaultTitle(type, memberAgentIds)

        // With auto-commit off, the conversation row, its members and the idempotency row commit
        // together. The catch rolls back partial inserts and rethrows, and the finally puts the
        // connection back in auto-commit mode on both paths.
        c.autoCommit = false
        try {
            c.prepareStatement(
                "INSERT INTO conversation(id, workspace_id, title, type, is_group, created_at, last_activity_at) VALUES(?,?,?,?,?,?,?)",
            ).use {
                it.setString(1, convId); it.setString(2, workspaceId()); it.setString(3, resolvedTitle)
                // is_group is 1 for GROUP and PROJECT_ROOM and 0 only for ONE_TO_ONE.
                it.setString(4, type.name); it.setInt(5, if (type != ConversationType.ONE_TO_ONE) 1 else 0)
                it.setString(6, now.toString()); it.setString(7, now.toString()); it.executeUpdate()
            }
            // Add user as member
            addMemberTx(c, convId, app.shared.domain.MemberKind.USER, userId, now)
            // Add agents
            for (agentId in memberAgentIds.distinct()) {
                // distinct() drops repeated ids, so [a1, a1, a2] yields two agent members.
                addMemberTx(c, convId, app.shared.domain.MemberKind.AGENT, agentId, now)
            }
            // Store idempotency
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use {
                it.setString(1, idempotencyKey)
                // Stored as {"conversationId":"c-..."}, the shape the idempotency check at the top
                // parses back.
                it.setString(2, buildJsonObject { put("conversationId", convId) }.toString())
                it.setString(3, now.toString())
                it.executeUpdate()
            }
            c.commit()
            return@withConnection convId
        } catch (t: Throwable) {
            c.rollback(); throw t
        } finally {
            c.autoCommit = true
        }
    }

    /**
     * This when is an expression, so it must cover every ConversationType. A new enum constant
     * will not compile here until it gets a title.
     */
    private fun defaultTitle(type: ConversationType, memberAgentIds: List<String>): String = when (type) {
        ConversationType.ONE_TO_ONE -> "Agent Chat"
        ConversationType.GROUP -> "Group Chat"
        ConversationType.PROJECT_ROOM -> "Project Room"
    }

    /**
     * Opens its own connection. conversationExistsTx serves callers that already hold one.
     */
    fun conversationExists(conversationId: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use { ps ->
                ps.setString(1, conversationId)
                ps.executeQuery().use { rs -> rs.next() }
            }
        }

    /**
     * Builds one SQL statement whose filters depend on the flags. For each row it then loads
     * members and derives the agent count and model state.
     */
    fun listConversations(
        userId: String,
        includeArchived: Boolean = false,
        pinnedOnly: Boolean = false,
        query: String? = null,
    ): List<ConversationDto> {
        return db.withConnection { c ->
            val sql = buildString {
                // The state LEFT JOIN is keyed on the given user, so conversations with no state
                // row still appear. Unread counts messages above last_read_seq, or above 0 when
                // there is no state row, which makes every message unread. The last message is the
                // row with the highest seq. WHERE 1=1 lets each optional filter begin with AND.
                append(
                    "SELECT c.id, c.workspace_id, c.title, c.type, c.is_group, c.last_activity_at,\n" +
                    "       s.pinned, s.muted, s.archived, s.last_read_seq,\n" +
                    "       (SELECT COUNT(*) FROM message m WHERE m.conversation_id = c.id AND m.seq > COALESCE(s.last_read_seq, 0)) AS unread,\n" +
                    "       lm.body AS last_body, lm.seq AS last_seq, lm.created_at AS last_at\n" +
                    "  FROM conversation c\n" +
                    "  LEFT JOIN conversation_user_state s ON s.conversation_id = c.id AND s.user_id = ?\n" +
                    "  LEFT JOIN message lm ON lm.id = (\n" +
                    "      SELECT m2.id FROM message m2\n" +
                    "       WHERE m2.conversation_id = c.id\n" +
                    "       ORDER BY m2.seq DESC LIMIT 1\n" +
                    "  )\n" +
                    " WHERE 1=1",
                )
                // COALESCE treats a missing state row as not archived. The pinned filter below
                // treats it as not pinned in the same way.
                if (!includeArchived) append(" AND COALESCE(s.archived, 0) = 0")
                if (pinnedOnly) append(" AND COALESCE(s.pinned, 0) = 1")
                if (!query.isNullOrBlank()) append(" AND c.title LIKE ?")
                // In SQLite, NULL sorts lowest, so DESC places conversations with no state row
                // after pinned and unpinned ones. Ties are broken by most recent activity.
                append(" ORDER BY s.pinned DESC, c.last_activity_at DESC")
            }
            c.prepareStatement(sql).use { ps ->
                var idx = 1
                ps.setString(idx++, userId)
                // Placeholder order is the user id for the join first, then the LIKE pattern. The
                // query is wrapped as %query%, so "plan" matches "Q3 planning". Any % or _ inside
                // the query also act as wildcards.
                if (!query.isNullOrBlank()) ps.setString(idx, "%$query%")
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            val convId = rs.getString("id")
                            // Runs further queries on the same connection for each conversation
                            // while this result set is still open.
                            val members = memberSummary(c, convId)
                            // Counts agent members whose presence is not OFFLINE. Agents with no
                            // definition come back from memberSummary as OFFLINE, so they are not
                            // counted.
                            val activeAgents = members.count { it.kind == MemberKind.AGENT && it.presence != PresenceDto.OFFLINE }
                            // getInt returns 0 for SQL NULL, so a conversation with no state row
                            // reports pinned, muted and archived as false. A conversation with no
                            // messages gets null for the preview and for lastMessageAt.
                            add(
                                ConversationDto(
                                    conversationId = convId,
                                    workspaceId = rs.getString("workspace_id"),
                                    title = rs.getString("title"),
                                    type = ConversationType.valueOf(rs.getString("type")),
                                    isGroup = rs.getInt("is_group") == 1,
                                    lastActivityAt = Instant.parse(rs.getString("last_activity_at")),
                                    pinned = rs.getInt("pinned") == 1,
                                    muted = rs.getInt("muted") == 1,
                                    archived = rs.getInt("archived") == 1,
                                    unreadCount = rs.getInt("unread"),
                                    lastMessagePreview = rs.getString("last_body")?.let { preview(it) },
                                    lastMessageAt = rs.getString("last_at")?.let { Instant.parse(it) },
                                    activeAgentCount = activeAgents,
                                    members = members,
                                    executionState = ExecutionStateDto.IDLE,
                                    modelState = computeModelState(members),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the conversation is missing. Otherwise it combines the members, the
     * caller's state row and an unread count with the conversation row.
     */
    fun getConversation(conversationId: String, userId: String): ConversationDetailDto? =
        db.withConnection { c ->
            if (!conversationExistsTx(c, conversationId)) return@withConnection null
            val members = memberDetail(c, conversationId)
            val state = userState(c, conversationId, userId)
            val unread = c.prepareStatement(
                "SELECT COUNT(*) FROM message WHERE conversation_id = ? AND seq > ?",
            ).use { ps ->
                ps.setString(1, conversationId)
                // With no state row, seq 0 is used, so every message counts as unread.
                ps.setInt(2, state?.lastReadSeq ?: 0)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
            c.prepareStatement(
                "SELECT id, workspace_id, title, type, is_group, created_at, last_activity_at FROM conversation WHERE id = ?",
            ).use { ps ->
                ps.setString(1, conversationId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@withConnection null
                    ConversationDetailDto(
                        conversationId = conversationId,
                        workspaceId = rs.getString("workspace_id"),
                        title = rs.getString("title"),
                        type = ConversationType.valueOf(rs.getString("type")),
                        isGroup = rs.getInt("is_group") == 1,
                        createdAt = Instant.parse(rs.getString("created_at")),
                        lastActivityAt = Instant.parse(rs.getString("last_activity_at")),
                        pinned = state?.pinned ?: false,
                        muted = state?.muted ?: false,
                        archived = state?.archived ?: false,
                        unreadCount = unread,
                        lastReadMessageId = state?.lastReadMessageId,
                        members = members,
                        activeInstruction = null,
                        activeSession = null,
                        executionState = ExecutionStateDto.IDLE,
                        modelState = computeModelState(
                            members.map {
                                // Detail members are narrowed to MemberSummaryDto so that
                                // computeModelState gets the same input shape that
                                // listConversations passes.
                                MemberSummaryDto(
                                    id = it.id,
                                    kind = it.kind,
                                    name = it.name,
                                    avatarColor = it.avatarColor,
                                    role = it.role,
                                    isLocal = it.isLocal,
                                    presence = it.presence,
                                )
                            },
                        ),
                    )
                }
            }
        }

    /**
     * Returns false only when the conversation does not exist. Otherwise it applies the non-null
     * fields in one transaction and returns true.
     */
    fun updateConversation(conversationId: String, userId: String, req: UpdateConversationRequest): Boolean =
        db.withConnection { c ->
            if (!conversationExistsTx(c, conversationId)) return@withConnection false
            c.autoCommit = false
            try {
                // A null title leaves the title unchanged. An empty string is written as given.
                req.title?.let { t ->
                    c.prepareStatement("UPDATE conversation SET title = ? WHERE id = ?").use {
                        it.setString(1, t); it.setString(2, conversationId); it.executeUpdate()
                    }
                }
                val now = Clock.System.now()
                // Creates the default state row first, so that the patchState UPDATEs below have a
                // row to change.
                ensureUserState(c, conversationId, userId)
                // Each flag that is present is written as 1 or 0. Null flags keep their stored
                // value.
                req.pinned?.let { patchState(c, conversationId, userId, "pinned", if (it) 1 else 0) }
                req.muted?.let { patchState(c, conversationId, userId, "muted", if (it) 1 else 0) }
                req.archived?.let { patchState(c, conversationId, userId, "archived", if (it) 1 else 0) }
                // Update last activity
                c.prepareStatement("UPDATE conversation SET last_activity_at = ? WHERE id = ?").use {
                    it.setString(1, now.toString()); it.setString(2, conversationId); it.executeUpdate()
                }
                c.commit()
                true
            } catch (t: Throwable) {
                c.rollback(); throw t
            } finally {
                c.autoCommit = true
            }
        }

    /**
     * Returns false when the conversation or the agent definition is missing. Otherwise it returns
     * whether executeUpdate reported an inserted row.
     */
    fun addMember(conversationId: String, agentId: String): Boolean =
        db.withConnection { c ->
            if (!conversationExistsTx(c, conversationId)) return@withConnection false
            if (!agentExistsTx(c, agentId)) return@withConnection false
            val now = Clock.System.now()
            c.prepareStatement(
                "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?,?)",
            ).use {
                it.setString(1, "m-${UUID.randomUUID()}"); it.setString(2, conversationId)
                it.setString(3, "AGENT"); it.setString(4, agentId); it.setString(5, now.toString())
                it.executeUpdate() > 0
            }
        }

    /**
     * Deletes only AGENT rows, so a user member with the same ref_id is kept. Returns true when at
     * least one row was deleted.
     */
    fun removeMember(conversationId: String, agentId: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "DELETE FROM conversation_member WHERE conversation_id = ? AND ref_id = ? AND kind = 'AGENT'",
            ).use {
                it.setString(1, conversationId); it.setString(2, agentId)
                it.executeUpdate() > 0
            }
        }

    /**
     * Matches members of any kind, so refId may be a user id or an agent id.
     */
    fun isMember(conversationId: String, refId: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT 1 FROM conversation_member WHERE conversation_id = ? AND ref_id = ?",
            ).use {
                it.setString(1, conversationId); it.setString(2, refId)
                it.executeQuery().use { rs -> rs.next() }
            }
        }

    /**
     * Runs memberDetail on a connection of its own.
     */
    fun listMembers(conversationId: String): List<ConversationMemberDto> =
        db.withConnection { memberDetail(it, conversationId) }

    // ---------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------

    /** Append a message at the given seq. Returns the seq. */
    fun appendMessage(message: MessageDto, seq: Long, forceSystem: Boolean = false): Long = db.withConnection { c ->
        // Archived conversations reject messages unless forced
        if (!forceSystem) {
            // Looks for a state row whose user_id equals the message's author id. When there is
            // none, COALESCE gives 0 and the message is accepted. A nonzero value makes error()
            // throw IllegalStateException before anything is written.
            val archived = c.prepareStatement(
                "SELECT COALESCE((SELECT archived FROM conversation_user_state WHERE conversation_id = ? AND user_id = ? LIMIT 1), 0)",
            ).use {
                it.setString(1, message.conversationId)
                it.setString(2, message.authorId)
                it.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
            if (archived != 0) error("conversation is archived")
        }

        // The twenty placeholders map to the column list in order, and setter indexes 1 to 20
        // follow that list.
        c.prepareStatement(
            "INSERT INTO message(id, conversation_id, author_id, author_kind, author_name, author_avatar_color,\n" +
            "    kind, body, mentions, assignment_agent_id, assignment_instruction_id, attachments_enabled,\n" +
            "    model_id, model_name, is_local, waiting_for_user, blocked, agent_run_id, created_at, seq)\n" +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        ).use {
            it.setString(1, message.id)
            it.setString(2, message.conversationId)
            it.setString(3, message.authorId)
            it.setString(4, message.authorKind.name)
            it.setString(5, message.authorName)
            it.setNullableString(6, message.authorAvatarColor)
            it.setString(7, message.kind.name)
            it.setString(8, message.body)
            // Mentions are stored as comma-joined text. An empty list stores "", which
            // readMessages turns back into an empty list.
            it.setString(9, message.mentions.joinToString(","))
            it.setNullableString(10, message.assignment?.agentId)
            it.setNullableString(11, message.assignment?.instructionId)
            it.setInt(12, if (message.attachmentsEnabled) 1 else 0)
            it.setNullableString(13, message.modelId)
            it.setNullableString(14, message.modelName)
            it.setInt(15, if (message.isLocal) 1 else 0)
            it.setInt(16, if (message.waitingForUser) 1 else 0)
            it.setInt(17, if (message.blocked) 1 else 0)
            it.setNullableString(18, message.agentRunId)
            it.setString(19, message.createdAt.toString())
            // seq is taken as given from the caller. nextSeq supplies MAX(seq)+1 for the
            // conversation.
            it.setLong(20, seq)
            it.executeUpdate()
        }

        // Insert into FTS
        c.prepareStatement("INSERT INTO message_fts(message_id, conversation_id, body) VALUES(?,?,?)").use {
            // The FTS row copies the body so that searchMessages can match it. updateMessageBody
            // keeps the two copies in step.
            it.setString(1, message.id); it.setString(2, message.conversationId); it.setString(3, message.body)
            it.executeUpdate()
        }

        // Update conversation last activity
        c.prepareStatement("UPDATE conversation SET last_activity_at = ? WHERE id = ?").use {
            // Activity time is set to the message's own createdAt, not the current clock. A
            // message with an older createdAt therefore moves last_activity_at backwards.
            it.setString(1, message.createdAt.toString()); it.setString(2, message.conversationId)
            it.executeUpdate()
        }

        // Returns the seq it was given, unchanged.
        seq
    }

    fun hasIdempotencyKey(key: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM idempotency WHERE key = ? LIMIT 1").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> rs.next() }
        }
    }

    /**
     * Returns the raw stored JSON text, or null when the key is unknown.
     */
    fun idempotencyResult(key: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /**
     * OR IGNORE keeps the first stored result, so a later call with the same key leaves the
     * original resultJson in place.
     */
    fun recordIdempotency(key: String, resultJson: String) {
        db.withConnection { c ->
            c.prepareStatement("INSERT OR IGNORE INTO idempotency(key, result, created_at) VALUES(?,?,?)").use {
                it.setString(1, key); it.setString(2, resultJson)
                it.setString(3, Clock.System.now().toString()); it.executeUpdate()
            }
        }
    }

    /**
     * Returns one past the highest seq, or 1 for an empty conversation. For example, seqs 1, 2 and
     * 5 give 6.
     */
    fun nextSeq(conversationId: String): Long = db.withConnection { c ->
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) + 1 FROM message WHERE conversation_id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 1L }
        }
    }

    /**
     * The inner query takes the newest `limit` rows, below beforeSeq when it is given, and the
     * outer query puts them back in ascending order. With seqs 1 to 10, limit 3 and beforeSeq 8,
     * the result is 5, 6, 7.
     */
    fun listMessages(
        conversationId: String,
        limit: Int = 200,
        beforeSeq: Long? = null,
    ): List<MessageDto> = db.withConnection { c ->
        val sql = if (beforeSeq != null) {
            "SELECT * FROM (SELECT * FROM message WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?) ORDER BY seq ASC"
        } else {
            "SELECT * FROM (SELECT * FROM message WHERE conversation_id = ? ORDER BY seq DESC LIMIT ?) ORDER BY seq ASC"
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, conversationId)
            // Placeholder positions differ by branch. With beforeSeq, index 2 is the seq bound and
            // index 3 is the limit. Without it, index 2 is the limit.
            if (beforeSeq != null) ps.setLong(2, beforeSeq) else ps.setInt(2, limit)
            if (beforeSeq != null) ps.setInt(3, limit)
            ps.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    /**
     * Returns 0 when the conversation has no messages.
     */
    fun lastMessageSeq(conversationId: String): Long = db.withConnection { c ->
        lastMessageSeqTx(c, conversationId)
    }

    fun messageIdAtSeq(conversationId: String, seq: Long): String? = db.withConnection { c ->
        messageIdAtSeqTx(c, conversationId, seq)
    }

    /**
     * Unread count left after marking, and the id of the message at the seq that was marked.
     */
    data class MarkReadResult(val unreadCount: Int, val lastReadMessageId: String?)

    fun markRead(conversationId: String, userId: String, lastReadMessageId: String?): MarkReadResult =
        db.withConnection { c ->
            val targetSeq = if (lastReadMessageId != null) {
                // The id is looked up only within this conversation. An unknown id, or an id from
                // another conversation, falls back to the latest seq, as a null id does, which
                // marks everything read.
                c.prepareStatement("SELECT seq FROM message WHERE id = ? AND conversation_id = ?").use {
                    it.setString(1, lastReadMessageId); it.setString(2, conversationId)
                    it.executeQuery().use { rs -> if (rs.next()) rs.getLong("seq") else lastMessageSeqTx(c, conversationId) }
                }
            } else {
                lastMessageSeqTx(c, conversationId)
            }

            /**
             * Creates the state row if needed, so the UPDATE below always finds one.
             */
            ensureUserState(c, conversationId, userId)
            c.prepareStatement(
                "UPDATE conversation_user_state SET last_read_seq = ?, last_read_message_id = ? WHERE conversation_id = ? AND user_id = ?",
            ).use {
                it.setLong(1, targetSeq)
                // The stored id is looked up from targetSeq rather than taken from the argument.
                // For an empty conversation, targetSeq is 0 and the id is null.
                val lastId = messageIdAtSeqTx(c, conversationId, targetSeq)
                it.setString(2, lastId)
                it.setString(3, conversationId)
                it.setString(4, userId)
                it.executeUpdate()
            }

            /**
             * The new seq replaces the stored one even if it is lower, so marking an older message
             * raises the unread count again. With seqs 1 to 10 and a target of 7, 3 are unread.
             */
            val unread = c.prepareStatement(
                "SELECT COUNT(*) FROM message WHERE conversation_id = ? AND seq > ?",
            ).use { ps ->
                ps.setString(1, conversationId)
                ps.setLong(2, targetSeq)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
            /**
             * Looked up from targetSeq again, so it matches the id stored above.
             */
            MarkReadResult(unreadCount = unread, lastReadMessageId = messageIdAtSeqTx(c, conversationId, targetSeq))
        }

    /**
     * query is passed as an FTS MATCH expression, so its operators apply, and malformed syntax
     * surfaces as an SQLException. Results can come from any conversation.
     */
    fun searchMessages(query: String, limit: Int = 50): List<MessageDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT m.* FROM message_fts f JOIN message m ON m.id = f.message_id WHERE message_fts MATCH ? ORDER BY m.seq DESC LIMIT ?",
        ).use { ps ->
            ps.setString(1, query); ps.setInt(2, limit)
            ps.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    /**
     * A substring match on message bodies that does not use the FTS table. needle is wrapped in %
     * wildcards, and any % or _ inside it also act as wildcards.
     */
    fun searchMessagesLike(needle: String, limit: Int = 50): List<MessageDto> = db.withConnection { c ->
        c.prepareStatement("SELECT m.* FROM message m WHERE m.body LIKE ? ORDER BY m.seq DESC LIMIT ?").use { ps ->
            ps.setString(1, "%$needle%"); ps.setInt(2, limit)
            ps.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    /** Update the body of a message in place, including its FTS row. Returns the FTS update count. */
    fun updateMessageBody(messageId: String, body: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE message SET body = ? WHERE id = ?").use {
            // The count from this statement is discarded. The method returns the count from the
            // FTS update below, which is 0 when no FTS row has that message id.
            it.setString(1, body); it.setString(2, messageId); it.executeUpdate()
        }
        c.prepareStatement("UPDATE message_fts SET body = ? WHERE message_id = ?").use {
            it.setString(1, body); it.setString(2, messageId); it.executeUpdate()
        }
    }

    /**
     * Reuses readMessages and keeps its first row, or returns null when there is none.
     */
    fun messageById(messageId: String): MessageDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM message WHERE id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeQuery().use { rs -> readMessages(rs).firstOrNull() }
        }
    }

    // ---------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------

    private data class UserState(
        val pinned: Boolean,
        val muted: Boolean,
        val archived: Boolean,
        val lastReadMessageId: String?,
        val lastReadSeq: Int,
    )

    /**
     * Reads rows from the result set's current position to the end. Callers pass queries that
     * select every message column, because each column is read by name.
     */
    private fun readMessages(rs: ResultSet): List<MessageDto> {
        val result = mutableListOf<MessageDto>()
        while (rs.next()) {
            // The mentions text is split on commas and blanks are dropped, so "" gives [] and
            // "a,b" gives [a, b].
            result += MessageDto(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                authorId = rs.getString("author_id"),
                authorKind = MemberKind.valueOf(rs.getString("author_kind")),
                authorName = rs.getString("author_name"),
                authorAvatarColor = rs.getString("author_avatar_color"),
                kind = MessageKind.valueOf(rs.getString("kind")),
                body = rs.getString("body"),
                mentions = rs.getString("mentions").split(",").filter { it.isNotBlank() },
                assignment = rs.getString("assignment_agent_id")?.let { assignmentAgentId ->
                    val instrId = rs.getString("assignment_instruction_id") ?: return@let null
                    // An assignment is built only when both the agent id and the instruction id
                    // are non-null. An agent id alone gives a null assignment.
                    AssignmentDto(assignmentAgentId, instrId)
                },
                attachmentsEnabled = rs.getInt("attachments_enabled") == 1,
                modelId = rs.getString("model_id"),
                modelName = rs.getString("model_name"),
                isLocal = rs.getInt("is_local") == 1,
                waitingForUser = rs.getInt("waiting_for_user") == 1,
                blocked = rs.getInt("blocked") == 1,
                agentRunId = rs.getString("agent_run_id"),
                createdAt = Instant.parse(rs.getString("created_at")),
            )
        }
        return result
    }

    /**
     * Every USER row becomes "You" and ONLINE. An agent row with no definition uses its ref id as
     * the name, is reported OFFLINE, and has isLocal set to true.
     */
    private fun memberSummary(c: Connection, conversationId: String): List<MemberSummaryDto> {
        return memberRows(c, conversationId).map { (kind, refId) ->
            if (kind == MemberKind.AGENT) {
                val agent = agentByIdTx(c, refId)
                MemberSummaryDto(
                    id = refId,
                    kind = MemberKind.AGENT,
                    name = agent?.name ?: refId,
                    avatarColor = agent?.avatarColor,
                    role = agent?.role,
                    isLocal = agent?.isLocal ?: true,
                    presence = agent?.presence ?: PresenceDto.OFFLINE,
                )
            } else {
                MemberSummaryDto(
                    id = refId, kind = MemberKind.USER, name = "You",
                    avatarColor = null, role = null, isLocal = true, presence = PresenceDto.ONLINE,
                )
            }
        }
    }

    /**
     * Member ids are "mem-" plus the position in join order, not the stored row id. They therefore
     * change when earlier members are removed.
     */
    private fun memberDetail(c: Connection, conversationId: String): List<ConversationMemberDto> {
        return memberRows(c, conversationId).mapIndexed { i, (kind, refId) ->
            val joinedAt = c.prepareStatement(
                "SELECT joined_at FROM conversation_member WHERE conversation_id = ? AND ref_id = ?",
            ).use {
                it.setString(1, conversationId); it.setString(2, refId)
                // joined_at is fetched again per ref id. If no row is found, the current time is
                // used instead.
                it.executeQuery().use { rs -> if (rs.next()) Instant.parse(rs.getString("joined_at")) else Clock.System.now() }
            }
            if (kind == MemberKind.AGENT) {
                val agent = agentByIdTx(c, refId)
                ConversationMemberDto(
                    id = "mem-${i}",
                    conversationId = conversationId,
                    kind = MemberKind.AGENT,
                    refId = refId,
                    name = agent?.name ?: refId,
                    avatarColor = agent?.avatarColor,
                    role = agent?.role,
                    persona = agent?.persona,
                    modelId = agent?.modelId,
                    modelName = agent?.modelName,
                    isLocal = agent?.isLocal ?: true,
                    presence = agent?.presence ?: PresenceDto.OFFLINE,
                    joinedAt = joinedAt,
                )
            } else {
                ConversationMemberDto(
                    id = "mem-${i}",
                    conversationId = conversationId,
                    kind = MemberKind.USER,
                    refId = refId,
                    name = "You",
                    avatarColor = null,
                    role = null,
                    persona = null,
                    modelId = null,
                    modelName = null,
                    isLocal = true,
                    presence = PresenceDto.ONLINE,
                    joinedAt = joinedAt,
                )
            }
        }
    }

    /**
     * Ordered by the joined_at text. Members added by one createConversation call share a
     * timestamp, so their relative order is left to SQLite.
     */
    private fun memberRows(c: Connection, conversationId: String): List<Pair<MemberKind, String>> {
        return c.prepareStatement(
            "SELECT kind, ref_id FROM conversation_member WHERE conversation_id = ? ORDER BY joined_at",
        ).use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(MemberKind.valueOf(rs.getString("kind")) to rs.getString("ref_id"))
                }
            }
        }
    }

    /**
     * Returns null when the user has no state row for the conversation.
     */
    private fun userState(c: Connection, conversationId: String, userId: String): UserState? =
        c.prepareStatement(
            "SELECT pinned, muted, archived, last_read_message_id, last_read_seq FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?",
        ).use {
            it.setString(1, conversationId); it.setString(2, userId)
            it.executeQuery().use { rs ->
                if (rs.next()) UserState(rs.getInt("pinned") == 1, rs.getInt("muted") == 1, rs.getInt("archived") == 1, rs.getString("last_read_message_id"), rs.getInt("last_read_seq")) else null
            }
        }

    /**
     * Inserts a default row (not pinned, muted or archived, with last_read_seq 0). An existing row
     * is left untouched.
     */
    private fun ensureUserState(c: Connection, conversationId: String, userId: String) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_user_state(conversation_id, user_id, pinned, muted, archived, last_read_message_id, last_read_seq) VALUES(?,?,0,0,0,NULL,0)",
        ).use {
            it.setString(1, conversationId); it.setString(2, userId); it.executeUpdate()
        }
    }

    /**
     * column is written directly into the SQL text. The callers in this class pass only "pinned",
     * "muted" and "archived".
     */
    private fun patchState(c: Connection, conversationId: String, userId: String, column: String, value: Int) {
        c.prepareStatement("UPDATE conversation_user_state SET $column = ? WHERE conversation_id = ? AND user_id = ?").use {
            it.setInt(1, value); it.setString(2, conversationId); it.setString(3, userId); it.executeUpdate()
        }
    }

    /**
     * Uses a random member id and runs on the caller's connection, so it takes part in the
     * caller's transaction.
     */
    private fun addMemberTx(c: Connection, conversationId: String, kind: MemberKind, refId: String, now: Instant) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?,?)",
        ).use {
            it.setString(1, "m-${UUID.randomUUID()}"); it.setString(2, conversationId)
            it.setString(3, kind.name); it.setString(4, refId); it.setString(5, now.toString())
            it.executeUpdate()
        }
    }

    /**
     * Same query as conversationExists, but run on a connection the caller already holds.
     */
    private fun conversationExistsTx(c: Connection, conversationId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> rs.next() }
        }

    private fun agentExistsTx(c: Connection, agentId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> rs.next() }
        }

    /**
     * Same join as listAgents, limited to one id. When an agent has several model rows, the first
     * row returned is used.
     */
    private fun agentByIdTx(c: Connection, agentId: String): AgentSummaryDto? {
        return c.prepareStatement(
            "SELECT a.id, a.name, a.role, a.persona, a.avatar_color, a.presence, a.is_local, m.model_id, m.model_name FROM agent_definition a LEFT JOIN agent_model m ON m.agent_definition_id = a.id WHERE a.id = ?",
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else AgentSummaryDto(
                    id = rs.getString("id"),
                    name = rs.getString("name"),
                    role = rs.getString("role"),
                    persona = rs.getString("persona"),
                    avatarColor = rs.getString("avatar_color"),
                    presence = PresenceDto.valueOf(rs.getString("presence")),
                    modelId = rs.getString("model_id"),
                    modelName = rs.getString("model_name"),
                    isLocal = rs.getInt("is_local") == 1,
                )
            }
        }
    }

    /**
     * COALESCE gives 0 for a conversation with no messages. markRead then treats that as "nothing
     * to read".
     */
    private fun lastMessageSeqTx(c: Connection, conversationId: String): Long =
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }

    /**
     * Returns null when no message has that seq, for example at seq 0 or in a gap.
     */
    private fun messageIdAtSeqTx(c: Connection, conversationId: String, seq: Long): String? =
        c.prepareStatement("SELECT id FROM message WHERE conversation_id = ? AND seq = ?").use {
            it.setString(1, conversationId); it.setLong(2, seq)
            it.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
        }

    /**
     * With no agent members the state is UNKNOWN. Otherwise it is LOCAL when every agent is local,
     * CLOUD when none is, and MIXED for a mix such as one local and one cloud agent.
     */
    private fun computeModelState(members: List<MemberSummaryDto>): ModelStateDto {
        val agentMembers = members.filter { it.kind == MemberKind.AGENT }
        if (agentMembers.isEmpty()) return ModelStateDto.UNKNOWN
        val allLocal = agentMembers.all { it.isLocal }
        val anyLocal = agentMembers.any { it.isLocal }
        return when {
            !anyLocal -> ModelStateDto.CLOUD
            allLocal -> ModelStateDto.LOCAL
            else -> ModelStateDto.MIXED
        }
    }

    /**
     * Binds a typed SQL NULL for a null value and a normal string otherwise.
     */
    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, java.sql.Types.VARCHAR) else setString(index, value)
    }

    /**
     * Only \n is replaced with a space, so \r stays in the text. The result is capped at 120
     * characters, so a 200-character body is cut to its first 120.
     */
    private fun preview(body: String): String =
        body.replace("\n", " ").take(120)

    companion object {
        // Returned by workspaceId when the workspace table has no rows.
        const val DEFAULT_WORKSPACE_ID = "ws-local"
    }
}
