/*
 * Records which agents answer a triggering message and in what order, then rebuilds the turn's
 * progress from that stored plan and the agent runs the caller passes in. recordPlan must run
 * before deriveTurn can return anything. Run status is never stored here, so each deriveTurn
 * result depends only on the runs list given to that call.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.CoordinationTurnParticipantDto
import app.shared.contracts.http.CoordinationTurnStateDto
import kotlinx.datetime.Clock
import java.util.UUID

/** The ordered agent plan of a multi-agent answer (coordination_turn_participant). */
class CoordinationTurnRepository(private val db: Database) {

    /**
     * One planned agent; its position in the plan list becomes its participant_order.
     */
    data class AgentPlanEntry(val id: String, val name: String, val avatarColor: String?)

    /** Stores the plan once per trigger; a repeated plan for the same trigger and agent is ignored. */
    fun recordPlan(conversationId: String, triggerMessageId: String, plan: List<AgentPlanEntry>, idempotencyKey: String) {
        val now = Clock.System.now().toString()
        /**
         * All rows of the plan are written within one db.transaction call and share one timestamp
         * and idempotency key. INSERT OR IGNORE skips rows the table's constraints reject instead
         * of failing the batch.
         */
        db.transaction { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO coordination_turn_participant(id, conversation_id, trigger_message_id, agent_id, agent_name, " +
                    "agent_avatar_color, participant_order, idempotency_key, created_at) VALUES(?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                plan.forEachIndexed { i, p ->
                    ps.setString(1, "ctp-${UUID.randomUUID()}"); ps.setString(2, conversationId); ps.setString(3, triggerMessageId)
                    // The list index i is stored as participant_order, so the first agent is 0 and
                    // deriveTurn reads the agents back in plan order.
                    ps.setString(4, p.id); ps.setString(5, p.name); ps.setString(6, p.avatarColor); ps.setInt(7, i)
                    ps.setString(8, idempotencyKey); ps.setString(9, now)
                    ps.executeUpdate()
                }
            }
        }
    }

    /**
     * The turn of [triggerMessageId]: the plan with each agent's run. It is COMPLETED when every
     * run completed, HALTED when a run ended otherwise, else IN_PROGRESS with [CoordinationTurnDto.activeIndex]
     * at the first agent not yet completed. Null when no plan was recorded.
     */
    fun deriveTurn(triggerMessageId: String, runs: List<AgentRunDto>): CoordinationTurnDto? {
        val participants = db.withConnection { c ->
            c.prepareStatement(
                "SELECT agent_id, agent_name, agent_avatar_color FROM coordination_turn_participant WHERE trigger_message_id = ? ORDER BY participant_order",
            ).use { ps ->
                ps.setString(1, triggerMessageId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            val agentId = rs.getString(1)
                            // Each agent is matched to its run with the latest startedAt. An agent
                            // with no run gets a null run id and status, which counts as not
                            // completed.
                            val run = runs.filter { it.agentId == agentId }.maxByOrNull { it.startedAt }
                            add(CoordinationTurnParticipantDto(agentId, rs.getString(2), rs.getString(3), run?.id, run?.status))
                        }
                    }
                }
            }
        }
        if (participants.isEmpty()) return null
        val ended = setOf(AgentRunStatusDto.FAILED, AgentRunStatusDto.CANCELLED, AgentRunStatusDto.INTERRUPTED)
        // Index of the first participant whose status is not COMPLETED, or -1 when all are
        // completed.
        val open = participants.indexOfFirst { it.status != AgentRunStatusDto.COMPLETED }
        // Example: statuses COMPLETED, FAILED, null give open = 1 and HALTED. COMPLETED, null,
        // null give IN_PROGRESS at index 1. Any status outside the ended set, or none at all, also
        // means IN_PROGRESS.
        return when {
            open < 0 -> CoordinationTurnDto(participants, CoordinationTurnStateDto.COMPLETED, null)
            participants[open].status in ended -> CoordinationTurnDto(participants, CoordinationTurnStateDto.HALTED, open)
            else -> CoordinationTurnDto(participants, CoordinationTurnStateDto.IN_PROGRESS, open)
        }
    }
}
