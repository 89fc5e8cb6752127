/*
 * Provides the primitives of the remote channel: encodings, hashes, Ed25519 identity signatures,
 * HKDF key derivation, handshake transcript hashing and AES-GCM frame sealing. deriveSessionKeys
 * turns a shared secret and a transcript hash into a key set, and nextEpochKeys chains later
 * epochs from the previous rootKey. computeKeyConfirmation, sealRemoteFrame and openRemoteFrame
 * all take that key set. Sealing and opening must name the same sender party, because each
 * direction has its own key.
 */
package app.host.remote.crypto

import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteSessionCapabilities
import app.shared.domain.RemoteEncryptedFrame
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
 * Remote trust crypto shared by host and device.
 *
 * Public keys travel as base64 of their X.509 (SPKI) encoding, the JDK's `PublicKey.encoded`.
 * Session keys come from HKDF-SHA256 over the X25519 shared secret, salted with the stage-1
 * transcript hash. Frames are sealed with AES-256-GCM under one key per direction.
 */

private val secureRandom = SecureRandom()

/** Which side of a remote session a key or confirmation belongs to. */
enum class RemoteKeyParty { HOST, DEVICE }

/**
 * Directional AES-256-GCM keys and the key-confirmation key of one session key epoch.
 * [rootKey] seeds the next epoch on rotation.
 */
data class RemoteSessionKeySet(
    val sessionId: String,
    val protocolVersion: String,
    val keyEpoch: Int,
    val epochKeyId: String,
    val keyIdBase: String,
    val hostToDeviceKey: ByteArray,
    val deviceToHostKey: ByteArray,
    val confirmationKey: ByteArray,
    val rootKey: ByteArray,
) {
    /** The key that seals frames sent by [sender]. */
    fun sendingKey(sender: RemoteKeyParty): ByteArray =
        if (sender == RemoteKeyParty.HOST) hostToDeviceKey else deviceToHostKey

    /** Overwrites the key material. */
    fun wipe() {
        // The arrays are filled in place, so every holder of this instance loses the keys,
        // including copies made with the data-class copy(), which share the same arrays.
        listOf(hostToDeviceKey, deviceToHostKey, confirmationKey, rootKey).forEach { it.fill(0) }
    }
}

/**
 * Uses the standard base64 alphabet with padding, which decodeB64 reads back.
 */
fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * Throws IllegalArgumentException when value is not valid base64, so every decode of peer input in
 * this file can throw.
 */
fun decodeB64(value: String): ByteArray = Base64.getDecoder().decode(value)

/**
 * All random bytes, frame nonces included, come from the one SecureRandom held by this file.
 */
fun randomBytes(size: Int): ByteArray = ByteArray(size).also { secureRandom.nextBytes(it) }

fun sha256(vararg parts: ByteArray): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    // Parts are fed in order with no separator or length prefix, so sha256(a, b) equals sha256 of
    // a and b concatenated.
    parts.forEach { digest.update(it) }
    return digest.digest()
}

/**
 * Expects the X.509 SPKI bytes that PublicKey.encoded produces; other bytes make generatePublic
 * throw InvalidKeySpecException.
 */
fun decodeEd25519Public(encodedB64: String): PublicKey =
    KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(decodeB64(encodedB64)))

fun decodeX25519Public(encodedB64: String): PublicKey =
    KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(decodeB64(encodedB64)))

fun generateEphemeralX25519KeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

fun generateEd25519KeyPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

/** Ed25519 signature of [message], base64. */
fun signEd25519(privateKey: PrivateKey, message: ByteArray): String =
    Signature.getInstance("Ed25519").run {
        initSign(privateKey)
        update(message)
        base64(sign())
    }

fun verifyEd25519(publicKey: PublicKey, signatureB64: String, message: ByteArray): Boolean =
    Signature.getInstance("Ed25519").run {
        initVerify(publicKey)
        update(message)
        // The signature is base64-decoded here, so a signature string that is not base64 throws
        // instead of returning false.
        verify(decodeB64(signatureB64))
    }

/** Lowercase hex SHA-256 of a public key's encoding, shown to users to compare identities. */
fun publicKeyFingerprint(encodedB64: String): String =
    sha256(decodeB64(encodedB64)).joinToString("") { "%02x".format(it) }

/**
 * The parts are MACed as one concatenated message. The output is always 32 bytes, and that size
 * sets the HKDF block size below.
 */
private fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { update(it) }
        doFinal()
    }

/** RFC 5869 HKDF over HmacSHA256. */
fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
    // Extract step: prk is the HMAC of ikm keyed by the salt. An empty salt is replaced by a
    // 32-byte zero array, and nextEpochKeys always takes this path.
    val prk = hmacSha256(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
    val out = ByteArray(length)
    var previous = ByteArray(0)
    var offset = 0
    var counter = 1
    // Expand step: each block is the HMAC of the previous block, info and a one-byte counter
    // starting at 1, and the first previous block is empty. Blocks are copied out until length
    // bytes are filled. Example: length 32 takes one block, and length 40 takes two, copying 32
    // bytes and then 8.
    while (offset < length) {
        previous = hmacSha256(prk, previous, info, byteArrayOf(counter.toByte()))
        val n = minOf(previous.size, length - offset)
        System.arraycopy(previous, 0, out, offset, n)
        offset += n
        counter++
    }
    return out
}

/**
 * Derives the key set of [keyEpoch]. The keys depend on the secret, the transcript, the session,
 * the protocol and the epoch; [keyIdBase] only names them.
 */
fun deriveSessionKeys(
    sessionId: String,
    protocolVersion: String,
    sharedSecret: ByteArray,
    stage1Transcript: ByteArray,
    keyEpoch: Int,
    keyIdBase: String,
): RemoteSessionKeySet {
    // Each key has its own info string of version, session, epoch and label, so the four labels
    // give four unrelated 32-byte keys from the same secret and salt, and a new epoch changes all
    // of them. Example: keyIdBase "sk-x" at epoch 2 gives epochKeyId "sk-x-2".
    fun key(label: String) =
        hkdfSha256(sharedSecret, stage1Transcript, "$protocolVersion|$sessionId|$keyEpoch|$label".encodeToByteArray(), 32)
    return RemoteSessionKeySet(
        sessionId = sessionId,
        protocolVersion = protocolVersion,
        keyEpoch = keyEpoch,
        epochKeyId = "$keyIdBase-$keyEpoch",
        keyIdBase = keyIdBase,
        hostToDeviceKey = key("host-to-device"),
        deviceToHostKey = key("device-to-host"),
        confirmationKey = key("key-confirmation"),
        rootKey = key("root"),
    )
}

/** The key set of the epoch after [current]. */
fun nextEpochKeys(current: RemoteSessionKeySet): RemoteSessionKeySet = deriveSessionKeys(
    sessionId = current.sessionId,
    protocolVersion = current.protocolVersion,
    sharedSecret = current.rootKey,
    stage1Transcript = ByteArray(0),
    keyEpoch = current.keyEpoch + 1,
    keyIdBase = current.keyIdBase,
)

/** HMAC-SHA256 by [party] over the transcript hash, base64. */
fun computeKeyConfirmation(keySet: RemoteSessionKeySet, transcriptHash: ByteArray, party: RemoteKeyParty): String =
    base64(hmacSha256(keySet.confirmationKey, "colter-key-confirmation|${party.name}|".encodeToByteArray(), transcriptHash))

/**
 * Recomputes the expected HMAC for party and compares it with MessageDigest.isEqual, whose time
 * does not depend on where the first differing byte is. A confirmation made for the other party
 * over the same transcript does not match, because the party name is part of the MAC input.
 */
fun verifyKeyConfirmation(
    keySet: RemoteSessionKeySet,
    transcriptHash: ByteArray,
    party: RemoteKeyParty,
    confirmationHmac: ByteArray,
): Boolean = MessageDigest.isEqual(decodeB64(computeKeyConfirmation(keySet, transcriptHash, party)), confirmationHmac)

/**
 * Transcript hashes of the three handshake stages. Each stage hashes the previous stage's hash
 * and the fields of its message, one per line, leaving out the fields that sign or confirm it.
 */
object RemoteHandshakeTranscript {
    // Each field is rendered with toString and the fields are joined by newlines, so a null field
    // hashes as the text "null". Field order is part of the hash, and host and device must produce
    // identical bytes.
    private fun lines(vararg fields: Any?): ByteArray = fields.joinToString("\n") { it.toString() }.encodeToByteArray()

    // Capability values are joined by commas in this fixed order, so they take a single line of
    // the transcript.
    private fun RemoteSessionCapabilities.fields(): String =
        "$maxFrameSizeBytes,$maxBatchSize,$supportsPendingAttachments,$supportsRemoteApprovals,$supportsKeyRotation"

    // Stage 1 covers only the device's initiation and has no earlier hash to chain.
    fun stage1(initiation: RemoteHandshakeInitiation): ByteArray = with(initiation) {
        sha256(
            lines(
                "colter-handshake-stage1", protocolVersion, handshakeId, sessionId, deviceId, expiry,
                deviceLongTermPublic, deviceCredentialVersion, deviceEphemeralPublic,
                requestedCapabilities.fields(), requestedLifetimeSeconds,
            ),
        )
    }

    // The stage-1 hash bytes come first, so any change to the initiation also changes this hash.
    fun stage2(stage1Hash: ByteArray, response: RemoteHandshakeResponse): ByteArray = with(response) {
        sha256(
            stage1Hash,
            lines(
                "colter-handshake-stage2", protocolVersion, handshakeId, sessionId, hostId, hostCredentialVersion,
                hostLongTermPublic, hostEphemeralPublic, hostNonce, acceptedCapabilities.fields(),
                acceptedLifetimeSeconds, hostSequenceStart, deviceSequenceStart,
            ),
        )
    }

    // Chains the stage-2 hash and adds only the handshake id and the device's confirmation value.
    fun stage3(stage2Hash: ByteArray, confirmation: RemoteHandshakeConfirmation): ByteArray =
        sha256(stage2Hash, lines("colter-handshake-stage3", confirmation.handshakeId, confirmation.deviceKeyConfirmation))
}

/** The frame header bound to the ciphertext as associated data. */
private fun RemoteEncryptedFrame.associatedData(): ByteArray = listOf(
    sessionId, destinationId, frameType.name, sequence, correlationId, idempotencyKey, dispatchLeaseId, expiry, keyId,
).joinToString("\n").encodeToByteArray()

/** Seals [plaintext] into [header] with the key of [sender]; [header]'s nonce and ciphertext are replaced. */
fun sealRemoteFrame(
    keySet: RemoteSessionKeySet,
    sender: RemoteKeyParty,
    header: RemoteEncryptedFrame,
    plaintext: ByteArray,
): RemoteEncryptedFrame {
    // A new random 12-byte GCM nonce for every frame. It travels in the frame and is not part of
    // the associated data.
    val nonce = randomBytes(12)
    // keyId is set to the epoch's id before the associated data is built, so the tag covers the
    // key id the receiver checks; any keyId in the header is overwritten.
    val frame = header.copy(keyId = keySet.epochKeyId, nonceB64 = base64(nonce), ciphertextB64 = "")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keySet.sendingKey(sender), "AES"), GCMParameterSpec(128, nonce))
    // The associated data must be supplied before doFinal. Changing any bound header field
    // afterwards makes opening fail the tag check.
    cipher.updateAAD(frame.associatedData())
    // GCM in the JCE appends the 128-bit tag, so the ciphertext is 16 bytes longer than the
    // plaintext.
    return frame.copy(ciphertextB64 = base64(cipher.doFinal(plaintext)))
}

/** Opens a frame sealed by [sender]; throws [java.security.GeneralSecurityException] when it was altered. */
fun openRemoteFrame(keySet: RemoteSessionKeySet, sender: RemoteKeyParty, frame: RemoteEncryptedFrame): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The key is chosen by sender, so the host opens device frames with RemoteKeyParty.DEVICE,
    // while it seals its own frames with HOST.
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keySet.sendingKey(sender), "AES"), GCMParameterSpec(128, decodeB64(frame.nonceB64)))
    // Rebuilds the header text that was bound when sealing. Nonce and ciphertext are not part of
    // it, so clearing the ciphertext does not change it.
    cipher.updateAAD(frame.copy(ciphertextB64 = "").associatedData())
    // doFinal checks the tag before any plaintext is returned, and throws AEADBadTagException when
    // the key, nonce, header or ciphertext differ from sealing.
    return cipher.doFinal(decodeB64(frame.ciphertextB64))
}
