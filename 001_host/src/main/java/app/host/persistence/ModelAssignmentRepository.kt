/*
 * Stores which model an agent or a conversation should use and answers which assignment is
 * current. set first replays or rejects a repeated idempotency key, then asks the caller's
 * validator about the model, then writes the assignment and its idempotency record together, and
 * finally notifies onAgentAssigned for agent-wide assignments. Reads take the newest row per
 * target by created_at and then rowid, so later writes replace earlier ones without deleting them.
 */
package app.host.persistence

import app.host.provider.ModelRegistry
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID

/** One stored model assignment (model_assignment) at a [level]: AGENT or CONVERSATION. */
data class ModelAssignment(
    val id: String,
    val level: String,
    val modelId: String,
    val agentDefinitionId: String?,
    val conversationId: String?,
)

/** Outcome of [ModelAssignmentRepository.set]. */
sealed class ModelAssignmentSetResult {
    /**
     * Carries the stored assignment, whether it was just created or replayed from an earlier call
     * with the same key.
     */
    data class Ok(val assignment: ModelAssignment) : ModelAssignmentSetResult()
    data object UnknownModel : ModelAssignmentSetResult()
    data object UnavailableModel : ModelAssignmentSetResult()
    data object IdempotencyConflict : ModelAssignmentSetResult()
}

/** Model assignments per agent or conversation; the latest one at a level wins. */
class ModelAssignmentRepository(private val db: Database) {
    /** Told (agent id, model id) of each new agent-wide assignment; the agent service records it as the agent's model. */
    var onAgentAssigned: (String, String) -> Unit = { _, _ -> }

    /**
     * Stores an assignment after [validator] accepts the model. A repeated [idempotencyKey] with
     * the same payload returns the first assignment; with another payload it is a conflict.
     */
    fun set(
        idempotencyKey: String,
        level: String,
        modelId: String,
        agentDefinitionId: String?,
        conversationId: String?,
        validator: (String) -> ModelRegistry.ModelAvailability,
    ): ModelAssignmentSetResult {
        // The prefix keeps these keys apart from other entries in the shared idempotency table.
        val key = "model-assignment:$idempotencyKey"
        // The payload holds the four request fields, with nulls written as JSON null, and a replay
        // is compared against it.
        val payload = buildJsonObject {
            put("level", level); put("modelId", modelId)
            put("agentDefinitionId", agentDefinitionId); put("conversationId", conversationId)
        }
        val prior = db.withConnection { c ->
            c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs -> if (rs.next()) Json.parseToJsonElement(rs.getString(1)).jsonObject else null }
            }
        }
        if (prior != null) {
            // JsonObject equality compares fields, so the same four values match. Any difference
            // is a conflict, even a null changed to a value.
            if (prior["payload"] != payload) return ModelAssignmentSetResult.IdempotencyConflict
            // A replay returns the first call's id without asking the validator or calling
            // onAgentAssigned again.
            val id = prior["id"]!!.jsonPrimitive.content
            return ModelAssignmentSetResult.Ok(ModelAssignment(id, level, modelId, agentDefinitionId, conversationId))
        }
        // Only AVAILABLE goes on to write; UNKNOWN and UNAVAILABLE return before anything is
        // stored.
        when (validator(modelId)) {
            ModelRegistry.ModelAvailability.UNKNOWN -> return ModelAssignmentSetResult.UnknownModel
            ModelRegistry.ModelAvailability.UNAVAILABLE -> return ModelAssignmentSetResult.UnavailableModel
            ModelRegistry.ModelAvailability.AVAILABLE -> Unit
        }
        val id = "ma-${UUID.randomUUID()}"
        val now = Clock.System.now().toString()
        // The assignment and its idempotency record are written within one db.transaction call.
        // instruction_id is always NULL here.
        db.transaction { c ->
            c.prepareStatement(
                "INSERT INTO model_assignment(id, level, agent_definition_id, conversation_id, instruction_id, model_id, created_at) VALUES(?,?,?,?,NULL,?,?)",
            ).use {
                it.setString(1, id); it.setString(2, level); it.setString(3, agentDefinitionId)
                it.setString(4, conversationId); it.setString(5, modelId); it.setString(6, now); it.executeUpdate()
            }
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use {
                it.setString(1, key)
                // The record keeps the new id next to the payload so that a replay can rebuild the
                // result.
                it.setString(2, buildJsonObject { put("id", id); put("payload", payload) }.toString())
                it.setString(3, now); it.executeUpdate()
            }
        }
        // Only an agent-wide assignment, with an agent and no conversation, reaches the callback;
        // forAgent reads the same shape.
        if (agentDefinitionId != null && conversationId == null) onAgentAssigned(agentDefinitionId, modelId)
        return ModelAssignmentSetResult.Ok(ModelAssignment(id, level, modelId, agentDefinitionId, conversationId))
    }

    /** The latest model assigned to [conversationId], if any. */
    fun forConversation(conversationId: String): String? =
        latest("SELECT model_id FROM model_assignment WHERE conversation_id = ? ORDER BY created_at DESC, rowid DESC LIMIT 1", conversationId)

    /** The latest model assigned to the agent [agentDefinitionId], if any. */
    fun forAgent(agentDefinitionId: String): String? =
        latest("SELECT model_id FROM model_assignment WHERE agent_definition_id = ? AND conversation_id IS NULL ORDER BY created_at DESC, rowid DESC LIMIT 1", agentDefinitionId)

    /**
     * Ids of the models in force: each conversation's and each agent's latest assignment, as
     * [forConversation] and [forAgent] read them; replaced assignments are not counted.
     */
    fun assignedModelIds(): Set<String> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT DISTINCT model_id FROM model_assignment a WHERE a.rowid = (SELECT b.rowid FROM model_assignment b " +
                "WHERE (a.conversation_id IS NOT NULL AND b.conversation_id = a.conversation_id) " +
                "OR (a.conversation_id IS NULL AND b.conversation_id IS NULL AND b.agent_definition_id = a.agent_definition_id) " +
                "ORDER BY b.created_at DESC, b.rowid DESC LIMIT 1)",
        ).use { ps ->
            ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString(1)) } }
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing. Callers
     * pass SQL with exactly one parameter.
     */
    private fun latest(sql: String, arg: String): String? = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, arg)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }
}
