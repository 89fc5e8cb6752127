package app.host.remote.session

import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.crypto.RemoteSessionKeySet
import app.host.remote.persistence.RemoteDeviceTrustRecord
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.transport.RemoteHostTransport
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportHandle
import app.shared.domain.RemoteTransportMode
import app.shared.domain.statemachine.RemoteSessionEvent
import app.shared.domain.statemachine.RemoteSessionLifecycle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock

/**
 * Manages remote session lifecycle: creation, key installation and rotation,
 * state transitions, frame exchange, transport switching, and close.
 */
class RemoteSessionManager(
    private val repo: RemoteRegistrationRepository,
    private val clock: Clock = Clock.System,
) {
    /** In-memory session store. */
    private val sessions = ConcurrentHashMap<String, RemoteSessionContext>()

    /** The trust record of [deviceId], whose flags say what its sessions may do. */
    fun trustedDevice(deviceId: String): RemoteDeviceTrustRecord? = repo.getTrustedDevice(deviceId)

    /** Create a new remote session with fresh key material. */
    fun createSession(
        hostId: String,
        deviceId: String,
        transportMode: RemoteTransportMode,
    ): RemoteSessionContext {
        val sessionId = "rs-${UUID.randomUUID()}"
        return createSessionWithId(sessionId, hostId, deviceId, transportMode, deriveKey = true)
    }

    /** Create a session for handshake where keys are installed later via [installSessionKeys]. */
    fun createSessionForHandshake(
        sessionId: String,
        hostId: String,
        deviceId: String,
        transportMode: RemoteTransportMode,
    ): RemoteSessionContext {
        return createSessionWithId(sessionId, hostId, deviceId, transportMode, deriveKey = false)
    }

    private fun createSessionWithId(
        sessionId: String,
        hostId: String,
        deviceId: String,
        transportMode: RemoteTransportMode,
        deriveKey: Boolean,
    ): RemoteSessionContext {
        val now = clock.now()
        val cryptoEngine = RemoteCryptoEngine(sessionId, hostId, deviceId)
        // Handshake sessions skip derivation, so their engine holds no key until
        // installSessionKeys runs.
        if (deriveKey) cryptoEngine.deriveSessionKey()

        val ctx = RemoteSessionContext(
            sessionId = sessionId,
            hostId = hostId,
            deviceId = deviceId,
            transportMode = transportMode,
            state = RemoteSessionState.CONFIGURING,
            encryptionState = "NEGOTIATING",
            keyRotationState = "CURRENT",
            lastSequence = 0,
            resumeCursor = null,
            readinessFlags = "UNKNOWN",
            reconnectCount = 0,
            replayCount = 0,
            currentTransportId = null,
            idempotencyKey = "ik-${UUID.randomUUID()}",
            createdAt = now,
            updatedAt = now,
            seenFrameIds = mutableSetOf(),
            pendingFrames = mutableListOf(),
            cryptoEngine = cryptoEngine,
        )
        // A caller-supplied id that already exists replaces the stored context without any check.
        sessions[sessionId] = ctx
        return ctx
    }

    /** Apply a session lifecycle event. Returns the new state or an error. */
    fun transition(sessionId: String, event: RemoteSessionEvent): Result<RemoteSessionState> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        val currentState = ctx.state
        if (!RemoteSessionLifecycle.canTransition(currentState, event)) {
            return Result.failure(
                IllegalStateException("illegal transition: $currentState + $event")
            )
        }
        // The state changes only when the lifecycle allows the event and a target state is found.
        // Either failure leaves state and updatedAt unchanged.
        val targetState = mapTransition(currentState, event)
            ?: return Result.failure(IllegalStateException("no target state for: $currentState + $event"))
        ctx.state = targetState
        ctx.updatedAt = clock.now()
        return Result.success(targetState)
    }

    /** Send a frame through the session. Encrypts, enqueues, and writes to transport. */
    suspend fun sendFrame(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        payload: ByteArray,
        frameType: RemoteFrameType,
        correlationId: String? = null,
        idempotencyKey: String? = null,
    ): Result<Long> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        // New sessions start in CONFIGURING, so they must be transitioned to ACTIVE or DEGRADED
        // before any frame can be sent.
        if (ctx.state != RemoteSessionState.ACTIVE && ctx.state != RemoteSessionState.DEGRADED) {
            return Result.failure(IllegalStateException("session not active: ${ctx.state}"))
        }
        // A per-call idempotency key wins. Otherwise the session-wide key generated at creation is
        // used for every frame.
        val encrypted = ctx.cryptoEngine.encrypt(payload, frameType, correlationId, idempotencyKey ?: ctx.idempotencyKey)
        // The frame is queued before the send, so it stays in pendingFrames even if the send
        // fails. In this class only switchTransport clears the queue.
        ctx.pendingFrames.add(encrypted)
        return transport.send(handle, encrypted)
    }

    /** Decrypt an inbound frame with the session's crypto engine. */
    fun receiveFrame(sessionId: String, frame: RemoteEncryptedFrame): Result<ByteArray> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        return ctx.cryptoEngine.decrypt(frame)
    }

    /** Switch transport mode, dropping pending frames. Keys are kept. */
    suspend fun switchTransport(sessionId: String, newMode: RemoteTransportMode): Result<Unit> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        // Switching to the current mode is a no-op: pending frames and updatedAt are left
        // untouched.
        if (ctx.transportMode == newMode) return Result.success(Unit)
        // Frames queued for the old transport are discarded rather than carried over. The crypto
        // engine and its keys stay as they are.
        ctx.pendingFrames.clear()
        ctx.transportMode = newMode
        ctx.updatedAt = clock.now()
        return Result.success(Unit)
    }

    /** Close session: applies CLOSE, closes the crypto engine and removes the session. */
    suspend fun closeSession(sessionId: String): Result<Unit> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        // The result of the CLOSE transition is ignored, so the crypto engine is closed and the
        // session removed even when CLOSE is illegal from the current state.
        transition(sessionId, RemoteSessionEvent.CLOSE)
        ctx.cryptoEngine.closeSession()
        sessions.remove(sessionId)
        return Result.success(Unit)
    }

    /** Install keys from a handshake-completed session. */
    fun installSessionKeys(sessionId: String, keySet: RemoteSessionKeySet): Result<Unit> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        ctx.cryptoEngine.installKeySet(keySet)
        ctx.encryptionState = "AUTHENTICATED"
        // Installing a key set always resets the rotation state to CURRENT, whatever it was
        // before.
        ctx.keyRotationState = "CURRENT"
        ctx.updatedAt = clock.now()
        return Result.success(Unit)
    }

    /** Rotate session keys. */
    fun rotateKeys(sessionId: String): Result<RemoteSessionKeySet> {
        val ctx = sessions[sessionId]
            ?: return Result.failure(IllegalStateException("session not found"))
        // Rotation updates only the engine. encryptionState, keyRotationState and updatedAt are
        // not changed here.
        return Result.success(ctx.cryptoEngine.rotateKey())
    }

    /** Get session context (for state inspection). */
    fun getSession(sessionId: String): RemoteSessionContext? = sessions[sessionId]

    /** Get all sessions for a device. */
    fun sessionsForDevice(deviceId: String): List<RemoteSessionContext> =
        sessions.values.filter { it.deviceId == deviceId }

    /** Get all sessions for a host. */
    fun sessionsForHost(hostId: String): List<RemoteSessionContext> =
        sessions.values.filter { it.hostId == hostId }

    /** Get all sessions. */
    fun allSessions(): List<RemoteSessionContext> = sessions.values.toList()

    /** Get session count. */
    fun sessionCount(): Int = sessions.size

    /** Close all sessions. */
    suspend fun closeAllSessions() {
        // Keys are copied first so the loop closes a fixed set while closeSession removes entries.
        // Sessions created during the loop may be left open.
        sessions.keys.toList().forEach { closeSession(it) }
    }

    /** Close sessions for a specific device. */
    suspend fun closeSessionsForDevice(deviceId: String) {
        // Ids are collected into a list before any close, so removals do not disturb the filter.
        sessions.values
            .filter { it.deviceId == deviceId }
            .map { it.sessionId }
            .forEach { closeSession(it) }
    }
}
