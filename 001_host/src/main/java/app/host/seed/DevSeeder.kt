/*
 * Fills a local database with demo data: a workspace, a user, four agents each with one model row,
 * and a group conversation holding three opening messages. Agent rows are written with plain SQL
 * on the Database, while workspace, user, conversation and messages go through
 * ConversationRepository. The agent inserts and the conversation are guarded so that a repeated
 * run adds no second copy: agents use insert-or-ignore, and the conversation uses an idempotency
 * key.
 */
package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PresenceDto
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock

object DevSeeder {
    /**
     * Avatar colors are hex RGB strings, one per agent. The seeded messages repeat the Atlas and
     * Nova values.
     */
    private const val ATLAS_COLOR = "#2563eb"
    private const val SENTRY_COLOR = "#0d9488"
    private const val NOVA_COLOR = "#9333ea"
    private const val LOCAL_CODER_COLOR = "#ea580c"

    fun seed(db: Database, repository: ConversationRepository, userId: String) {
        // The workspace root is the JVM's working directory, so it depends on where the host
        // process was started.
        val projectRoot = System.getProperty("user.dir")
        repository.ensureWorkspace("ws-local", "Local Workspace", projectRoot)
        repository.ensureUser(userId, "Riley")

        // Nova is the only non-local agent and the only one given the cloud model.
        seedAgent(db, "agent-atlas", "Atlas", "Coordinator", "Plans and coordinates multi-agent work.", ATLAS_COLOR, true, PresenceDto.ONLINE, "model-local", "local-dev")
        seedAgent(db, "agent-sentry", "Sentry", "Reviewer", "Reviews changes and guards quality.", SENTRY_COLOR, true, PresenceDto.BUSY, "model-local", "local-dev")
        seedAgent(db, "agent-nova", "Nova", "Researcher", "Explores options and reports trade-offs.", NOVA_COLOR, false, PresenceDto.ONLINE, "model-cloud", "cloud-dev")
        seedAgent(db, "agent-local-coder", "Local Coder", "Implementer", "Writes and edits code locally.", LOCAL_CODER_COLOR, true, PresenceDto.OFFLINE, "model-local", "local-dev")

        // Runs after the agents, whose ids the conversation lists as members. Local Coder is not a
        // member.
        seedConversation(repository, userId)
    }

    private fun seedConversation(repository: ConversationRepository, userId: String) {
        val key = "dev-seed-conversation-v1"
        // The same key is passed to createConversation, so once it exists later runs return here
        // and append no repeated messages.
        if (repository.hasIdempotencyKey(key)) return
        val conversationId = repository.createConversation(
            key,
            ConversationType.GROUP,
            "Release planning",
            listOf("agent-atlas", "agent-nova", "agent-sentry"),
            userId
        )
        // Each message takes the next sequence number when it is appended, so the order m1, m2, m3
        // sets their sequence.
        appendSeedMessage(repository, conversationId, "m1", userId, MemberKind.USER, "Riley", "Let's plan the release checklist for the mobile remote work.")
        appendSeedMessage(repository, conversationId, "m2", "agent-atlas", MemberKind.AGENT, "Atlas", "I'll coordinate. Proposed order: regression gate, evidence index, then the completion commit.", "#2563eb")
        appendSeedMessage(repository, conversationId, "m3", "agent-nova", MemberKind.AGENT, "Nova", "I'll verify the docs and flag anything stale before the gate.", "#9333ea")
        // Marks the conversation read for the seeding user once all three messages are in.
        repository.markRead(conversationId, userId, null)
    }

    private fun seedAgent(
        db: Database,
        id: String,
        name: String,
        role: String,
        persona: String,
        avatarColor: String,
        local: Boolean,
        presence: PresenceDto,
        modelId: String,
        modelName: String
    ) {
        // Inserts the agent definition and its default model row; existing rows are left untouched.
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            // Both statements share one connection and one timestamp, so created_at and updated_at
            // match across the agent and model rows.
            c.prepareStatement("INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_path, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)").use { s ->
                var i = 0
                // JDBC parameter indexes start at 1. The prefix increment gives 1 for the first
                // value, so the set calls must follow the column order above.
                s.setString(++i, id)
                s.setString(++i, "ws-local")
                s.setString(++i, name)
                // avatar_path is stored as SQL NULL, so only the color is set.
                s.setNull(++i, java.sql.Types.VARCHAR)
                s.setString(++i, avatarColor)
                s.setString(++i, role)
                s.setString(++i, persona)
                s.setString(++i, modelId)
                s.setInt(++i, if (local) 1 else 0)
                // Presence is stored as the enum constant name, for example BUSY for Sentry.
                s.setString(++i, presence.name)
                s.setString(++i, now)
                s.setString(++i, now)
                s.executeUpdate()
            }
            c.prepareStatement("INSERT OR IGNORE INTO agent_model(id, agent_definition_id, model_id, model_name, priority, is_local, created_at) VALUES(?,?,?,?,?,?,?)").use { s ->
                var i = 0
                // The model row id is derived from the agent id, so agent-nova gives am-agent-nova
                // and a rerun produces the same id.
                s.setString(++i, "am-$id")
                s.setString(++i, id)
                s.setString(++i, modelId)
                s.setString(++i, modelName)
                s.setInt(++i, 0)
                s.setInt(++i, if (local) 1 else 0)
                s.setString(++i, now)
                s.executeUpdate()
            }
        }
    }

    private fun appendSeedMessage(
        repository: ConversationRepository,
        conversationId: String,
        id: String,
        authorId: String,
        kind: MemberKind,
        authorName: String,
        contentText: String,
        authorAvatarColor: String? = null
    ) {
        // The sequence number is read in one call and used in the next.
        val seq = repository.nextSeq(conversationId)
        // Message ids get a dev-seed- prefix, so m2 becomes dev-seed-m2. A USER author yields a
        // HUMAN message, and any other kind yields an AGENT message.
        repository.appendMessage(
            MessageDto(
                id = "dev-seed-$id",
                conversationId = conversationId,
                authorId = authorId,
                authorKind = kind,
                kind = if (kind == MemberKind.USER) MessageKind.HUMAN else MessageKind.AGENT,
                authorName = authorName,
                authorAvatarColor = authorAvatarColor,
                body = contentText,
                createdAt = Clock.System.now()
            ),
            seq
        )
    }
}
