/*
 * Looks up a tenant's billing portal from the tenantId query parameter and returns the
 * coordinator's success value unchanged or passes a failure to the shared responder.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleBillingPortal(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.request.queryParameters["tenantId"]
    // Covers both an absent parameter and one sent empty, such as "?tenantId=".
    if (tenantId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"),
        )
        return
    }

    when (val result = coordinator.billingPortal(tenantId)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
