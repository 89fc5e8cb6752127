/*
 * Answers the shell's status poll by gathering counts from the approval service, the agent runtime
 * and the remote runtime into one ShellState. Every request reads fresh values, and nothing is
 * cached between calls.
 */
package app.host

import app.host.agent.AgentResponseRuntime
import app.host.remote.RemoteRuntime
import app.host.session.ApprovalService
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable

/** What the desktop shell shows at a glance: open approvals, agent runs and remote access. */
@Serializable
data class ShellState(
    val openApprovals: Int,
    val activeRuns: Int,
    val pausedRuns: Int,
    val waitingForUserRuns: Int,
    val remote: ShellRemoteSummary,
)

/** `GET /api/shell/state`. */
fun Routing.shellStateRoutes(
    approvalService: ApprovalService,
    agentRuntime: AgentResponseRuntime,
    remoteRuntime: RemoteRuntime,
) {
    get("/api/shell/state") {
        // The remote status is read once and reused for several fields, so enabled, relay
        // endpoint, device count and session count come from one snapshot. The pending handshake
        // count is a separate call and may come from a slightly later moment.
        val status = remoteRuntime.status()
        call.respond(
            ShellState(
                openApprovals = approvalService.listOpen().size,
                activeRuns = agentRuntime.activeRunCountForShell(),
                pausedRuns = agentRuntime.pausedRunCountForShell(),
                waitingForUserRuns = agentRuntime.waitingForUserRunCountForShell(),
                remote = ShellRemoteSummary(
                    enabled = status.enabled,
                    relayEndpoint = status.relayEndpoint,
                    trustedDevices = status.trustedDevices.size,
                    activeSessions = status.activeSessions,
                    pendingHandshakes = remoteRuntime.pendingHandshakeCount(),
                ),
            ),
        )
    }
}
