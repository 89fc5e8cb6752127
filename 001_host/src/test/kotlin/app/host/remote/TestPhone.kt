/*
 * Plays the paired device's side of the remote protocol, using the host's own crypto helpers. A
 * TestPhone owns one long-term Ed25519 key pair, and all of its messages are signed with that key.
 * registration signs the pairing request, signedHeaders signs individual LAN requests, and the
 * inner Handshake runs the key exchange. Constructing a Handshake builds and signs the stage-1
 * initiation. The test then sends that initiation and passes the host's response to confirm, which
 * verifies the host, derives the session keys and returns the device's confirmation.
 */
package app.host.remote

import app.host.remote.crypto.RemoteHandshakeTranscript
import app.host.remote.crypto.RemoteKeyParty
import app.host.remote.crypto.RemoteSessionKeySet
import app.host.remote.crypto.base64
import app.host.remote.crypto.computeKeyConfirmation
import app.host.remote.crypto.decodeB64
import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.decodeX25519Public
import app.host.remote.crypto.deriveSessionKeys
import app.host.remote.crypto.generateEd25519KeyPair
import app.host.remote.crypto.generateEphemeralX25519KeyPair
import app.host.remote.crypto.publicKeyFingerprint
import app.host.remote.crypto.randomBytes
import app.host.remote.crypto.sha256
import app.host.remote.crypto.signEd25519
import app.host.remote.crypto.verifyEd25519
import app.host.remote.crypto.verifyKeyConfirmation
import app.shared.contracts.http.LanRequestProof
import app.shared.contracts.http.LanRequestProofTranscript
import app.shared.contracts.http.PairingDeviceRegistrationRequest
import app.shared.contracts.http.PairingIdentityProofTranscript
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteSessionCapabilities
import java.util.UUID
import javax.crypto.KeyAgreement
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

/** Plays the phone with the project's own crypto: pairing, signed LAN requests, the handshake. */
class TestPhone(val deviceId: String = "phone-${UUID.randomUUID()}") {
    /**
     * Created once per TestPhone. The host records its public half at pairing, so later LAN
     * signatures and handshake proofs only verify when they come from the same TestPhone instance.
     */
    val keys = generateEd25519KeyPair()
    val publicB64: String = base64(keys.public.encoded)

    /**
     * The request is first built with the placeholder proof "-", because the proof must be
     * computed over an encoding of the request itself.
     */
    fun registration(hostId: String, hostFingerprint: String, token: String): PairingDeviceRegistrationRequest {
        val unsigned = PairingDeviceRegistrationRequest(
            protocolVersion = 2, hostId = hostId, hostFingerprint = hostFingerprint, deviceId = deviceId,
            displayName = "Test phone", devicePublicKeyB64 = publicB64, deviceFingerprint = publicKeyFingerprint(publicB64),
            deviceCredentialVersion = 1, pairingToken = token, identityProof = "-",
        )
        // The signature covers the transcript of the request that still holds the placeholder.
        // copy replaces only identityProof, so every other signed field reaches the host
        // unchanged.
        return unsigned.copy(identityProof = signEd25519(keys.private, PairingIdentityProofTranscript.encode(unsigned)))
    }

    /** Headers of a signed LAN request. */
    fun signedHeaders(
        method: String,
        uri: String,
        body: ByteArray = ByteArray(0),
        timestamp: Long = System.currentTimeMillis(),
        nonce: String = randomBytes(16).joinToString("") { "%02x".format(it) },
    ): Map<String, String> {
        // Each byte is formatted as two lowercase hex digits, so the 32-byte SHA-256 becomes 64
        // characters. The default nonce is formatted the same way: 16 random bytes give 32
        // characters.
        val hash = sha256(body).joinToString("") { "%02x".format(it) }
        // The positional 1s are the auth version and the credential version. They must match the
        // "1" strings sent in the headers below, or the proof the receiver rebuilds will differ
        // from the one signed here.
        val proof = LanRequestProof(1, deviceId, 1, method, uri, hash, timestamp, nonce)
        // The headers repeat every field of the signed proof. Timestamp and nonce are parameters,
        // so a test can send a stale or repeated request on purpose.
        return mapOf(
            "X-Colter-Lan-Auth-Version" to "1",
            "X-Colter-Device-Id" to deviceId,
            "X-Colter-Device-Credential-Version" to "1",
            "X-Colter-Request-Timestamp" to timestamp.toString(),
            "X-Colter-Request-Nonce" to nonce,
            "X-Colter-Content-Sha256" to hash,
            "X-Colter-Request-Signature" to signEd25519(keys.private, LanRequestProofTranscript.encode(proof)),
        )
    }

    /** One handshake in progress, from the initiation to the confirmation. */
    inner class Handshake(val sessionId: String = "rs-${UUID.randomUUID()}") {
        /**
         * A fresh X25519 pair for each Handshake, so two sessions from the same phone never share
         * a secret. Its private half is used only in confirm.
         */
        private val ephemeral = generateEphemeralX25519KeyPair()
        /**
         * The stage-1 transcript is kept because the stage-2 transcript, key derivation and key
         * confirmation all build on it.
         */
        private val stage1: ByteArray
        val initiation: RemoteHandshakeInitiation

        init {
            // The initiation is built with an empty identity proof, an expiry one minute ahead, 64
            // KiB frames, remote approvals and a 3600-second lifetime.
            val unsigned = RemoteHandshakeInitiation(
                protocolVersion = "colter-remote-handshake-v1", handshakeId = "hs-${UUID.randomUUID()}",
                sessionId = sessionId, deviceId = deviceId, expiry = Clock.System.now() + 1.minutes,
                deviceLongTermPublic = publicB64, deviceCredentialVersion = 1, deviceIdentityProof = "",
                deviceEphemeralPublic = base64(ephemeral.public.encoded),
                requestedCapabilities = RemoteSessionCapabilities(maxFrameSizeBytes = 65_536, supportsRemoteApprovals = true),
                requestedLifetimeSeconds = 3600,
            )
            // The transcript is encoded from the unsigned initiation, so the proof never has to
            // cover itself.
            stage1 = RemoteHandshakeTranscript.stage1(unsigned)
            initiation = unsigned.copy(deviceIdentityProof = signEd25519(keys.private, stage1))
        }

        /**
         * Assigned inside confirm; reading it before confirm has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var keySet: RemoteSessionKeySet

        /** Checks the host's proof and key confirmation and answers the device's confirmation. */
        fun confirm(response: RemoteHandshakeResponse, hostPublicKeyB64: String): RemoteHandshakeConfirmation {
            // Stage 2 chains the host's response onto the kept stage-1 bytes, so the host's proof
            // also covers the device's original initiation.
            val stage2 = RemoteHandshakeTranscript.stage2(stage1, response)
            // The host's signature is checked before any secret is computed. A bad proof throws
            // IllegalStateException with the message "host proof".
            check(verifyEd25519(decodeEd25519Public(hostPublicKeyB64), response.hostIdentityProof, stage2)) { "host proof" }
            // Standard X25519 agreement: the device's ephemeral private key with the host's
            // ephemeral public key. doPhase with true marks the single and final phase, and
            // generateSecret returns the shared secret.
            val shared = KeyAgreement.getInstance("X25519").run {
                init(ephemeral.private)
                doPhase(decodeX25519Public(response.hostEphemeralPublic), true)
                generateSecret()
            }
            // The host must derive from the same inputs: session id, protocol label, shared
            // secret, stage-1 transcript, version 1 and the "device" role label. Any difference
            // yields keys that fail the confirmation below.
            keySet = deriveSessionKeys(sessionId, "colter-remote-handshake-v1", shared, stage1, 1, "device")
            // keySet is assigned before this check, so it stays set even if the host's key
            // confirmation fails with "host key".
            check(verifyKeyConfirmation(keySet, stage2, RemoteKeyParty.HOST, decodeB64(response.hostKeyConfirmation))) { "host key" }
            // The confirmation echoes the handshake id and the base64 stage-2 transcript, then
            // adds the device's own confirmation computed as the DEVICE party.
            return RemoteHandshakeConfirmation(
                response.handshakeId, base64(stage2), computeKeyConfirmation(keySet, stage2, RemoteKeyParty.DEVICE),
            )
        }
    }
}
