/*
 * Reads agent summaries from ConversationRepository and reshapes them into profiles. It writes
 * name, role, persona and colour to agent_definition, and routes model changes through
 * ModelAssignmentRepository. update never writes the model columns directly: the constructor hooks
 * recordModel into the assignment repository, and profiles prefer the current assignment over the
 * stored model.
 */
package app.host.agent

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.provider.ModelRegistry
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.UpdateAgentRequest
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Agent profiles: list, read and update. Setting a model assigns it to the agent (an AGENT-level
 * model assignment) and records it as the agent's model.
 */
class AgentService(
    private val db: Database,
    private val conversations: ConversationRepository,
    private val registry: ModelRegistry,
    private val modelAssignments: ModelAssignmentRepository,
) {
    /** The model of an update was refused; [code] is VALIDATION (unknown) or UNAVAILABLE. */
    class ModelAssignmentRejectedException(val code: String) : Exception("model assignment rejected: $code")

    init {
        modelAssignments.onAgentAssigned = ::recordModel
    }

    /**
     * distinctBy keeps only the first summary for each id.
     */
    fun list(): List<AgentProfileDto> = conversations.listAgents().distinctBy { it.id }.map { it.toProfile() }

    fun profile(id: String): AgentProfileDto? = conversations.agentById(id)?.toProfile()

    /** Applies the non-null fields of [req]; null when the agent does not exist. */
    fun update(id: String, req: UpdateAgentRequest): AgentProfileDto? {
        if (!conversations.agentExists(id)) return null
        // The model is assigned first, so a refused model throws before any other field is
        // written. The key is new on each call, so a retried request is not deduplicated by it.
        req.modelId?.let { modelId ->
            when (modelAssignments.set("agent-update-${UUID.randomUUID()}", "AGENT", modelId, id, null, registry::availability)) {
                is ModelAssignmentSetResult.Ok -> Unit
                ModelAssignmentSetResult.UnknownModel -> throw ModelAssignmentRejectedException("VALIDATION")
                ModelAssignmentSetResult.UnavailableModel -> throw ModelAssignmentRejectedException("UNAVAILABLE")
                ModelAssignmentSetResult.IdempotencyConflict -> throw ModelAssignmentRejectedException("STATE_CONFLICT")
            }
        }
        val now = Clock.System.now().toString()
        // COALESCE keeps a column when its request field is null, so a request with only
        // displayName Ada changes just the name. updated_at is still set on every call, even when
        // only modelId was sent.
        db.transaction { c ->
            c.prepareStatement(
                "UPDATE agent_definition SET name = COALESCE(?, name), role = COALESCE(?, role), persona = COALESCE(?, persona), " +
                    "avatar_color = COALESCE(?, avatar_color), updated_at = ? WHERE id = ?",
            ).use {
                it.setString(1, req.displayName); it.setString(2, req.role); it.setString(3, req.persona)
                it.setString(4, req.avatarColor); it.setString(5, now); it.setString(6, id); it.executeUpdate()
            }
        }
        // Reads the agent again so the answer reflects the new assignment, which toProfile
        // prefers.
        return profile(id)
    }

    /** Records [modelId], just assigned to the agent [id], as its model (agent_model), which the agent list reads. */
    private fun recordModel(id: String, modelId: String) {
        // A model the registry no longer lists leaves the agent rows untouched.
        val model = registry.listModels().firstOrNull { it.id == modelId } ?: return
        // is_local is written as 1 or 0 from the model's execution location.
        val local = model.executionLocation == ExecutionLocation.LOCAL
        db.transaction { c ->
            c.prepareStatement("UPDATE agent_definition SET default_model_id = ?, is_local = ? WHERE id = ?").use {
                it.setString(1, model.id); it.setInt(2, if (local) 1 else 0); it.setString(3, id); it.executeUpdate()
            }
            // Old agent_model rows are deleted first, so the agent ends with exactly one row, at
            // priority 0, in the same transaction as the agent_definition change.
            c.prepareStatement("DELETE FROM agent_model WHERE agent_definition_id = ?").use { it.setString(1, id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO agent_model(id, agent_definition_id, model_id, model_name, priority, is_local, created_at) VALUES(?,?,?,?,0,?,?)",
            ).use {
                it.setString(1, "am-${UUID.randomUUID()}"); it.setString(2, id); it.setString(3, model.id)
                it.setString(4, model.displayName); it.setInt(5, if (local) 1 else 0); it.setString(6, Clock.System.now().toString()); it.executeUpdate()
            }
        }
    }

    /** The model is the agent's model assignment, which its replies use, where it has one. */
    private fun AgentSummaryDto.toProfile(): AgentProfileDto {
        // A missing assignment, or one naming a model the registry no longer lists, falls back to
        // the summary's own model fields.
        val assigned = modelAssignments.forAgent(id)?.let { m -> registry.listModels().firstOrNull { it.id == m } }
        return AgentProfileDto(
            id = id, name = name, role = role, persona = persona, avatarColor = avatarColor,
            modelId = assigned?.id ?: modelId, modelName = assigned?.displayName ?: modelName,
            isLocal = assigned?.let { it.executionLocation == ExecutionLocation.LOCAL } ?: isLocal,
        )
    }
}
