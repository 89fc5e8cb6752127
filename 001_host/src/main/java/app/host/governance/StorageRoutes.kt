package app.host.governance

import io.ktor.server.routing.Routing

/**
 * Storage governance routes. No storage operation is defined in the host yet, so nothing is
 * mounted here.
 */
fun Routing.storageRoutes() {
}
