/*
 * Registers the account HTTP endpoints on a Ktor Routing and turns AccountAuthCoordinator results
 * into responses. Each handler reads its inputs from the path, query, an Idempotency-Key header or
 * a JSON body, checks some of them locally, and passes the work to the coordinator. Sign-in start,
 * status and cancel map their sealed results to dedicated response objects. Most other routes go
 * through toResponse, which sets the status on failure and returns the body for call.respond. The
 * shown write actions check the idempotency key before reading any body and answer 400 without
 * calling the coordinator when it is missing.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

@Suppress("LongParameterList", "UnnecessaryInline")
fun Routing.accountAuthRoutes(coordinator: AccountAuthCoordinator) {
    // Sign-in lifecycle endpoints. Only cancel and status check the attempt id here; start accepts
    // any or no body.
    route("/api/account/auth") {
        post("start") {
            // A missing or unreadable body starts (or reports) an attempt without an expected id.
            val request = runCatching { call.receive<AccountAuthStartRequest>() }.getOrNull()
            // With no usable body, expectedAttemptId is null and the coordinator receives no
            // expected attempt.
            respondAccountStart(coordinator.start(request?.expectedAttemptId))
        }
        get("status") {
            // A missing attemptId becomes an empty string, which fails the 64-character check and
            // yields 400.
            val attemptId = call.request.queryParameters["attemptId"].orEmpty()
            if (!isValidAuthAttemptId(attemptId)) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "attemptId must be a 64-char lowercase hex string"))
                return@get
            }
            // The validated id is not passed on. The reply reflects the coordinator's current
            // status, whatever id was sent.
            respondAccountStatus(coordinator)
        }
        post("cancel") {
            handleAccountCancel(coordinator)
        }
        post("logout") {
            // Unlike logout-all, plain logout needs no Idempotency-Key.
            call.respond(coordinator.signOut().toResponse(call))
        }
        post("logout-all") {
            // The run block answers 400 and returns from the whole post handler, so key is
            // non-null on the following lines.
            val key = actionIdempotencyKey(call) ?: run {
                respondMissingActionIdempotencyKey(call)
                return@post
            }
            call.respond(coordinator.logoutAll(key).toResponse(call))
        }
    }

    route("/api/account") {
        get("profile") {
            // toResponse has already set the status for a failure, and call.respond keeps that
            // status while sending the ErrorResponse body.
            call.respond(coordinator.profile().toResponse(call))
        }
        get("workspace") {
            call.respond(coordinator.workspace().toResponse(call))
        }
        @Suppress("DuplicatedCode")
        get("tenants") {
            call.respond(coordinator.workspaces().toResponse(call))
        }
        @Suppress("DuplicatedCode")
        get("tenants/{id}/memberships") {
            respondTenantMemberships(coordinator)
        }
        @Suppress("DuplicatedCode")
        get("tenants/{id}") {
            respondTenantWorkspace(coordinator)
        }
        post("tenants/{id}/invitations") {
            val key = actionIdempotencyKey(call) ?: run {
                respondMissingActionIdempotencyKey(call)
                return@post
            }
            // A missing path id is passed as an empty string; the coordinator decides whether it
            // is acceptable.
            val tenantId = call.parameters["id"].orEmpty()
            // An unreadable body becomes null, so email and role reach the coordinator as empty
            // strings rather than being rejected here.
            val body = call.runCatching { receive<AccountInvitationCreateRequest>() }.getOrNull()
            call.respond(coordinator.createInvitation(tenantId, body?.email.orEmpty(), body?.role.orEmpty(), key).toResponse(call))
        }
        post("invitations/accept") {
            val key = actionIdempotencyKey(call) ?: run {
                respondMissingActionIdempotencyKey(call)
                return@post
            }
            val body = call.runCatching { receive<AccountInvitationAcceptRequest>() }.getOrNull()
            // A missing body or token is forwarded as an empty token.
            call.respond(coordinator.acceptInvitation(body?.rawToken.orEmpty(), key).toResponse(call))
        }
        get("devices") {
            accountDevicesRoute(coordinator)
        }
        post("devices/{id}/revoke") {
            accountRevokeDeviceRoute(coordinator)
        }
        post("devices/{id}/rename") {
            val key = actionIdempotencyKey(call) ?: run {
                respondMissingActionIdempotencyKey(call)
                return@post
            }
            val deviceId = call.parameters["id"].orEmpty()
            val body = call.runCatching { receive<RenameDeviceRequestDto>() }.getOrNull()
            // Rename is the only route here that rejects a bad body locally. For example, "   " is
            // blank, a name with a tab (code 9) has a control character, and 121 characters is too
            // long, so each yields 400.
            if (body == null || !isValidDeviceName(body.name)) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "device name must contain 1 to 120 visible characters"))
                return@post
            }
            // expectedName is forwarded as received, alongside the new name and the idempotency
            // key.
            call.respond(coordinator.renameDevice(deviceId, body.name, body.expectedName, key).toResponse(call))
        }
        get("billing/state") {
            // The billing routes take tenantId from the query string, not the path. A missing
            // value is sent on as "".
            val tenantId = call.request.queryParameters["tenantId"].orEmpty()
            call.respond(coordinator.billingState(tenantId).toResponse(call))
        }
        post("billing/checkout") {
            handleBillingCheckout(coordinator)
        }
        get("billing/portal") {
            handleBillingPortal(coordinator)
        }
        post("billing/cancel") {
            val key = actionIdempotencyKey(call) ?: run {
                respondMissingActionIdempotencyKey(call)
                return@post
            }
            val tenantId = call.request.queryParameters["tenantId"].orEmpty()
            call.respond(coordinator.cancelBillingSubscription(tenantId, key).toResponse(call))
        }
    }
}

private suspend fun io.ktor.server.routing.RoutingContext.respondAccountStart(result: AccountAuthStartResult) {
    // Started and BrowserUnavailable both answer 200 with the same body shape. AttemptChanged and
    // ActionInProgress both answer 409 and are told apart only by their error codes.
    when (result) {
        is AccountAuthStartResult.Started -> call.respond(AccountAuthStartResponse(result.authorizationUrl, result.attemptId))
        // The client opens the URL itself when the host could not.
        is AccountAuthStartResult.BrowserUnavailable -> call.respond(AccountAuthStartResponse(result.authorizationUrl, result.attemptId))
        AccountAuthStartResult.Unavailable -> call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("ACCOUNT_AUTH_UNAVAILABLE", "Account sign-in is not configured"),
        )
        AccountAuthStartResult.Failed -> call.respond(
            HttpStatusCode.InternalServerError,
            ErrorResponse("AUTH_START_FAILED", "The sign-in could not be started"),
        )
        AccountAuthStartResult.AttemptChanged -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("AUTH_ATTEMPT_CHANGED", "A newer authentication attempt is active"),
        )
        AccountAuthStartResult.ActionInProgress -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("ACCOUNT_ACTION_IN_PROGRESS", "Another account action is in progress"),
        )
    }
}

/**
 * Sets the answer's status on [call] and returns the body to respond with: the result's value, a
 * 204 for Unit, or the failure's error (statuses outside 100..599 as 503, as in
 * respondControlPlaneFailure).
 */
internal fun <T> AccountAuthControlPlaneResult<T>.toResponse(call: ApplicationCall): Any =
    when (this) {
        is AccountAuthControlPlaneResult.Success -> if (value is Unit) HttpStatusCode.NoContent else value as Any
        is AccountAuthControlPlaneResult.Failure -> {
            // Only failures set a status; success keeps the default. For example, 404 or 429 pass
            // through unchanged, while 0 or 700 become 503.
            call.response.status(if (status in 100..599) HttpStatusCode.fromValue(status) else HttpStatusCode.ServiceUnavailable)
            ErrorResponse(code, message)
        }
    }

private suspend fun io.ktor.server.routing.RoutingContext.respondAccountStatus(coordinator: AccountAuthCoordinator) {
    // A handoff request prefers the handoff status and falls back to the regular one
    val status = if (call.request.queryParameters["handoff"] == "1") {
        // Only the exact value "1" selects handoff. A null handoff status falls back to the
        // regular one.
        coordinator.handoffStatus() ?: coordinator.status()
    } else {
        coordinator.status()
    }
    // Each state fills only the response fields that belong to it. For example, reasonCode is set
    // only for signedOut and loginAttemptId only for authenticating.
    when (status) {
        is AccountAuthStatus.SignedOut -> call.respond(
            AccountAuthStatusResponse(
                state = "signedOut",
                reasonCode = status.errorCode,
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
    val request = runCatching { call.receive<AccountAuthCancelRequest>() }.getOrNull()
    // Unlike the status route, this trims the id before validating it, so surrounding spaces are
    // tolerated. Uppercase hex still fails.
    val attemptId = request?.attemptId?.trim()?.takeIf(::isValidAuthAttemptId)
    if (attemptId == null) {
        // The status is set first; the following respond call sends the body with it.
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
        // Cancelling when no attempt is active is not an error. It answers 200 with "not_active".
        AccountAuthCancelResult.NotActive -> call.respond(AccountAuthCancelResponse("not_active"))
        AccountAuthCancelResult.AttemptChanged -> {
            // Only a different, newer attempt produces a 409.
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

// Out-of-range upstream statuses are reported as 503.
internal suspend fun respondControlPlaneFailure(call: ApplicationCall, failure: AccountAuthControlPlaneResult.Failure) {
    val status = if (failure.status in 100..599) HttpStatusCode.fromValue(failure.status) else HttpStatusCode.ServiceUnavailable
    call.response.status(status)
    call.respond(ErrorResponse(failure.code, failure.message))
}

/**
 * The header is trimmed, then must be 1 to 200 characters. For example, "  abc  " gives "abc",
 * while a header of only spaces gives null and the caller answers 400.
 */
internal fun actionIdempotencyKey(call: ApplicationCall): String? =
    call.request.headers["Idempotency-Key"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }

/**
 * This is shared by every route here that needs a key, so they all send the same 400 body.
 */
internal suspend fun respondMissingActionIdempotencyKey(call: ApplicationCall) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"))
}

// Rejects control characters (below space and DEL).
private fun isValidDeviceName(value: String): Boolean =
    value.isNotBlank() && value.length <= 120 && value.all { it.code >= 32 && it.code != 127 }

/**
 * The id must be exactly 64 characters, each 0-9 or a-f. A 63-character value or one containing
 * 'A' is rejected.
 */
private fun isValidAuthAttemptId(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
