package app.host.remote

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.crypto.RemoteHandshakeEngine
import app.host.remote.crypto.RemoteHostIdentity
import app.host.remote.ops.RemoteOperationChannel
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.remote.ops.RemoteOps
import app.host.remote.persistence.RemoteDeviceTrustRecord
import app.host.remote.persistence.RemoteHostRegistrationRecord
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.persistence.TrustedDeviceAction
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import app.host.remote.session.RemoteSessionContext
import app.host.remote.session.RemoteSessionManager
import app.host.remote.transport.HostRelayOperationLoop
import app.host.remote.transport.RelayOperationClient
import app.host.remote.transport.RemoteEventForwarder
import app.host.security.DefaultKeychainStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHostIdentityMetadata
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.datetime.Clock

/**
 * Coordinates remote continuation lifecycle, registration, pairing,
 * handshakes and relay dispatch.
 */
class RemoteRuntime(
    private val database: Database,
    private val clock: Clock = Clock.System,
) {
    // ── Scope ──────────────────────────────────────────────────────

    private val scope = CoroutineScope(Dispatchers.IO)

    // ── Repository ─────────────────────────────────────────────────

    val repository: RemoteRegistrationRepository by lazy {
        RemoteRegistrationRepository(database)
    }

    // ── Sub-components ─────────────────────────────────────────────

    /** Registration and pairing manager. */
    val registration: RemoteHostRegistration by lazy {
        RemoteHostRegistration(repository, clock)
    }

    /** Session lifecycle manager. */
    val sessionManager: RemoteSessionManager by lazy {
        RemoteSessionManager(repository, clock)
    }

    /** Host-side operation dispatch surface. */
    val ops: RemoteOps by lazy {
        RemoteOps(
            sessionManager = sessionManager,
            clock = clock,
        )
    }

    /**
     * Dispatcher supplier used by the relay operation loop. When null,
     * [enable] does not start a relay loop.
     */
    var dispatcherProvider: (() -> RemoteOperationDispatcher)? = null

    /**
     * The conversation broadcaster whose event deliveries are forwarded
     * over relay by a [RemoteEventForwarder]. Null means no forwarder is
     * created (the relay loop still runs).
     */
    var broadcasterProvider: (() -> RealtimeBroadcaster)? = null

    /** Live relay loop; created by [enable], stopped by [disable]/[shutdown]. */
    private var operationLoop: HostRelayOperationLoop? = null

    /** Live relay client backing [operationLoop]. */
    private var relayClient: RelayOperationClient? = null

    // ── Crypto ─────────────────────────────────────────────────

    /**
     * Keychain-backed secure credential store
     */
    val secureCredentialStore: SecureCredentialStore by lazy {
        DefaultKeychainStore()
    }

    /**
     * Host identity manager for the remote trust boundary.
     */
    val hostIdentity: RemoteHostIdentity by lazy {
        RemoteHostIdentity(secureCredentialStore, database)
    }

    /**
     * Inbound handshake engine.
     */
    val handshakeEngine: RemoteHandshakeEngine by lazy {
        RemoteHandshakeEngine(secureCredentialStore, clock)
    }

    // ── Host identity ──────────────────────────────────────────────

    /**
     * The stored host ID (generated at first use).
     */
    val hostId: String by lazy {
        // The first read creates and persists a disabled registration if none exists, so reading
        // hostId has a write side effect.
        ensureHostId()
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    init {
        // Best-effort; failures are ignored
        try {
            recoverSessions()
        } catch (_: Throwable) {
        }
    }

    /**
     * Starts a [HostRelayOperationLoop] that serves remote operations over the
     * relay through a [RemoteOperationChannel] backed by the dispatcher from
     * [dispatcherProvider]. Does nothing if a loop is already running or no
     * dispatcher is wired.
     */
    fun startOperationLoop(relayEndpoint: String) {
        // A second call while a loop is running keeps the current loop and its endpoint. A
        // different endpoint only takes effect after stopOperationLoop.
        if (operationLoop?.running == true) return
        // Returning here before the client is built means no relay connection is opened when no
        // dispatcher is wired.
        val dispatcherFn = dispatcherProvider ?: return
        val client = RelayOperationClient(relayEndpoint)
        // The client is recorded before the loop starts, so stopOperationLoop can still close it
        // if loop construction or start throws.
        relayClient = client
        // Forward event deliveries over the same relay transport when a
        // broadcaster is wired.
        val eventForwarder = broadcasterProvider?.let {
            // The forwarder shares the operation client, so events and operations travel over one
            // relay connection. The provider is invoked once per loop start.
            RemoteEventForwarder(it(), sessionManager, client, hostId)
        }
        // authorizedDeviceIds is a lambda and re-reads the registration each time it is evaluated,
        // so devices paired or removed later are seen without restarting the loop.
        val loop = HostRelayOperationLoop(
            client = client,
            channel = RemoteOperationChannel(sessionManager, dispatcherFn()),
            hostId = hostId,
            authorizedDeviceIds = {
                repository.getHostRegistration("DEFAULT")?.allowedDeviceIds.orEmpty()
            },
            eventForwarder = eventForwarder,
        )
        loop.start()
        operationLoop = loop
    }

    /** Stops the operation loop and releases its client (idempotent). */
    suspend fun stopOperationLoop() {
        // The loop stops before its client is closed, so it never works against a closed client.
        // Clearing both fields lets a later start build fresh ones. With nothing running, the call
        // does nothing.
        operationLoop?.stop()
        operationLoop = null
        relayClient?.close()
        relayClient = null
    }

    /**
     * Returns the current remote status snapshot.
     */
    fun status(): RemoteStatus {
        // Reading status never creates a registration. Without one, status reports disabled, no
        // endpoint, no hostId and no trusted devices.
        val persistedHostId = repository.getHostRegistration("DEFAULT")
        val enabled = persistedHostId?.enabled ?: false
        val relayEndpoint = persistedHostId?.relayEndpoint
        val registrationHostId = persistedHostId?.hostId
        val trustedDevices = registrationHostId?.let { registration.listTrustedDevices(it) }.orEmpty()
        val activeSessions = sessionManager.sessionCount()

        return RemoteStatus(
            enabled = enabled,
            relayEndpoint = relayEndpoint,
            hostId = registrationHostId,
            trustedDevices = trustedDevices,
            activeSessions = activeSessions,
        )
    }

    /**
     * Enables remote continuation: persists the enabled registration, ensures
     * the host identity exists and starts the relay operation loop.
     */
    fun enable(relayEndpoint: String): Result<RemoteHostRegistrationRecord> {
        // A blank endpoint throws IllegalArgumentException instead of returning a failed Result.
        require(relayEndpoint.isNotBlank()) { "relay endpoint is required to enable remote" }

        val currentRegistration = repository.getHostRegistration("DEFAULT")
        // Reusing the stored hostId keeps the host identity stable across disable and re-enable.
        // The lazy hostId is consulted only when no registration exists.
        val registerHostId = currentRegistration?.hostId ?: hostId
        // Paired devices and credential state carry over; protocolVersion is always written as 1.
        val existingDevices = currentRegistration?.allowedDeviceIds ?: emptySet()
        val credentialState = currentRegistration?.credentialState ?: "FRESH"

        val persisted = repository.upsertHostRegistration(
            id = "DEFAULT",
            hostId = registerHostId,
            enabled = true,
            relayEndpoint = relayEndpoint,
            allowedDeviceIds = existingDevices,
            protocolVersion = 1,
            credentialState = credentialState,
        )

        // Ensure the host identity exists
        try {
            hostIdentity.ensureOrCreate(registerHostId)
        } catch (e: Exception) {
            // Identity generation failure is non-fatal during enable;
            // it is retried when the first handshake is attempted.
        }

        // Start the relay operation loop if a dispatcher is wired
        startOperationLoop(relayEndpoint)

        // Every path that returns yields success, even when identity creation failed or no loop
        // was started.
        return Result.success(persisted)
    }

    /**
     * Disables remote continuation. Stops the operation loop and ends all
     * active sessions.
     */
    suspend fun disable(): Result<Unit> {
        // 1. Stop the operation loop
        stopOperationLoop()

        // 2. Disable in registration
        val existing = repository.getHostRegistration("DEFAULT")
        // With no registration, nothing is persisted, but sessions are still closed and success is
        // returned.
        if (existing != null) {
            repository.upsertHostRegistration(
                id = "DEFAULT",
                hostId = existing.hostId,
                enabled = false,
                relayEndpoint = existing.relayEndpoint,
                allowedDeviceIds = existing.allowedDeviceIds,
                protocolVersion = existing.protocolVersion,
                credentialState = existing.credentialState,
            )
        }

        // 3. Close all remote sessions
        sessionManager.closeAllSessions()

        return Result.success(Unit)
    }

    /**
     * Pairs a device for local LAN and optionally remote access.
     */
    fun pairDevice(
        deviceId: String,
        displayName: String,
        lanAllowed: Boolean = true,
        remoteAllowed: Boolean = false,
        remoteApprovals: Boolean = false,
        remoteAttachments: Boolean = false,
        biometricRequired: Boolean = true,
        devicePublicKeyB64: String? = null,
        deviceFingerprint: String? = null,
        deviceCredentialVersion: Int = 1,
    ): Result<RemoteDeviceTrustRecord> {
        // Falls back to the lazy hostId, which creates a disabled registration when none exists.
        val registrationHostId = repository.getHostRegistration("DEFAULT")?.hostId ?: hostId
        return registration.pairDevice(
            hostId = registrationHostId,
            deviceId = deviceId,
            displayName = displayName,
            lanAllowed = lanAllowed,
            remoteAllowed = remoteAllowed,
            remoteApprovals = remoteApprovals,
            remoteAttachments = remoteAttachments,
            biometricRequired = biometricRequired,
            devicePublicKeyB64 = devicePublicKeyB64,
            deviceFingerprint = deviceFingerprint,
            deviceCredentialVersion = deviceCredentialVersion,
        ).let { Result.success(it) }
    }

    suspend fun suspendDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.SUSPEND, expectedRevision, idempotencyKey)

    suspend fun resumeDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.RESUME, expectedRevision, idempotencyKey)

    suspend fun revokeDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.REVOKE, expectedRevision, idempotencyKey)

    private suspend fun applyTrustedDeviceAction(
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult {
        val result = registration.applyTrustedDeviceAction(
            hostId = hostId,
            deviceId = deviceId,
            action = action,
            expectedRevision = expectedRevision,
            idempotencyKey = idempotencyKey,
        )
        // Sessions are closed only when a suspend or revoke actually changed the record. A resume,
        // a rejected revision, or a replayed idempotency key with no change leaves live sessions
        // running.
        if (result is TrustedDeviceActionPersistenceResult.Applied &&
            result.response.changed &&
            (action == TrustedDeviceAction.SUSPEND || action == TrustedDeviceAction.REVOKE)
        ) {
            sessionManager.closeSessionsForDevice(deviceId)
        }
        return result
    }

    /**
     * Lists all trusted devices for this host.
     */
    fun listTrustedDevices(): List<RemoteDeviceTrustRecord> {
        // Unlike pairDevice, a missing registration gives an empty list and nothing is created.
        val registrationHostId = repository.getHostRegistration("DEFAULT")?.hostId
            ?: return emptyList()
        return registration.listTrustedDevices(registrationHostId)
    }

    /**
     * Lists all active remote sessions.
     */
    fun listSessions(): List<RemoteSessionContext> = sessionManager.allSessions()

    /**
     * Initiates credential rotation for this host.
     */
    fun rotateCredentials(
        rotationIntervalSeconds: Long = 86400L,
    ): Result<RemoteHostRegistrationRecord> {
        // Rotation never creates a registration; it fails until one exists.
        val current = repository.getHostRegistration("DEFAULT")
            ?: return Result.failure(IllegalStateException("no registration; enable remote first"))

        // The default interval of 86400 seconds is 24 hours. A null from
        // initiateCredentialRotation becomes a failed Result.
        return registration.initiateCredentialRotation(
            hostId = current.hostId,
            rotationIntervalSeconds = rotationIntervalSeconds,
        )?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("rotation failed"))
    }

    /**
     * Checks whether a device is authorized to use remote continuation.
     */
    fun isDeviceAuthorizedForRemote(deviceId: String): Boolean {
        // Without a registration, no device is authorized.
        val registrationHostId = repository.getHostRegistration("DEFAULT")?.hostId ?: return false
        return registration.isDeviceAuthorizedForRemote(registrationHostId, deviceId)
    }

    // ── Crypto delegate methods ────────────────────────────────

    /**
     * Handles an inbound handshake initiation from a device.
     *
     * Checks the host registration and identity, compares the submitted
     * device identity with the trusted record and hands the trust decision
     * to the handshake engine.
     *
     * @param initiation the protocol initiation message
     * @return the handshake result
     */
    suspend fun handleHandshakeInitiation(
        initiation: RemoteHandshakeInitiation,
    ): HandshakeResponseResult {
        // 1. Check a host registration exists
        val hostReg = repository.getHostRegistration("DEFAULT")
        // A missing registration is rejected as non-retryable. A registration that exists but is
        // disabled still reaches the engine and is refused there through the remote-allowed flag.
        if (hostReg == null) {
            return HandshakeResponseResult.Rejected(
                failure = RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    code = RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED,
                    message = "remote continuation is not enabled",
                    retryable = false,
                    failedAt = clock.now(),
                ),
            )
        }

        // 2. Ensure host identity exists
        val registrationHostId = hostReg.hostId
        // The metadata supplies the key version and public identity key sent to the engine. Any
        // exception from the secure store becomes a non-retryable rejection.
        val hostIdentityMeta = try {
            hostIdentity.ensureOrCreate(registrationHostId)
        } catch (e: Exception) {
            return HandshakeResponseResult.Rejected(
                failure = RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    code = RemoteHandshakeFailureCode.HOST_IDENTITY_UNAVAILABLE,
                    message = "host identity unavailable — secure store not accessible",
                    retryable = false,
                    failedAt = clock.now(),
                ),
            )
        }

        // 3. Retrieve host private key for signing
        val hostPrivateKey = hostIdentity.loadPrivateKey(registrationHostId)
        // Identity metadata can exist while the private key cannot be loaded; that case is
        // rejected separately.
        if (hostPrivateKey == null) {
            return HandshakeResponseResult.Rejected(
                failure = RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    code = RemoteHandshakeFailureCode.HOST_IDENTITY_UNAVAILABLE,
                    message = "host identity unavailable — private key not loadable",
                    retryable = false,
                    failedAt = clock.now(),
                ),
            )
        }

        // 4. Look up device trust record
        val deviceRecord = repository.getTrustedDevice(initiation.deviceId)

        // Constant-time comparison of the stored and submitted device keys
        val trustedEncoded = deviceRecord?.devicePublicKeyB64
        // A device with no trust record, or a record without a stored key, never counts as a key
        // match.
        val constantTimeKeyMatch = if (trustedEncoded == null) {
            false
        } else {
            // MessageDigest.isEqual inspects every byte rather than stopping at the first
            // mismatch, so response timing does not reveal how much of a guessed key was correct.
            // The keys are compared as their Base64 text encoded to bytes.
            MessageDigest.isEqual(
                trustedEncoded.encodeToByteArray(),
                initiation.deviceLongTermPublic.encodeToByteArray(),
            )
        }

        // The stored key and the credential version must both match. A device presenting an older
        // credential version is not treated as the paired identity, and neither is a record whose
        // hostId differs from this registration's. When the host is disabled, no device counts as
        // remote-allowed. Without a record, the paired credential version passed on defaults to 1.
        val submittedIdentityMatches = constantTimeKeyMatch &&
            deviceRecord?.deviceCredentialVersion == initiation.deviceCredentialVersion

        // 5. Process handshake via engine. Host-level remote enablement is
        // part of the remote-allowed trust decision.
        return handshakeEngine.processInitiation(
            initiation = initiation,
            hostId = registrationHostId,
            hostCredentialVersion = hostIdentityMeta.keyVersion,
            hostPrivateKey = hostPrivateKey,
            hostLongTermPublicB64 = hostIdentityMeta.publicIdentityKey,
            isDeviceTrusted = deviceRecord?.hostId == registrationHostId && submittedIdentityMatches,
            isDeviceSuspended = deviceRecord?.isSuspended ?: false,
            isDeviceRevoked = deviceRecord?.isRevoked ?: false,
            isRemoteAuthorized = hostReg.enabled && (deviceRecord?.remoteAllowed ?: false),
            expectedDeviceCredentialVersion = deviceRecord?.deviceCredentialVersion ?: 1,
        )
    }

    /**
     * Handles an inbound handshake confirmation from a device.
     *
     * On success, registers an active session and installs its session keys.
     *
     * @param confirmation the device's confirmation message
     * @return the confirmation result
     */
    suspend fun handleHandshakeConfirmation(
        confirmation: RemoteHandshakeConfirmation,
    ): HandshakeConfirmResult {
        val result = handshakeEngine.processConfirmation(confirmation)

        // Only an accepted confirmation creates a session. Rejections return unchanged and leave
        // no session state behind.
        if (result is HandshakeConfirmResult.Accepted) {
            // Create the remote session from the derived keys
            val sessionId = result.accepted.sessionId
            val sessionManager = this.sessionManager
            val hostReg = repository.getHostRegistration("DEFAULT")
            val registrationHostId = hostReg?.hostId ?: ""

            // Sessions from handshakes are always tagged as relay transport. The state becomes
            // ACTIVE before the keys are installed.
            val session = sessionManager.createSessionForHandshake(
                sessionId = sessionId,
                hostId = registrationHostId,
                deviceId = result.deviceId,
                transportMode = RemoteTransportMode.REMOTE_RELAY,
            )

            // Mark session as active since keys are derived
            session.state = RemoteSessionState.ACTIVE

            // Install the derived session keys into the session context
            sessionManager.installSessionKeys(sessionId, result.keySet)
        }

        return result
    }

    /**
     * Returns the number of pending handshakes awaiting confirmation.
     */
    fun pendingHandshakeCount(): Int = handshakeEngine.pendingHandshakeCount()

    /**
     * Makes sure the host identity exists before pairing material is
     * displayed. Returns null on failure.
     */
    fun ensureForPairing(): RemoteHostIdentityMetadata? =
        runCatching { hostIdentity.ensureOrCreate(hostId) }.getOrNull()

    /**
     * Returns true when the device's stored key and credential version match
     * the presented ones.
     */
    fun pairedDeviceIdentityMatches(
        device: RemoteDeviceTrustRecord,
        publicKeyB64: String,
        credentialVersion: Int,
    ): Boolean =
        device.devicePublicKeyB64 == publicKeyB64 &&
            device.deviceCredentialVersion == credentialVersion

    // ── Shutdown ─────────────────────────────────────────────────

    /**
     * Shuts down the remote runtime. Stops the operation loop, closes sessions
     * and cancels background coroutines.
     */
    suspend fun shutdown() {
        // 1. Stop the relay operation loop
        stopOperationLoop()

        // 2. Close all sessions
        sessionManager.closeAllSessions()

        // 3. Cancel all background coroutines
        scope.cancel("RemoteRuntime shutdown")
    }

    // ── Internal helpers ──────────────────────────────────────────

    private fun ensureHostId(): String {
        // An existing registration wins, so the generated ID is written at most once per
        // registration.
        val existing = repository.getHostRegistration("DEFAULT")
        if (existing != null) return existing.hostId

        // The ID is a fixed prefix followed by a random UUID.
        val newHostId = "colter-host-${UUID.randomUUID()}"
        // The registration is stored disabled with no endpoint or devices. A later enable keeps
        // this hostId.
        repository.upsertHostRegistration(
            id = "DEFAULT",
            hostId = newHostId,
            enabled = false,
            relayEndpoint = null,
            allowedDeviceIds = emptySet(),
            protocolVersion = 1,
            credentialState = "FRESH",
        )
        return newHostId
    }

    private fun recoverSessions() {
    }

    // ── Constants ──────────────────────────────────────────────────

    private companion object {
        const val REGISTRATION_ID = "DEFAULT"
    }
}
