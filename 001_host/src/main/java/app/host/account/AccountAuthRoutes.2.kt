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
    route("/api/account/auth") {
        post("start") {
            when (val result = coordinator.start()) {
                is AccountAuthControlPlaneResult.Success -> call.respond(result.response)
                is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
            }
        }
        get("status") {
            // A missing attemptId becomes the empty string, which fails the length check and
            // returns 400 without calling the coordinator.
            val attemptId = call.request.queryParameters["attemptId"].orEmpty()
            if (!isValidAuthAttemptId(attemptId)) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "attemptId must be a 64-char lowercase hex string"))
                return@get
            }
            when (val result = coordinator.status(attemptId)) {
                is AccountAuthControlPlaneResult.Success -> call.respond(result.response)
                is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
            }
        }
        post("cancel") {
            call.respond(coordinator.cancel().toResponse(call))
        }
        post("logout") {
            call.respond(coordinator.logout().toResponse(call))
        }
        post("logout-all") {
            call.respond(coordinator.logoutAll().toResponse(call))
        }
    }

    route("/api/account") {
        get("profile") {
            call.respond(coordinator.profile().toResponse(call))
        }
        get("workspace") {
            call.respond(coordinator.workspace().toResponse(call))
        }
        @Suppress("DuplicatedCode")
        get("tenants") {
            call.respond(coordinator.tenants().toResponse(call))
        }
        @Suppress("DuplicatedCode")
        get("tenants/{id}/memberships") {
            val tenantId = call.parameters["id"].orEmpty()
            call.respond(coordinator.tenantMemberships(tenantId).toResponse(call))
        }
        @Suppress("DuplicatedCode")
        get("tenants/{id}") {
            val tenantId = call.parameters["id"].orEmpty()
            call.respond(coordinator.tenant(tenantId).toResponse(call))
        }
        post("tenants/{id}/invitations") {
            val tenantId = call.parameters["id"].orEmpty()
            call.respond(coordinator.createTenantInvitation(tenantId).toResponse(call))
        }
        post("invitations/accept") {
            val key = call.actionIdempotencyKey() ?: run {
                call.respondMissingActionIdempotencyKey()
                return@post
            }
            call.respond(coordinator.acceptInvitation(key).toResponse(call))
        }
        get("devices") {
            call.respond(coordinator.devices().toResponse(call))
        }
        post("devices/{id}/revoke") {
            val key = call.actionIdempotencyKey() ?: run {
                call.respondMissingActionIdempotencyKey()
                return@post
            }
            val deviceId = call.parameters["id"].orEmpty()
            call.respond(coordinator.revokeDevice(deviceId, key).toResponse(call))
        }
        post("devices/{id}/rename") {
            // The idempotency key is checked before the body is read. A request missing both gets
            // the header error.
            val key = call.actionIdempotencyKey() ?: run {
                call.respondMissingActionIdempotencyKey()
                return@post
            }
            val deviceId = call.parameters["id"].orEmpty()
            // A malformed or unreadable body becomes null here, so it gets the same validation 400
            // as a bad name.
            val body = call.runCatching { receive<RenameDeviceRequestDto>() }.getOrNull()
            if (body == null || !isValidDeviceName(body.name)) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "device name must contain 1 to 120 visible characters"))
                return@post
            }
            call.respond(coordinator.renameDevice(deviceId, body.name, key).toResponse(call))
        }
        get("billing/state") {
            call.respond(coordinator.billingState().toResponse(call))
        }
        post("billing/checkout") {
            val key = call.actionIdempotencyKey() ?: run {
                call.respondMissingActionIdempotencyKey()
                return@post
            }
            call.respond(coordinator.startCheckout(key).toResponse(call))
        }
        get("billing/portal") {
            call.respond(coordinator.portalLink().toResponse(call))
        }
        post("billing/cancel") {
            val key = call.actionIdempotencyKey() ?: run {
                call.respondMissingActionIdempotencyKey()
                return@post
            }
            call.respond(coordinator.cancelAtTerm(key).toResponse(call))
        }
    }
}

// Out-of-range upstream statuses are reported as 503.
private suspend fun ApplicationCall.respondControlPlaneFailure(failure: AccountAuthControlPlaneResult.Failure) {
    // Statuses outside 100..599 are not valid HTTP codes, so they are reported as 503 instead. For
    // example, 404 passes through unchanged, while 0 or 700 becomes 503.
    val status = if (failure.status in 100..599) HttpStatusCode.fromValue(failure.status) else HttpStatusCode.ServiceUnavailable
    // The status is set before respond, so the error body is sent with it.
    response.status(status)
    respond(ErrorResponse(failure.code, failure.message))
}

/**
 * The header is trimmed before checking. A header that is blank or longer than 200 characters
 * counts as missing and gets the same 400 response. For example, " k1 " becomes "k1", and a
 * 201-character key yields null.
 */
private fun ApplicationCall.actionIdempotencyKey(): String? =
    request.headers["Idempotency-Key"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }

private suspend fun ApplicationCall.respondMissingActionIdempotencyKey() {
    response.status(HttpStatusCode.BadRequest)
    respond(ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"))
}

// Rejects control characters (below space and DEL).
private fun isValidDeviceName(value: String): Boolean =
    value.isNotBlank() && value.length <= 120 && value.all { it.code >= 32 && it.code != 127 }

/**
 * The value must be exactly 64 characters, all 0-9 or a-f. Uppercase hex is rejected, so "ABC…"
 * fails even at length 64.
 */
private fun isValidAuthAttemptId(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
