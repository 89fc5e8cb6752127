/*
 * Holds one session's current key set and sequence counters on the host side. A key set arrives
 * through installKeySet, deriveSessionKey or rotateKey, and each install wipes the set it
 * replaces. encrypt and decrypt fail until a set is installed and again after closeSession.
 * Outbound frames are numbered from 1. An inbound frame opens only under the current epoch's key
 * id, before its expiry and with a sequence above the last frame that opened.
 */
package app.host.remote.crypto

import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

/**
 * Host-side frame encryption of one remote session: seals outbound frames with the
 * host-to-device key and opens inbound frames with the device-to-host key of the installed
 * key epoch. Inbound sequences must increase.
 */
class RemoteCryptoEngine(
    private val sessionId: String,
    private val hostId: String,
    private val deviceId: String,
    private val clock: Clock = Clock.System,
) {
    @Volatile private var keySet: RemoteSessionKeySet? = null
    /**
     * incrementAndGet makes the first outbound sequence 1.
     */
    private val outboundSequence = AtomicLong(0)
    /**
     * The highest inbound sequence that decrypted. It starts at 0, so the first frame needs
     * sequence 1 or more, and neither installs nor rotation reset it.
     */
    private var lastInboundSequence = 0L

    /** Derives a fresh key set locally, for sessions that do not come from a handshake. */
    fun deriveSessionKey() {
        installKeySet(
            deriveSessionKeys(
                sessionId = sessionId,
                protocolVersion = PROTOCOL_VERSION,
                sharedSecret = randomBytes(32),
                stage1Transcript = ByteArray(0),
                keyEpoch = 1,
                keyIdBase = "sk-${UUID.randomUUID()}",
            ),
        )
    }

    @Synchronized
    fun installKeySet(keySet: RemoteSessionKeySet) {
        // The replaced set is wiped in place unless the same instance is installed again, since
        // that would zero the keys just installed. Anyone still holding the old set, such as the
        // caller of an earlier rotateKey, sees it zeroed.
        this.keySet?.takeIf { it !== keySet }?.wipe()
        this.keySet = keySet
    }

    /** Moves to the next key epoch and returns its key set. */
    @Synchronized
    fun rotateKey(): RemoteSessionKeySet {
        // The next epoch is derived from the current rootKey, so the current set must still be
        // intact here; installKeySet wipes it only afterwards.
        val next = nextEpochKeys(checkNotNull(keySet) { "no session key installed" })
        installKeySet(next)
        return next
    }

    /** Wipes the key material; later encrypt and decrypt calls fail. */
    @Synchronized
    fun closeSession() {
        keySet?.wipe()
        keySet = null
    }

    @Synchronized
    fun encrypt(
        plaintext: ByteArray,
        frameType: RemoteFrameType,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        destinationId: String? = deviceId,
        dispatchLeaseId: String? = null,
    ): RemoteEncryptedFrame {
        val keys = checkNotNull(keySet) { "no session key installed" }
        val header = RemoteEncryptedFrame(
            sessionId = sessionId,
            destinationId = destinationId,
            frameType = frameType,
            sequence = outboundSequence.incrementAndGet(),
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            dispatchLeaseId = dispatchLeaseId,
            expiry = clock.now() + FRAME_LIFETIME,
            keyId = keys.epochKeyId,
            nonceB64 = "",
            ciphertextB64 = "",
        )
        // The sequence was already taken from the counter, so a failure while sealing leaves a gap
        // in outbound numbers.
        return sealRemoteFrame(keys, RemoteKeyParty.HOST, header, plaintext)
    }

    @Synchronized
    fun decrypt(frame: RemoteEncryptedFrame): Result<ByteArray> = runCatching {
        val keys = checkNotNull(keySet) { "no session key installed" }
        require(frame.sessionId == sessionId) { "frame belongs to another session" }
        // After a rotation, frames still in flight under the previous epoch's id are refused.
        require(frame.keyId == keys.epochKeyId) { "frame key ${frame.keyId} is not the current key" }
        // The sender sets the expiry and this host's clock judges it.
        require(frame.expiry > clock.now()) { "frame expired" }
        require(frame.sequence > lastInboundSequence) { "frame sequence ${frame.sequence} replayed" }
        val plaintext = openRemoteFrame(keys, RemoteKeyParty.DEVICE, frame)
        // The sequence is recorded only after openRemoteFrame succeeds, so a frame that fails
        // authentication cannot raise the counter and block later genuine frames. Sequences may
        // skip but never repeat or go down.
        lastInboundSequence = frame.sequence
        plaintext
    }

    companion object {
        const val PROTOCOL_VERSION = "colter-remote-handshake-v1"
        /**
         * Applies only to outbound frames; inbound frames carry the sender's expiry.
         */
        val FRAME_LIFETIME = 5.minutes
    }
}
