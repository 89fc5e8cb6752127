/*
 * Answers a tenant-workspace request: a missing or blank "id" parameter yields 400 with
 * VALIDATION_ERROR, and any other id is passed to coordinator.workspace, whose result decides the
 * reply.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondTenantWorkspace(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
        return
    }

    // A Success sends its value as the body directly, while a Failure leaves the status and body
    // to respondControlPlaneFailure.
    when (val response = coordinator.workspace(tenantId)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(response.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, response)
    }
}
