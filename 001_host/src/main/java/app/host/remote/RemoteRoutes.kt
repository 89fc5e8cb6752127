/*
 * Serves the desktop's HTTP control of remote continuation and, separately, the two-step remote
 * handshake for phones, translating request bodies into calls on RemoteRuntime and its results
 * into status codes and error bodies. Most handlers receive a small serializable request, call one
 * runtime method, then either respond with the value or map a failure. Trusted-device suspend,
 * resume and revoke share one parameterised route whose typed persistence outcome is turned into
 * 404 or 409 by respondDeviceAction. Handshake refusals are answered with the failure object
 * itself, and its status comes from httpStatus.
 */
package app.host.remote

import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import app.host.remote.session.RemoteSessionContext
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Body of `POST /api/remote/enable`. */
@Serializable
data class RemoteEnableRequest(val relayEndpoint: String)

/** Body of the trusted-device suspend, resume and revoke calls. */
@Serializable
data class TrustedDeviceActionRequest(val expectedRevision: Long, val idempotencyKey: String)

/** Body of `POST /api/remote/devices/{deviceId}/remote-access`: what a paired device may do over the relay. */
@Serializable
data class RemoteAccessRequest(
    val remoteAllowed: Boolean,
    val remoteApprovals: Boolean = false,
    val remoteAttachments: Boolean = false,
)

/** Body of `POST /api/remote/credentials/rotate`. */
@Serializable
data class RotateCredentialsRequest(val rotationIntervalSeconds: Long = 86_400L)

/** A remote session as the desktop lists it; key material stays in the runtime. */
@Serializable
data class RemoteSessionSummary(
    val sessionId: String,
    val deviceId: String,
    val transportMode: RemoteTransportMode,
    val state: RemoteSessionState,
    val encryptionState: String,
    val keyRotationState: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/**
 * Copies only the identifying, state and timestamp fields of a session context, so the listing
 * never carries the context's key material.
 */
private fun RemoteSessionContext.summary() = RemoteSessionSummary(
    sessionId, deviceId, transportMode, state, encryptionState, keyRotationState, createdAt, updatedAt,
)

/**
 * Desktop control of remote continuation under `/api/remote`: status, enable with a relay
 * endpoint, disable, trusted devices (list, remote access, suspend, resume, revoke), sessions and
 * credential rotation.
 */
fun Routing.remoteRoutes(runtime: RemoteRuntime) {
    /**
     * Every route below is relative to this prefix, so "/status" is served at /api/remote/status.
     */
    route("/api/remote") {
        get("/status") { call.respond(runtime.status()) }
        post("/enable") {
            val body = call.receive<RemoteEnableRequest>()
            if (body.relayEndpoint.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "relayEndpoint is required"))
            } else {
                // A failed enable is thrown out of the handler by getOrThrow rather than mapped to
                // a status here.
                call.respond(runtime.enable(body.relayEndpoint.trim()).getOrThrow())
            }
        }
        post("/disable") {
            // Disable has no result body: success answers 204, and failure is thrown like
            // enable's.
            runtime.disable().getOrThrow()
            call.respond(HttpStatusCode.NoContent)
        }
        get("/devices") { call.respond(runtime.listTrustedDevices()) }
        post("/devices/{deviceId}/remote-access") {
            val body = call.receive<RemoteAccessRequest>()
            // The path always supplies deviceId for this route, so the parameter lookup does not
            // come back null.
            val d = runtime.repository.getTrustedDevice(call.parameters["deviceId"]!!)
                ?: return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "no such trusted device"))
            // A re-pair lifts a suspension or revocation, so a device that is not usable is refused.
            if (!d.isUsable) return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", "the device is suspended or revoked"))
            // Re-pairs the device with its own key, fingerprint and credential version.
            val device = runtime.pairDevice(
                d.deviceId, d.displayName, d.lanAllowed, body.remoteAllowed, body.remoteApprovals, body.remoteAttachments,
                d.biometricRequired, d.devicePublicKeyB64, d.deviceFingerprint, d.deviceCredentialVersion,
            )
            // The updated device is the response; a pairing failure is thrown rather than mapped.
            call.respond(device.getOrThrow())
        }
        // Ktor ranks a constant path segment above a parameter, so "remote-access" reaches the
        // route above and only other actions land here.
        post("/devices/{deviceId}/{action}") {
            val deviceId = call.parameters["deviceId"]!!
            // The body is parsed before the action is checked, so both expectedRevision and
            // idempotencyKey must be present even for an action name that turns out to be unknown.
            val body = call.receive<TrustedDeviceActionRequest>()
            // Each known action passes the caller's expected revision and idempotency key straight
            // through; the runtime decides conflicts, and an unknown name returns 404 early.
            val result = when (call.parameters["action"]) {
                "suspend" -> runtime.suspendDevice(deviceId, body.expectedRevision, body.idempotencyKey)
                "resume" -> runtime.resumeDevice(deviceId, body.expectedRevision, body.idempotencyKey)
                "revoke" -> runtime.revokeDevice(deviceId, body.expectedRevision, body.idempotencyKey)
                else -> return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "unknown device action"))
            }
            call.respondDeviceAction(result)
        }
        get("/sessions") { call.respond(runtime.listSessions().map { it.summary() }) }
        // The interval defaults to 86,400 seconds, one day, when the body omits it.
        post("/credentials/rotate") {
            val body = call.receive<RotateCredentialsRequest>()
            // Unlike enable and disable, a rotation failure is answered here as 409 with the
            // failure's message, or "rotation failed" when it has none.
            runtime.rotateCredentials(body.rotationIntervalSeconds).fold(
                onSuccess = { call.respond(it) },
                onFailure = { call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", it.message ?: "rotation failed")) },
            )
        }
    }
}

/**
 * Maps each persistence outcome to a response: Applied returns its response body, NotFound gives
 * 404, and the three conflicts all give 409 but with distinct codes so a client can tell a stale
 * revision, a reused idempotency key and a revoked device apart.
 */
private suspend fun RoutingCall.respondDeviceAction(result: TrustedDeviceActionPersistenceResult) = when (result) {
    is TrustedDeviceActionPersistenceResult.Applied -> respond(result.response)
    TrustedDeviceActionPersistenceResult.NotFound ->
        respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "no such trusted device"))
    is TrustedDeviceActionPersistenceResult.RevisionConflict ->
        respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", "device changed; current revision ${result.currentRevision}"))
    TrustedDeviceActionPersistenceResult.IdempotencyConflict ->
        respond(HttpStatusCode.Conflict, ErrorResponse("IDEMPOTENCY_CONFLICT", "idempotency key was used for another request"))
    TrustedDeviceActionPersistenceResult.DeviceRevoked ->
        respond(HttpStatusCode.Conflict, ErrorResponse("DEVICE_REVOKED", "a revoked device cannot be resumed"))
}

/**
 * The remote handshake, served on the pairing listener: `POST /api/remote/handshake/initiation`
 * answers the signed host response and `POST /api/remote/handshake/confirmation` the accepted
 * session. Refusals answer the [RemoteHandshakeFailure].
 */
fun Routing.remoteHandshakeRoutes(runtime: RemoteRuntime) {
    route("/api/remote/handshake") {
        post("/initiation") {
            // The initiation body is answered either with the host's response or with the
            // rejection's failure object, at the status httpStatus picks for its code.
            when (val result = runtime.handleHandshakeInitiation(call.receive<RemoteHandshakeInitiation>())) {
                is HandshakeResponseResult.Responded -> call.respond(result.response)
                is HandshakeResponseResult.Rejected -> call.respond(result.failure.httpStatus(), result.failure)
            }
        }
        post("/confirmation") {
            // Confirmation follows the same pattern: an accepted session or the failure with its
            // mapped status.
            when (val result = runtime.handleHandshakeConfirmation(call.receive<RemoteHandshakeConfirmation>())) {
                is HandshakeConfirmResult.Accepted -> call.respond(result.accepted)
                is HandshakeConfirmResult.Rejected -> call.respond(result.failure.httpStatus(), result.failure)
            }
        }
    }
}

/**
 * Rate limiting gives 429, a missing host identity 503, key-derivation and internal errors 500,
 * and malformed or stale handshakes (protocol, expiry, replay, ephemeral key, transcript) 400. Any
 * other code, for example REMOTE_NOT_AUTHORIZED, falls to 403.
 */
private fun RemoteHandshakeFailure.httpStatus(): HttpStatusCode = when (code) {
    RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED -> HttpStatusCode.TooManyRequests
    RemoteHandshakeFailureCode.HOST_IDENTITY_UNAVAILABLE -> HttpStatusCode.ServiceUnavailable
    RemoteHandshakeFailureCode.KEY_DERIVATION_FAILED, RemoteHandshakeFailureCode.INTERNAL_ERROR -> HttpStatusCode.InternalServerError
    RemoteHandshakeFailureCode.UNSUPPORTED_PROTOCOL, RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED,
    RemoteHandshakeFailureCode.HANDSHAKE_REPLAY, RemoteHandshakeFailureCode.INVALID_EPHEMERAL_KEY,
    RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH -> HttpStatusCode.BadRequest
    else -> HttpStatusCode.Forbidden
}
