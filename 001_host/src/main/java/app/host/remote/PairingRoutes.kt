/*
 * Serves the pairing payload and device-registration endpoints, and installs an interceptor that
 * authenticates every other request against stored trusted devices. Registration checks field
 * bounds, the Ed25519 identity proof over the request transcript, and that the request names this
 * host, before it consumes the pairing token. The gate reads the signed headers and receives the
 * body to hash it, then verifies the device signature over a request-proof transcript, and only
 * after that passes the nonce to the replay guard. installTrustedDeviceGate installs DoubleReceive
 * first, so routes can still receive a body that the gate has already read.
 */
package app.host.remote

import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.verifyEd25519
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.LanRequestProof
import app.shared.contracts.http.LanRequestProofTranscript
import app.shared.contracts.http.PairingIdentityProofTranscript
import app.shared.contracts.http.PairingDeviceRegistrationRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.security.GeneralSecurityException
import java.security.MessageDigest

/**
 * Pairing endpoints and the trusted-device request gate.
 *
 * `/api/pairing/devices` and the two handshake routes are exempt from the
 * gate so that a never-paired phone can pair and open a session; every other
 * request must carry a valid signed device proof.
 */
private val SelfAuthenticatingHandshakePaths = setOf(
    "/api/remote/handshake/initiation",
    "/api/remote/handshake/confirmation",
)
/**
 * For these methods the gate hashes an empty byte array instead of receiving the body, so the
 * declared hash must be the SHA-256 of zero bytes.
 */
private val BodylessMethods = setOf("GET", "HEAD", "OPTIONS")
/**
 * Byte cap checked twice: against Content-Length before the headers are parsed, and against the
 * received body size, which also covers requests that send no Content-Length.
 */
private const val MaxSignedBodyBytes = 27_262_976

/**
 * Route that returns the QR pairing payload, built from the current pairing
 * port, LAN address, host identity and pairing token.
 */
fun Routing.pairingPayloadRoute(
    runtime: RemoteRuntime,
    tokens: PairingTokenIssuer,
    displayName: () -> String,
    port: () -> Int?,
    lanAddress: () -> String?,
): Route = route("/api/pairing") {
    get("/payload") {
        // All three lookups run on every call before the when picks a response, so
        // ensureForPairing is called even when the port or LAN address is missing.
        val pairingPort = port()
        val lan = lanAddress()
        val identity = runtime.ensureForPairing()
        // Cases are tested in order, so a missing port is reported before a missing LAN address,
        // and that before a missing identity; each answers 503 with its own message.
        when {
            pairingPort == null ->
                call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ErrorResponse(
                        "PAIRING_UNAVAILABLE",
                        "Phone pairing is unavailable on this desktop.",
                    ),
                )
            lan == null ->
                call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ErrorResponse(
                        "PAIRING_UNAVAILABLE",
                        "No local network address is available. Connect this desktop to your network and try again.",
                    ),
                )
            identity == null ->
                call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ErrorResponse(
                        "PAIRING_UNAVAILABLE",
                        "The desktop identity is unavailable. Check that the secure credential store is accessible.",
                    ),
                )
            else ->
                call.respond(
                    PairingPayloadDto(
                        hostId = identity.hostId,
                        displayName = displayName(),
                        publicKeyB64 = identity.publicIdentityKey,
                        fingerprint = identity.fingerprint,
                        credentialVersion = identity.keyVersion,
                        host = lan,
                        port = pairingPort,
                        pairingToken = tokens.current(),
                    ),
                )
        }
    }
}

/**
 * Route an unpaired phone calls to claim a one-time pairing token and
 * register itself with this desktop.
 */
fun Routing.pairingDeviceRoute(
    runtime: RemoteRuntime,
    tokens: PairingTokenIssuer,
): Route = route("/api/pairing") {
    // The handler is built once, when the route is installed, and keeps runtime and tokens for
    // every request.
    post("/devices", pairingDeviceHandler(runtime, tokens))
}

/**
 * Only protocol version 2 is accepted, and every string field must pass isBounded with its own
 * cap; for example, the public key may run to 4,096 characters while the identity proof is capped
 * at 1,024.
 */
private fun PairingDeviceRegistrationRequest.isValid(): Boolean =
    protocolVersion == 2 &&
        hostId.isBounded(128) &&
        hostFingerprint.isBounded(128) &&
        deviceId.isBounded(128) &&
        displayName.isBounded(128) &&
        devicePublicKeyB64.isBounded(4_096) &&
        deviceFingerprint.isBounded(128) &&
        deviceCredentialVersion >= 1 &&
        pairingToken.isBounded(256) &&
        identityProof.isBounded(1_024)

/**
 * Rejects blank strings, leading or trailing whitespace, strings over maxLength, and any control
 * character below space or DEL; for example, " abc" fails because trim() differs from the
 * original.
 */
private fun String.isBounded(maxLength: Int): Boolean =
    isNotBlank() && trim() == this && length <= maxLength && none { it < ' ' || it == '\u007f' }

/**
 * Every pairing rejection returns this same body, so the caller cannot tell which check failed.
 */
private fun pairingRejected(): ErrorResponse = ErrorResponse(
    "FORBIDDEN",
    "The pairing code has expired or the device proof is invalid. Rescan the QR code shown by your desktop.",
)

/**
 * Registers the phone when its request is valid, names this host, carries an identity proof
 * signed by the device key, and presents the current pairing token. A retry with the consumed
 * token is answered again only for the same device identity; everything else is 403.
 */
private fun pairingDeviceHandler(runtime: RemoteRuntime, tokens: PairingTokenIssuer): RoutingHandler = {
    val request = runCatching { call.receive<PairingDeviceRegistrationRequest>() }.getOrNull()
    val identity = runtime.ensureForPairing()
    val proofValid = request != null && request.isValid() && runCatching {
        // The signature covers the transcript encoding of the whole request. isValid runs first
        // through short-circuiting, and any decode or verify exception is caught by runCatching
        // and counts as an invalid proof.
        verifyEd25519(
            publicKey = decodeEd25519Public(request.devicePublicKeyB64),
            signatureB64 = request.identityProof,
            message = PairingIdentityProofTranscript.encode(request),
        )
    }.getOrDefault(false)
    if (request == null || !proofValid || identity == null ||
        request.hostId != identity.hostId || request.hostFingerprint != identity.fingerprint
    ) {
        // Unreadable bodies, invalid proofs, a missing host identity, and a host id or fingerprint
        // that differs from this desktop's are all refused here, before consume is called.
        call.respond(HttpStatusCode.Forbidden, pairingRejected())
    } else {
        // Pipe-joined device id, public key and credential version, for example "phone-1|AAA=|2",
        // passed to consume together with the token.
        val binding = "${request.deviceId}|${request.devicePublicKeyB64}|${request.deviceCredentialVersion}"
        when (tokens.consume(request.pairingToken, binding)) {
            // getOrThrow rethrows a pairDevice failure out of the handler rather than turning it
            // into a 403.
            PairingTokenUse.Accepted -> call.respond(
                runtime.pairDevice(
                    deviceId = request.deviceId,
                    displayName = request.displayName,
                    devicePublicKeyB64 = request.devicePublicKeyB64,
                    deviceFingerprint = request.deviceFingerprint,
                    deviceCredentialVersion = request.deviceCredentialVersion,
                ).getOrThrow(),
            )
            // A repeated answer also requires that the stored device exists and matches the
            // presented key and credential version; otherwise it gets the same 403 as any other
            // failure.
            PairingTokenUse.Idempotent -> {
                val device = runtime.repository.getTrustedDevice(request.deviceId)
                if (device != null &&
                    runtime.pairedDeviceIdentityMatches(device, request.devicePublicKeyB64, request.deviceCredentialVersion)
                ) {
                    call.respond(device)
                } else {
                    call.respond(HttpStatusCode.Forbidden, pairingRejected())
                }
            }
            PairingTokenUse.Rejected -> call.respond(HttpStatusCode.Forbidden, pairingRejected())
        }
    }
}

/**
 * Decides whether a request may pass the trusted-device gate.
 *
 * The pairing registration route and the handshake routes are exempt. All
 * other requests must name a usable, LAN-allowed trusted device of this host,
 * carry a body whose SHA-256 matches the declared hash, and be signed with the
 * device's Ed25519 key over the request proof; the nonce must also pass the
 * replay guard.
 */
suspend fun trustedDeviceGateAllows(
    runtime: RemoteRuntime,
    call: ApplicationCall,
    path: String,
    replayGuard: LanRequestReplayGuard,
): Boolean {
    // The passed path is compared exactly against the registration route and the two handshake
    // routes, and these skip every check below.
    if (path == "/api/pairing/devices" || path in SelfAuthenticatingHandshakePaths) return true
    val declaredLength = call.request.header(HttpHeaders.ContentLength)?.toLongOrNull()
    // A missing or non-numeric Content-Length passes this check; the body size is checked again
    // after receive.
    if (declaredLength != null && (declaredLength < 0 || declaredLength > MaxSignedBodyBytes)) return false
    // If any required header is missing or unparsable, the check returns false before the device
    // lookup or body read.
    val authVersion = call.request.header("X-Colter-Lan-Auth-Version")?.toIntOrNull() ?: return false
    val deviceId = call.request.header("X-Colter-Device-Id") ?: return false
    val credentialVersion = call.request.header("X-Colter-Device-Credential-Version")
        ?.toIntOrNull() ?: return false
    val timestamp = call.request.header("X-Colter-Request-Timestamp")?.toLongOrNull() ?: return false
    val nonce = call.request.header("X-Colter-Request-Nonce") ?: return false
    val claimedHash = call.request.header("X-Colter-Content-Sha256") ?: return false
    val signature = call.request.header("X-Colter-Request-Signature") ?: return false
    // Only auth version 1 is accepted, and the device id uses the same bounds as registration.
    if (authVersion != 1 || !deviceId.isBounded(128) || credentialVersion < 1) return false
    // The nonce must be 32 to 128 lowercase hex characters and the hash exactly 64, the length of
    // hex SHA-256; uppercase hex fails both patterns.
    if (!nonce.matches(Regex("[a-f0-9]{32,128}")) || !claimedHash.matches(Regex("[a-f0-9]{64}")) || !signature.isBounded(1_024)) return false
    val device = runtime.repository.getTrustedDevice(deviceId) ?: return false
    // The device must be usable, allowed on the LAN, belong to this host, and carry the header's
    // credential version, so a proof made under another version is refused.
    if (!device.isUsable || !device.lanAllowed || device.hostId != runtime.hostId) return false
    if (device.deviceCredentialVersion != credentialVersion || device.devicePublicKeyB64.isNullOrBlank()) return false
    val method = call.request.httpMethod.value.uppercase()
    // Reading the body here still leaves it for the route because DoubleReceive is installed; if
    // receive fails, the request is rejected.
    val body = if (method in BodylessMethods) ByteArray(0) else runCatching { call.receive<ByteArray>() }.getOrElse { return false }
    if (body.size > MaxSignedBodyBytes) return false
    // Compares the hex strings with MessageDigest.isEqual; sha256Hex yields lowercase hex,
    // matching the pattern the claimed hash already passed.
    if (!MessageDigest.isEqual(claimedHash.encodeToByteArray(), sha256Hex(body).encodeToByteArray())) return false
    // The proof covers method, full URI including query, body hash, timestamp and nonce, so
    // changing any of them breaks the signature.
    val proof = LanRequestProof(authVersion, deviceId, credentialVersion, method, call.request.uri, claimedHash, timestamp, nonce)
    // The && means the replay guard only sees nonces whose signature verified. A bad stored key or
    // malformed signature surfaces as IllegalArgumentException or GeneralSecurityException and
    // becomes false instead of an error response.
    return try {
        verifyEd25519(
            publicKey = decodeEd25519Public(requireNotNull(device.devicePublicKeyB64)),
            signatureB64 = signature,
            message = LanRequestProofTranscript.encode(proof),
        ) && replayGuard.accept(deviceId, nonce, timestamp)
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: GeneralSecurityException) {
        false
    }
}

/**
 * Installs [DoubleReceive] and a plugin-phase interceptor that answers
 * 401 Unauthorized to every request the trusted-device gate rejects.
 */
fun Application.installTrustedDeviceGate(
    runtime: RemoteRuntime,
    replayGuard: LanRequestReplayGuard = LanRequestReplayGuard(),
) {
    install(DoubleReceive)
    // Runs in the Plugins phase, before routing, so a rejected request never reaches a route
    // handler.
    intercept(ApplicationCallPipeline.Plugins) {
        if (!trustedDeviceGateAllows(runtime, call, call.request.path(), replayGuard)) {
            call.respond(
                HttpStatusCode.Unauthorized,
                ErrorResponse("UNAUTHORIZED", "This request could not be authenticated for the paired device."),
            )
            // finish stops the pipeline, so no later phase runs after the 401 is sent.
            finish()
        }
    }
}

/**
 * Formats each byte as two lowercase hex digits, giving 64 characters for a SHA-256 digest; an
 * empty array yields the digest of zero bytes.
 */
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
