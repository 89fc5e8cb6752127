/*
 * Answers a tenant-memberships request: a missing or blank "id" parameter gets 400 with a
 * validation error, otherwise the coordinator's memberships result is sent on success or handed to
 * respondControlPlaneFailure.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondTenantMemberships(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]
    if (tenantId.isNullOrBlank()) {
        // The status is set before respond so the error body goes out as 400, and the return keeps
        // a bad id from reaching the coordinator.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
        return
    }

    when (val response = coordinator.memberships(tenantId)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(response.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, response)
    }
}
