/*
 * Handles device revocation by checking the path id and an idempotency key before asking the
 * coordinator to revoke; success answers 204 with no body, and failures go to the shared failure
 * responder.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Route handler for explicit device revocation.
 */
suspend fun RoutingContext.accountRevokeDeviceRoute(coordinator: AccountAuthCoordinator) {
    val deviceId = call.parameters["id"]
    // A missing or blank id is rejected with 400 before the idempotency key is read or the
    // coordinator is called.
    if (deviceId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "device id is required"))
        return
    }
    val idempotencyKey = actionIdempotencyKey(call) ?: return respondMissingActionIdempotencyKey(call)
    when (val result = coordinator.revokeDevice(deviceId, idempotencyKey)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(HttpStatusCode.NoContent)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
