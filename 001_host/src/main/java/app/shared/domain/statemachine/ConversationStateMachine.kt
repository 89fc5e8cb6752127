/*
 * Answers whether an agent run in a given status accepts an event, as a pure lookup with no state:
 * BEGIN_STREAM is allowed only from STARTING or RUNNING, and STOP from any status in the active
 * set.
 */
package app.shared.domain.statemachine

import app.shared.domain.AgentRunStatus

/** Events that move an agent run between statuses. */
enum class AgentRunEvent { BEGIN_STREAM, STOP }

/** Which [AgentRunEvent] an agent run accepts in each [AgentRunStatus]. */
object AgentRunLifecycle {
    /**
     * Statuses that accept STOP; any status not listed here refuses it.
     */
    private val active = setOf(
        AgentRunStatus.QUEUED, AgentRunStatus.STARTING, AgentRunStatus.UNDERSTANDING,
        AgentRunStatus.PLANNING, AgentRunStatus.WAITING_FOR_DEPENDENCY, AgentRunStatus.RUNNING,
        AgentRunStatus.STREAMING, AgentRunStatus.PAUSING, AgentRunStatus.PAUSED,
        AgentRunStatus.WAITING_FOR_USER,
    )

    fun canTransition(from: AgentRunStatus, event: AgentRunEvent): Boolean = when (event) {
        AgentRunEvent.BEGIN_STREAM -> from == AgentRunStatus.STARTING || from == AgentRunStatus.RUNNING
        AgentRunEvent.STOP -> from in active
    }
}
