/*
 * Serves the coordinator's device list over HTTP, sending a success value as the response body and
 * passing any failure to the shared control-plane failure responder.
 */
package app.host.account

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Route handler for listing account devices.
 */
suspend fun RoutingContext.accountDevicesRoute(coordinator: AccountAuthCoordinator) {
    when (val result = coordinator.devices()) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
