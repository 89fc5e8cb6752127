/*
 * Handles one encrypted operation request end to end. It checks the frame against its session,
 * opens it through the session manager, decodes the JSON request and dispatches it, then encrypts
 * the JSON response with the session's engine. Any failed check, decryption or decoding yields
 * null, so the caller gets no reason.
 */
package app.host.remote.ops

import app.host.remote.session.RemoteSessionManager
import app.host.security.SecurityPrincipal
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import kotlinx.serialization.json.Json

/**
 * Opens an encrypted operation request of an active session, dispatches it and seals the
 * response for the same device.
 */
class RemoteOperationChannel(
    private val sessionManager: RemoteSessionManager,
    private val dispatcher: RemoteOperationDispatcher,
) {
    /**
     * Unknown keys are ignored so requests with extra fields still decode, and encodeDefaults also
     * writes response fields that hold their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Returns the sealed response, or null when the frame is no operation request of an active
     * session of [deviceId] or does not decrypt.
     */
    suspend fun handle(deviceId: String, frame: RemoteEncryptedFrame): RemoteEncryptedFrame? {
        if (frame.frameType != RemoteFrameType.OPERATION_REQUEST) return null
        val session = sessionManager.getSession(frame.sessionId) ?: return null
        // This check comes before decryption, so a frame naming another device's session is never
        // passed to receiveFrame.
        if (session.deviceId != deviceId) return null
        if (session.state != RemoteSessionState.ACTIVE && session.state != RemoteSessionState.DEGRADED) return null
        // A failed receive becomes null, like every other rejection here.
        val plaintext = sessionManager.receiveFrame(frame.sessionId, frame).getOrNull() ?: return null
        val request = runCatching {
            json.decodeFromString(RemoteOperationRequestDto.serializer(), plaintext.decodeToString())
        }.getOrNull() ?: return null
        // The session's device is the caller; it acts with authority (approvals, skill review) only
        // while its remote approvals are on.
        val principal = sessionManager.trustedDevice(session.deviceId)?.takeIf { it.remoteApprovals }?.let {
            // The principal's expiry is the request's own expiresAt. With no trusted-device
            // record, or with remote approvals off, the dispatcher receives a null principal.
            SecurityPrincipal(AuthenticatedHuman(it.deviceId, emptyList(), emptyList(), request.expiresAt))
        }
        val response = dispatcher.dispatch(request, principal)
        // Uses the engine's default destination, the session's device, and carries the response's
        // correlation id and idempotency key in the frame header.
        return session.cryptoEngine.encrypt(
            json.encodeToString(RemoteOperationResponseDto.serializer(), response).encodeToByteArray(),
            RemoteFrameType.OPERATION_RESPONSE,
            response.correlationId,
            response.idempotencyKey,
        )
    }
}
