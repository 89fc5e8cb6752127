/*
 * Drives `RemoteRuntime`, `RemoteCryptoEngine` and the host dispatcher directly, without HTTP, to
 * check the rules of remote access. These cover handshake refusals and their codes, one-time
 * opening of encrypted session frames, idempotent device actions tied to revisions, and dispatcher
 * refusals of expired or unknown operations. The runtime is shared by the tests of one instance,
 * while the frame and dispatcher tests build their own engine or database.
 */
package app.host.remote

import app.host.conversation.RealtimeBroadcaster
import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.crypto.RemoteKeyParty
import app.host.remote.crypto.base64
import app.host.remote.crypto.deriveSessionKeys
import app.host.remote.crypto.randomBytes
import app.host.remote.crypto.sealRemoteFrame
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteOperationErrorCode
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

class RemoteRulesTest {
    private val runtime = RemoteRuntime(tempDatabase())

    /**
     * Handshake handling is suspending, so the helper blocks on it; passing the same `Handshake`
     * twice sends the identical initiation again.
     */
    private fun initiate(phone: TestPhone, handshake: TestPhone.Handshake = phone.Handshake()) =
        runBlocking { runtime.handleHandshakeInitiation(handshake.initiation) }

    /**
     * Fails unless the result is a rejection and returns its failure code for comparison.
     */
    private fun refusal(result: HandshakeResponseResult) = assertIs<HandshakeResponseResult.Rejected>(result).failure.code

    @Test
    fun `handshake is refused while disabled, for LAN-only devices, on replay and on a wrong key confirmation`() {
        val phone = TestPhone()
        // The device is trusted and allowed remote use, but the host is not enabled yet, so even
        // this device is refused.
        runtime.pairDevice(phone.deviceId, "Phone", remoteAllowed = true, devicePublicKeyB64 = phone.publicB64)
        assertEquals(RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED, refusal(initiate(phone)), "host not enabled")

        runtime.enable("http://127.0.0.1:9")
        val lanOnly = TestPhone()
        // Paired without `remoteAllowed`, this device is trusted for LAN use only, and after
        // enabling it still gets REMOTE_NOT_AUTHORIZED.
        runtime.pairDevice(lanOnly.deviceId, "LAN", devicePublicKeyB64 = lanOnly.publicB64)
        assertEquals(RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED, refusal(initiate(lanOnly)))
        // A phone that was never paired is refused as not trusted rather than not authorized.
        assertEquals(RemoteHandshakeFailureCode.DEVICE_NOT_TRUSTED, refusal(initiate(TestPhone())))

        val handshake = phone.Handshake()
        val responded = assertIs<HandshakeResponseResult.Responded>(initiate(phone, handshake))
        // Resending the initiation that already got a response is refused as a replay.
        assertEquals(RemoteHandshakeFailureCode.HANDSHAKE_REPLAY, refusal(initiate(phone, handshake)))
        val identity = runtime.ensureForPairing()!!
        val confirmation = handshake.confirm(responded.response, identity.publicIdentityKey)
        // Only the key confirmation is swapped for 32 random bytes, so the mismatch code comes
        // from that field alone.
        val forged = confirmation.copy(deviceKeyConfirmation = base64(randomBytes(32)))
        val rejected = runBlocking { runtime.handleHandshakeConfirmation(forged) }
        assertEquals(RemoteHandshakeFailureCode.DEVICE_KEY_CONFIRMATION_MISMATCH, assertIs<HandshakeConfirmResult.Rejected>(rejected).failure.code)
        // A failed confirmation leaves no session behind.
        assertEquals(0, runtime.listSessions().size)
        runBlocking { runtime.shutdown() }
    }

    @Test
    fun `session frames open once, and altered or replayed frames are refused`() {
        // Both secrets are random, so the keys exist only for this test; the engine and the
        // sealing helper share the same set.
        val keys = deriveSessionKeys("rs-1", RemoteCryptoEngine.PROTOCOL_VERSION, randomBytes(32), randomBytes(32), 1, "sk")
        val engine = RemoteCryptoEngine("rs-1", "host", "phone").apply { installKeySet(keys) }
        // Seals "hello" as the device party, the direction the host engine accepts, with the given
        // sequence.
        fun fromDevice(sequence: Long) = sealRemoteFrame(
            keys, RemoteKeyParty.DEVICE,
            RemoteEncryptedFrame(
                sessionId = "rs-1", frameType = RemoteFrameType.OPERATION_REQUEST, sequence = sequence, correlationId = "c",
                expiry = Clock.System.now() + 1.minutes, keyId = "", nonceB64 = "", ciphertextB64 = "",
            ),
            "hello".encodeToByteArray(),
        )
        // The engine encrypts as the host, and a host-direction frame is refused by its own
        // decrypt.
        assertTrue(engine.decrypt(engine.encrypt("x".encodeToByteArray(), RemoteFrameType.OPERATION_RESPONSE)).isFailure, "host direction")
        val first = fromDevice(1)
        assertEquals("hello", engine.decrypt(first).getOrThrow().decodeToString())
        // Opening the same frame twice fails, because its sequence was already used.
        assertTrue(engine.decrypt(first).isFailure, "replayed sequence")
        // Sequence 2 is fresh, but the correlation id was changed after sealing, so the header no
        // longer matches and the frame is refused.
        assertTrue(engine.decrypt(fromDevice(2).copy(correlationId = "other")).isFailure, "altered header")
        engine.closeSession()
        // After `closeSession` even a fresh sequence 3 is refused.
        assertTrue(engine.decrypt(fromDevice(3)).isFailure, "closed session")
    }

    @Test
    fun `device actions replay by idempotency key and refuse conflicts, unknown devices and resuming a revoked device`() = runBlocking {
        runtime.pairDevice("phone-1", "Phone")
        // The revision is read so each action can name the state it expects to change.
        val revision = runtime.listTrustedDevices().single().revision
        val first = assertIs<TrustedDeviceActionPersistenceResult.Applied>(runtime.suspendDevice("phone-1", revision, "k1"))
        // Repeating the action with the same key returns the stored result instead of applying it
        // again.
        assertEquals(first, runtime.suspendDevice("phone-1", revision, "k1"))
        // Reusing key `k1` for a different action is an idempotency conflict, not a replay.
        assertEquals(TrustedDeviceActionPersistenceResult.IdempotencyConflict, runtime.revokeDevice("phone-1", revision, "k1"))
        assertEquals(TrustedDeviceActionPersistenceResult.NotFound, runtime.revokeDevice("nobody", 1, "k2"))
        // The suspension raised the revision, so the revoke must name the revision from the first
        // result to apply.
        assertIs<TrustedDeviceActionPersistenceResult.Applied>(runtime.revokeDevice("phone-1", first.response.revision, "k3"))
        val revoked = runtime.listTrustedDevices().single()
        assertTrue(revoked.isRevoked)
        // A revoked device cannot be resumed, even with its current revision and a new key.
        assertEquals(TrustedDeviceActionPersistenceResult.DeviceRevoked, runtime.resumeDevice("phone-1", revoked.revision, "k4"))
    }

    @Test
    fun `dispatcher refuses expired and unknown operations`() = runBlocking {
        // The dispatcher gets its own database, separate from the runtime shared by the other
        // tests.
        val dispatcher = hostDispatcher(tempDatabase(), RealtimeBroadcaster())
        // The expiry is `expiresIn` minutes from now, so -1 places it one minute in the past.
        fun op(path: String, expiresIn: Int = 1) =
            RemoteOperationRequestDto("op", "idem", "GET", path, null, "c", Clock.System.now() + expiresIn.minutes)
        // The session flow test dispatches `/conversations` with status 200, so this request fails
        // only for its expiry.
        val expired = dispatcher.dispatch(op("/conversations", expiresIn = -1))
        assertEquals(400 to RemoteOperationErrorCode.OPERATION_EXPIRED, expired.status to expired.errorCode)
        val unknown = dispatcher.dispatch(op("/api/nowhere"))
        assertEquals(400 to RemoteOperationErrorCode.UNKNOWN_OPERATION, unknown.status to unknown.errorCode)
        // The same request form with a known path and a future expiry is answered with 200.
        assertEquals(200, dispatcher.dispatch(op("/api/conversations")).status)
    }
}
