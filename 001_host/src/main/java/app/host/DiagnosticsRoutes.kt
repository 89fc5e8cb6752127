/*
 * Serves a reduced view of the remote runtime's status: the enabled flag plus two counts, so the
 * individual trusted devices are not sent. The first request also builds the lazy remote runtime
 * and the database under it.
 */
package app.host

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

/** `GET /api/diagnostics/remote`: the remote part of the support diagnostics. */
fun Routing.diagnosticsRoutes() {
    get("/api/diagnostics/remote") {
        val status = HostRuntime.remoteRuntime.status()
        call.respond(
            DiagnosticsRemoteSummary(
                enabled = status.enabled,
                trustedDeviceCount = status.trustedDevices.size,
                activeSessionCount = status.activeSessions,
            ),
        )
    }
}
