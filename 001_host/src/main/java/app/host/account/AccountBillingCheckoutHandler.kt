/*
 * Starts a billing checkout for a tenant and plan. The JSON body is read, and a 400 is returned
 * when it cannot be parsed or a field is blank. An action idempotency key is then required. The
 * coordinator's result becomes a checkout response on success or goes to the shared failure
 * responder.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleBillingCheckout(
    coordinator: AccountAuthCoordinator,
) {
    // A body that fails to deserialize becomes null, so a malformed payload gets the same 400 as
    // blank fields rather than an exception.
    val request = runCatching { call.receive<AccountBillingCheckoutRequest>() }.getOrNull()
        ?: run {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and planKey are required"),
            )
            return
        }

    if (request.tenantId.isBlank() || request.planKey.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and planKey are required"),
        )
        return
    }
    // The key is checked only after the body passes, so a bad body reports the validation error
    // even when the key is also absent.
    val idempotencyKey = actionIdempotencyKey(call) ?: run {
        respondMissingActionIdempotencyKey(call)
        return
    }

    when (val result = coordinator.startBillingCheckout(request.tenantId, request.planKey, idempotencyKey)) {
        is AccountAuthControlPlaneResult.Success -> {
            call.respond(
                AccountBillingCheckoutResponse(
                    provider = result.value.provider,
                    checkoutUrl = result.value.checkoutUrl,
                    browserOpened = result.value.browserOpened,
                ),
            )
        }

        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
