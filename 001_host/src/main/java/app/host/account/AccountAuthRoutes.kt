package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond

private suspend fun io.ktor.server.routing.RoutingContext.respondAccountStatus(coordinator: AccountAuthCoordinator) {
    // A handoff request prefers the handoff status and falls back to the regular one
    val status = if (call.request.queryParameters["handoff"] == "1") {
        // Only the exact query value "1" selects this branch.
        coordinator.handoffStatus() ?: coordinator.status()
    } else {
        coordinator.status()
    }
    when (status) {
        is AccountAuthStatus.SignedOut -> call.respond(
            AccountAuthStatusResponse(
                state = "signedOut",
                reasonCode = status.reasonCode,
            ),
        )

        is AccountAuthStatus.Authenticating -> call.respond(
            AccountAuthStatusResponse(
                state = "authenticating",
                loginAttemptId = status.attemptId,
            ),
        )

        is AccountAuthStatus.SignedIn -> call.respond(
            AccountAuthStatusResponse(
                state = "signedIn",
                accountId = status.accountId,
                displayName = status.displayName,
                personalWorkspaceId = status.personalWorkspaceId,
                expiresAtEpochMillis = status.tokenExpiresAtMillis,
                adoptionWarningCode = status.adoptionWarning?.code,
                adoptionWarningMessage = status.adoptionWarning?.message,
            ),
        )
    }
}

private suspend fun io.ktor.server.routing.RoutingContext.handleAccountCancel(coordinator: AccountAuthCoordinator) {
    // A missing or malformed body becomes null here, so it gets the same 400 validation error as a
    // bad ID instead of failing in receive.
    val request = runCatching { call.receive<AccountAuthCancelRequest>() }.getOrNull()
    // Surrounding whitespace is trimmed before validation, so a padded ID is still accepted.
    val attemptId = request?.attemptId?.trim()?.takeIf(::isValidAuthAttemptId)
    if (attemptId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "A valid authentication attempt ID is required",
            ),
        )
        return
    }
    when (coordinator.cancelAuthentication(attemptId)) {
        AccountAuthCancelResult.Cancelled -> call.respond(AccountAuthCancelResponse("cancelled"))
        // An attempt that is no longer active still answers 200, so a repeated cancel is not an
        // error.
        AccountAuthCancelResult.NotActive -> call.respond(AccountAuthCancelResponse("not_active"))
        // A newer attempt is active and this one is not cancelled, so the client gets 409 rather
        // than success.
        AccountAuthCancelResult.AttemptChanged -> {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    code = "AUTH_ATTEMPT_CHANGED",
                    message = "A newer authentication attempt is active",
                ),
            )
        }
    }
}
