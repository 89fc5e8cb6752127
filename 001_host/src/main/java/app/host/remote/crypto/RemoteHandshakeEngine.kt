/*
 * Runs the host side of a three-stage key exchange with a remote device. An initiation is checked
 * and answered with a signed response and derived session keys, and a later device confirmation
 * completes it. processInitiation validates the request against device state that the caller
 * supplies, does X25519 agreement with a fresh host ephemeral key, derives keys bound to the stage
 * 1 transcript and records a PendingHandshake under the handshake ID. processConfirmation must
 * follow for the same ID: it checks the stage 2 transcript and the device's key confirmation,
 * builds the accepted envelope from the stage 3 hash, then moves the ID from the pending map into
 * processedIds. These two collections are the only shared state, and most access to them is
 * synchronized on the pending map.
 */
package app.host.remote.crypto

import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteSessionCapabilities
import app.shared.contracts.http.RemoteSessionKeyMetadata
import java.security.PrivateKey
import java.util.UUID
import javax.crypto.KeyAgreement
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Host-side remote handshake engine.
 *
 * Processes device handshake initiations by deriving shared session keys,
 * emitting signed host handshake responses, and confirming completed handshakes.
 *
 * This engine does NOT write authorization records, start listeners,
 * access routes, or persist long-lived state. It returns key material
 * and denial/response envelopes to the caller.
 */
class RemoteHandshakeEngine(
    private val secureStore: SecureCredentialStore,
    private val clock: Clock = Clock.System,
) {

    // ── Pending handshake state ────────────────────────

    private data class PendingHandshake(
        val handshakeId: String,
        val sessionId: String,
        val deviceId: String,
        val hostEphemeralPrivate: PrivateKey,
        val keySet: RemoteSessionKeySet,
        val stage1TranscriptHash: ByteArray,
        val stage2TranscriptHash: ByteArray,
        val createdAt: Instant,
        val acceptedCapabilities: RemoteSessionCapabilities,
        val acceptedLifetimeSeconds: Long,
    )

    /**
     * Keyed by handshake ID. An entry lives from a successful initiation until confirmation
     * succeeds or a discard call removes it. A failed confirmation leaves the entry in place.
     */
    private val pending = HashMap<String, PendingHandshake>()
    /**
     * Holds the IDs of confirmed handshakes. No method shown clears it, so a confirmed ID keeps
     * being rejected as a replay for the lifetime of the engine.
     */
    private val processedIds = HashSet<String>()

    /**
     * Maximum number of pending handshakes per deviceId.
     */
    private val maxPendingPerDevice = 4

    // ── Stage 1 → 2: Process Initiation ────────────────

    /**
     * Processes a handshake initiation from a device.
     *
     * The caller supplies the device's trust, suspension, revocation and
     * remote-access state from its authorization records.
     *
     * This engine does not access [SecureCredentialStore.getAuthorizationByDeviceId]
     * or validate capability flags. Those checks belong to the caller.
     *
     * The hostSequenceStart and deviceSequenceStart are initialized to 0.
     */
    fun processInitiation(
        initiation: RemoteHandshakeInitiation,
        // Host context
        hostId: String,
        hostCredentialVersion: Int,
        hostPrivateKey: PrivateKey,
        hostLongTermPublicB64: String,
        // Device context (caller must provide from authorization state)
        isDeviceTrusted: Boolean,
        isDeviceSuspended: Boolean,
        isDeviceRevoked: Boolean,
        isRemoteAuthorized: Boolean,
        expectedDeviceCredentialVersion: Int,
    ): HandshakeResponseResult {

        // ── Precondition validation ──────────────
        val now = clock.now()

        // The protocol string is checked before any lock or key work, so an unknown version is
        // refused without touching shared state. The same literal is written into key derivation,
        // the response and the accepted envelope.
        if (initiation.protocolVersion != "colter-remote-handshake-v1") {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.UNSUPPORTED_PROTOCOL,
                "Unsupported protocol ${initiation.protocolVersion}")
        }

        // Early replay check: an ID that is already pending or confirmed is refused before any
        // signature check or ECDH is spent on it. The lock is released before the entry is stored,
        // so this check alone does not settle the matter; see the recheck before storing.
        synchronized(pending) {
            if (initiation.handshakeId in processedIds || initiation.handshakeId in pending) {
                return reject(initiation.handshakeId,
                    RemoteHandshakeFailureCode.HANDSHAKE_REPLAY,
                    "handshake already processed or pending")
            }
        }

        // Compares against the single now captured at entry. An expiry exactly equal to now still
        // passes, because the test is strictly greater-than.
        if (now > initiation.expiry) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED,
                "initiation expired")
        }

        // The device checks run in a fixed order: trusted, revoked, suspended, then remote
        // authorization. A device that is both revoked and suspended therefore gets
        // DEVICE_REVOKED. All four flags come from the caller.
        if (!isDeviceTrusted) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_NOT_TRUSTED,
                "device not in trusted-devices list")
        }

        if (isDeviceRevoked) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_REVOKED,
                "device revoked")
        }

        if (isDeviceSuspended) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_SUSPENDED,
                "device suspended")
        }

        if (!isRemoteAuthorized) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED,
                "remote not enabled for device")
        }

        // Reject devices presenting a credential version lower than expected.
        if (initiation.deviceCredentialVersion < expectedDeviceCredentialVersion) {
            // Only a lower version is refused. With an expected version of 3, a device presenting
            // 2 is rejected, while one presenting 3 or 4 continues.
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_CREDENTIAL_VERSION_MISMATCH,
                "device credential version ${initiation.deviceCredentialVersion} < expected $expectedDeviceCredentialVersion")
        }

        // ── Stage 1 transcript ───────────────────
        val stage1Hash = RemoteHandshakeTranscript.stage1(initiation)

        // ── Verify device identity proof ──────────
        val devicePublic = try {
            // A key that cannot be decoded and a valid key whose proof fails both map to
            // INVALID_DEVICE_IDENTITY, so the failure code does not tell the two cases apart.
            decodeEd25519Public(initiation.deviceLongTermPublic)
        } catch (e: Exception) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.INVALID_DEVICE_IDENTITY,
                "device public key is invalid")
        }

        // The proof must be an Ed25519 signature over the stage 1 transcript hash, which ties the
        // device's long-term key to this exact initiation.
        if (!verifyEd25519(devicePublic, initiation.deviceIdentityProof, stage1Hash)) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.INVALID_DEVICE_IDENTITY,
                "device identity proof signature is invalid")
        }

        // ── ECDH from device ephemeral ────────────
        val deviceEphemeralPublic = try {
            // A bad device ephemeral key is reported separately as INVALID_EPHEMERAL_KEY, before
            // any host key is generated.
            decodeX25519Public(initiation.deviceEphemeralPublic)
        } catch (e: Exception) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.INVALID_EPHEMERAL_KEY,
                "device ephemeral key is invalid")
        }

        // Rate limit: check pending count for this device
        synchronized(pending) {
            // Scans the whole map for entries with the same deviceId. With maxPendingPerDevice at
            // 4, a device holding four unconfirmed handshakes is refused its fifth with
            // HANDSHAKE_RATE_LIMITED, a code marked retryable.
            val existing = pending.values.count { it.deviceId == initiation.deviceId }
            if (existing >= maxPendingPerDevice) {
                return reject(initiation.handshakeId,
                    RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED,
                    "too many pending handshakes")
            }
        }

        // A new ephemeral pair is made for every initiation. Its private half is kept in the
        // pending entry and also returned to the caller.
        val hostEphemeral = generateEphemeralX25519KeyPair()
        val hostEphemeralPublicB64 = base64(hostEphemeral.public.encoded)

        val sharedSecret = try {
            // Standard JCA X25519 agreement: init with the host private key, doPhase with the
            // device public key as the last phase, then generateSecret yields the raw shared
            // secret. Any provider or key exception becomes KEY_DERIVATION_FAILED, which is
            // retryable.
            val ka = KeyAgreement.getInstance("X25519")
            ka.init(hostEphemeral.private)
            ka.doPhase(deviceEphemeralPublic, true)
            ka.generateSecret()
        } catch (e: Exception) {
            return reject(initiation.handshakeId,
                RemoteHandshakeFailureCode.KEY_DERIVATION_FAILED,
                "ECDH key agreement failed")
        }

        // ── Generate host nonce ──────────────────
        val hostNonce = randomBytes(32)

        // ── Derive session keys ──────────────────
        val keyIdBase = "sk-${UUID.randomUUID()}"
        // Keys are derived from the shared secret, the session ID, the protocol string and the
        // stage 1 hash at epoch 1. The random UUID in keyIdBase makes key IDs differ between
        // handshakes, even when a session ID repeats.
        val keySet = deriveSessionKeys(
            sessionId = initiation.sessionId,
            protocolVersion = "colter-remote-handshake-v1",
            sharedSecret = sharedSecret,
            stage1Transcript = stage1Hash,
            keyEpoch = 1,
            keyIdBase = keyIdBase,
        )

        // ── Capability negotiation ───────────────
        val acceptedCaps = RemoteSessionCapabilities(
            maxFrameSizeBytes = minOf(
                initiation.requestedCapabilities.maxFrameSizeBytes,
                MAX_FRAME_SIZE,
            ),
            maxBatchSize = minOf(
                initiation.requestedCapabilities.maxBatchSize,
                MAX_BATCH,
            ),
            supportsPendingAttachments = initiation.requestedCapabilities.supportsPendingAttachments,
            supportsRemoteApprovals = initiation.requestedCapabilities.supportsRemoteApprovals,
            supportsKeyRotation = initiation.requestedCapabilities.supportsKeyRotation,
        )

        // ── Session expiry ───────────────────────
        val acceptedLifetime = minOf(
            initiation.requestedLifetimeSeconds,
            MAX_SESSION_LIFETIME_SECONDS,
        )

        // ── Sequence start ───────────────────────
        val hostSeqStart = 0L
        // Both sequence counters start at zero for every session and go into the response
        // unchanged. The response built next leaves transcriptHash, hostKeyConfirmation and
        // hostIdentityProof empty because the stage 2 hash is computed over it in that form; the
        // three values are then filled in by copy. Anyone who wants to reach the same hash must
        // rebuild the same partial form.
        val deviceSeqStart = 0L

        // ── Build partial response (without stage 3 fields) ──
        val partialResponse = RemoteHandshakeResponse(
            protocolVersion = "colter-remote-handshake-v1",
            handshakeId = initiation.handshakeId,
            sessionId = initiation.sessionId,
            hostId = hostId,
            hostCredentialVersion = hostCredentialVersion,
            hostLongTermPublic = hostLongTermPublicB64,
            hostEphemeralPublic = hostEphemeralPublicB64,
            hostNonce = base64(hostNonce),
            acceptedCapabilities = acceptedCaps,
            acceptedLifetimeSeconds = acceptedLifetime,
            hostSequenceStart = hostSeqStart,
            deviceSequenceStart = deviceSeqStart,
            transcriptHash = "",
            hostKeyConfirmation = "",
            hostIdentityProof = "",
        )

        // ── Compute stage 2 transcript hash ──────
        val stage2Hash = RemoteHandshakeTranscript.stage2(stage1Hash, partialResponse)

        // ── Host identity proof ──────────────────
        val hostIdentityProof = signEd25519(hostPrivateKey, stage2Hash)

        // ── Host key confirmation ────────────────
        val hostKeyConfirm = computeKeyConfirmation(keySet, stage2Hash, RemoteKeyParty.HOST)

        // ── Complete response ────────────────────
        val response = partialResponse.copy(
            transcriptHash = base64(stage2Hash),
            hostKeyConfirmation = hostKeyConfirm,
            hostIdentityProof = hostIdentityProof,
        )

        // ── Store pending state ──────────────────
        synchronized(pending) {
            // Both checks are repeated under the same lock as the insert. Two concurrent
            // initiations with one ID, or from one device, could both pass the earlier checks
            // while the lock was released during the crypto work. Only this block makes the check
            // and the insert atomic, and on rejection the keys just derived are dropped.
            if (initiation.handshakeId in processedIds || initiation.handshakeId in pending) {
                return reject(initiation.handshakeId,
                    RemoteHandshakeFailureCode.HANDSHAKE_REPLAY,
                    "handshake already processed or pending")
            }
            if (pending.values.count { it.deviceId == initiation.deviceId } >= maxPendingPerDevice) {
                return reject(initiation.handshakeId,
                    RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED,
                    "too many pending handshakes")
            }
            // processConfirmation reads this entry. Its stage2TranscriptHash and keySet are
            // exactly the ones used to build the signed response.
            pending[initiation.handshakeId] = PendingHandshake(
                handshakeId = initiation.handshakeId,
                sessionId = initiation.sessionId,
                deviceId = initiation.deviceId,
                hostEphemeralPrivate = hostEphemeral.private,
                keySet = keySet,
                stage1TranscriptHash = stage1Hash,
                stage2TranscriptHash = stage2Hash,
                createdAt = now,
                acceptedCapabilities = acceptedCaps,
                acceptedLifetimeSeconds = acceptedLifetime,
            )
        }

        // The caller receives the key set and the host ephemeral private key directly. Apart from
        // this in-memory entry, the engine keeps nothing.
        return HandshakeResponseResult.Responded(
            response = response,
            keySet = keySet,
            hostEphemeralPrivate = hostEphemeral.private,
            stage1TranscriptHash = stage1Hash,
            stage2TranscriptHash = stage2Hash,
        )
    }

    // ── Stage 3: Process Confirmation ───────────────────

    /**
     * Processes the device's key confirmation to complete the handshake.
     */
    fun processConfirmation(
        confirmation: RemoteHandshakeConfirmation,
    ): HandshakeConfirmResult {

        // A missing entry is reported as HANDSHAKE_EXPIRED. That covers an ID that was never
        // initiated, one already confirmed, and one that was discarded.
        val pendingState = synchronized(pending) {
            pending[confirmation.handshakeId]
        } ?: return rejectConfirm(
            confirmation.handshakeId,
            RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED,
            "no pending handshake for ${confirmation.handshakeId}",
        )

        // Verify transcript hash
        val stage2FromConfirm = decodeB64(confirmation.transcriptHash)
        // contentEquals compares the bytes of the two hashes. This rejection and the one below
        // leave the pending entry in place, so it still counts against the device's limit until it
        // is confirmed or discarded.
        if (!stage2FromConfirm.contentEquals(pendingState.stage2TranscriptHash)) {
            return rejectConfirm(
                confirmation.handshakeId,
                RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH,
                "transcript hash does not match the pending handshake",
            )
        }

        // Verify device key confirmation
        if (!verifyKeyConfirmation(
                keySet = pendingState.keySet,
                transcriptHash = pendingState.stage2TranscriptHash,
                party = RemoteKeyParty.DEVICE,
                confirmationHmac = decodeB64(confirmation.deviceKeyConfirmation),
            )
        ) {
            // Reached when the device's confirmation value, checked with the DEVICE role against
            // the stored key set and stage 2 hash, does not match. The host's own confirmation was
            // computed with the HOST role.
            return rejectConfirm(
                confirmation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_KEY_CONFIRMATION_MISMATCH,
                "device key confirmation mismatch",
            )
        }

        // ── Compute stage 3 transcript hash ──────
        val stage3Hash = RemoteHandshakeTranscript.stage3(
            pendingState.stage2TranscriptHash,
            confirmation,
        )

        // ── Build accepted envelope ──────────────
        val now = clock.now()
        // Session expiry is counted from confirmation time, not from initiation. For example, a
        // lifetime of 3600 at now = 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000 ms. The
        // key metadata carries the key set's epoch and epochKeyId, activated now with no key
        // expiry.
        val accepted = RemoteHandshakeAccepted(
            protocolVersion = "colter-remote-handshake-v1",
            sessionId = pendingState.sessionId,
            transcriptHash = base64(stage3Hash),
            sessionExpiresAt = Instant.fromEpochMilliseconds(
                now.toEpochMilliseconds() + pendingState.acceptedLifetimeSeconds * 1000,
            ),
            null,
            acceptedCapabilities = pendingState.acceptedCapabilities,
            sessionKey = RemoteSessionKeyMetadata(
                sessionId = pendingState.sessionId,
                keyEpoch = pendingState.keySet.keyEpoch,
                keyId = pendingState.keySet.epochKeyId,
                activatedAt = now,
                expiresAt = null,
                "AES-256-GCM",
                "directional-keys",
                "colter-remote-handshake-v1",
            ),
        )

        // ── Cleanup ──────────────────────────────
        synchronized(processedIds) { processedIds.add(pendingState.handshakeId) }
        // The ID joins processedIds before it leaves pending, so an initiation reusing it still
        // finds it in one of the two collections.
        synchronized(pending) { pending.remove(pendingState.handshakeId) }

        // The deviceId is returned so the caller can bind the session to its device, since the
        // engine writes no authorization record itself.
        return HandshakeConfirmResult.Accepted(
            accepted = accepted,
            keySet = pendingState.keySet,
            deviceId = pendingState.deviceId,
        )
    }

    // ── Utilities ───────────────────────────────────────

    /** Discards a pending handshake. */
    fun discardPending(handshakeId: String) {
        // Frees a slot against the per-device limit. An unknown ID is a no-op, because
        // HashMap.remove just returns null.
        synchronized(pending) { pending.remove(handshakeId) }
    }

    /**
     * Discards all pending handshakes. Processed handshake IDs are kept.
     *
     * The method does not prevent [processInitiation] or
     * [processConfirmation] from being called concurrently.
     */
    fun discardAllPending() {
        // Resets the pending count for every device. processedIds is untouched, so already
        // confirmed IDs are still rejected as replays.
        synchronized(pending) { pending.clear() }
    }

    /** Returns the device ID for an active pending handshake, or null. */
    fun deviceIdForSession(sessionId: String): String? =
        synchronized(pending) { pending.values.find { it.sessionId == sessionId }?.deviceId }

    /** Returns the number of pending handshakes. */
    fun pendingHandshakeCount(): Int = synchronized(pending) { pending.size }

    // ── Private helpers ─────────────────────────────────

    private fun reject(
        handshakeId: String,
        code: RemoteHandshakeFailureCode,
        message: String,
    ): HandshakeResponseResult.Rejected =
        HandshakeResponseResult.Rejected(
            failure = RemoteHandshakeFailure(
                handshakeId = handshakeId,
                code = code,
                message = message,
                retryable = code in RECOMMEND_IMMEDIATE_RETRY,
                failedAt = clock.now(),
            ),
        )

    /**
     * Mirrors reject but returns the confirmation-path result type. The retryable flag is derived
     * the same way.
     */
    private fun rejectConfirm(
        handshakeId: String,
        code: RemoteHandshakeFailureCode,
        message: String,
    ): HandshakeConfirmResult.Rejected =
        HandshakeConfirmResult.Rejected(
            failure = RemoteHandshakeFailure(
                handshakeId = handshakeId,
                code = code,
                message = message,
                retryable = code in RECOMMEND_IMMEDIATE_RETRY,
                failedAt = clock.now(),
            ),
        )

    /**
     * The retryable flag is set only by membership in RECOMMEND_IMMEDIATE_RETRY. Every other code,
     * for example DEVICE_REVOKED or TRANSCRIPT_MISMATCH, is sent with retryable false.
     */
    private companion object {
        // One day in seconds. A requested lifetime of 172800 is cut to 86400 by minOf, while 3600
        // passes unchanged.
        const val MAX_SESSION_LIFETIME_SECONDS = 86400L
        // Caps the frame size: a request for 1,048,576 bytes is accepted as 262144, while one for
        // 65536 stays 65536. The boolean capability flags are copied from the request without
        // negotiation.
        const val MAX_FRAME_SIZE = 262144L
        // Caps the batch size: a requested maxBatchSize of 500 is accepted as 100, while 20 stays
        // 20.
        const val MAX_BATCH = 100

        /**
         * Failure codes for which the device should retry immediately.
         */
        val RECOMMEND_IMMEDIATE_RETRY: Set<RemoteHandshakeFailureCode> = setOf(
            RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED,
            RemoteHandshakeFailureCode.DEVICE_RESTART_DETECTED,
            RemoteHandshakeFailureCode.KEY_DERIVATION_FAILED,
            RemoteHandshakeFailureCode.INTERNAL_ERROR,
        )
    }
}
