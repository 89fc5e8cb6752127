/*
 * Mounts the search endpoints, backed by the process-wide conversation repository in HostRuntime.
 */
package app.host.search

import app.host.HostRuntime

import io.ktor.server.routing.Routing

/** Search routes over the host's full-text indexes (see [messageSearchRoutes]). */
fun Routing.searchRoutes() {
    messageSearchRoutes(HostRuntime.conversationRepository)
}
