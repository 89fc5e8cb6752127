/*
 * Runs a full remote session against `RelayStandIn` and a Ktor test application: enabling the
 * host, the two-step handshake, an encrypted operation relayed to the dispatcher and back,
 * forwarded realtime events, device actions and disabling. It also drives `RemoteOperationChannel`
 * directly to check that remote approval decisions depend on the device's remote-approvals flag.
 * The relay, broadcaster, database and runtime are shared for the instance, and the runtime gets
 * its dispatcher and broadcaster through provider lambdas. Device-side frames are sealed and
 * opened with the key set held by `TestPhone`'s handshake.
 */
package app.host.remote

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.crypto.RemoteKeyParty
import app.host.remote.crypto.openRemoteFrame
import app.host.remote.crypto.sealRemoteFrame
import app.host.remote.ops.RemoteOperationChannel
import app.host.remote.transport.RelayOperationClient.SendFrameBody
import app.host.session.ApprovalService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteOperationErrorCode
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.relay.RelayStandIn

class RemoteSessionFlowTest {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }
    /**
     * Started when the instance is built and closed in `tearDown`, so each test has a live relay
     * endpoint to enable the host with.
     */
    private val relay = RelayStandIn().start()
    private val broadcaster = RealtimeBroadcaster()
    private val db = tempDatabase()
    /**
     * The providers give the runtime the dispatcher for relayed operations and the broadcaster
     * whose events it forwards to sessions, both on this test's database and broadcaster.
     */
    private val runtime = RemoteRuntime(db).apply {
        dispatcherProvider = { hostDispatcher(db, broadcaster) }
        broadcasterProvider = { broadcaster }
    }

    @AfterTest
    fun tearDown() {
        // The runtime is shut down first, while the relay it talks to is still running.
        kotlinx.coroutines.runBlocking { runtime.shutdown() }
        relay.close()
    }

    @Test
    fun `enable, handshake, encrypted operation and events over the relay, device actions and disable`() = testApplication {
        application {
            install(ContentNegotiation) { json(json) }
            routing {
                remoteRoutes(runtime)
                remoteHandshakeRoutes(runtime)
            }
        }
        suspend fun post(path: String, body: String) = client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Encodes a typed body with the shared JSON settings and posts it through the text
        // overload above.
        suspend fun <T> post(path: String, serializer: KSerializer<T>, body: T) = post(path, json.encodeToString(serializer, body))
        suspend fun <T> HttpResponse.read(serializer: KSerializer<T>): T = json.decodeFromString(serializer, bodyAsText())

        // Enable with the relay; the desktop pairs the phone for remote use.
        assertEquals(HttpStatusCode.OK, post("/api/remote/enable", """{"relayEndpoint":"${relay.endpoint}"}""").status)
        // Called after enabling, so it returns the host identity the handshake is checked against.
        val identity = runtime.ensureForPairing()!!
        val phone = TestPhone()
        // The device is paired with remote access and its public key, which the handshake needs.
        runtime.pairDevice(phone.deviceId, "Phone", remoteAllowed = true, devicePublicKeyB64 = phone.publicB64)

        // Handshake: initiation, then confirmation, leaves an ACTIVE session.
        val handshake = phone.Handshake()
        val initiation = post("/api/remote/handshake/initiation", RemoteHandshakeInitiation.serializer(), handshake.initiation)
        assertEquals(HttpStatusCode.OK, initiation.status)
        val hostResponse = initiation.read(RemoteHandshakeResponse.serializer())
        // The phone checks the host response against the host's public identity key and builds its
        // confirmation from it.
        val confirmation = handshake.confirm(hostResponse, identity.publicIdentityKey)
        val accepted = post("/api/remote/handshake/confirmation", RemoteHandshakeConfirmation.serializer(), confirmation)
            .read(RemoteHandshakeAccepted.serializer())
        // The phone's key set takes the key id from the acceptance, which the frames it seals
        // carry.
        val deviceKeys = handshake.keySet.copy(epochKeyId = accepted.sessionKey.keyId)
        val sessions = json.parseToJsonElement(client.get("/api/remote/sessions").bodyAsText()).jsonArray
        // After confirmation the runtime lists exactly one session, in the ACTIVE state.
        assertEquals("ACTIVE", sessions.single().jsonObject["state"]!!.jsonPrimitive.content)

        // An encrypted GET /conversations goes device -> relay -> host loop -> dispatcher and back.
        val request = RemoteOperationRequestDto("op-1", "idem-1", "GET", "/conversations", null, "corr-1", Clock.System.now() + 1.minutes)
        // The request is sealed as the device with sequence 1, addressed to the host id, with
        // correlation and idempotency ids matching the request's own.
        val sealed = sealRemoteFrame(
            deviceKeys, RemoteKeyParty.DEVICE,
            RemoteEncryptedFrame(
                sessionId = handshake.sessionId, destinationId = identity.hostId, frameType = RemoteFrameType.OPERATION_REQUEST,
                sequence = 1, correlationId = "corr-1", idempotencyKey = "idem-1", expiry = Clock.System.now() + 1.minutes,
                keyId = "", nonceB64 = "", ciphertextB64 = "",
            ),
            json.encodeToString(RemoteOperationRequestDto.serializer(), request).encodeToByteArray(),
        )
        // The frame is posted straight to the relay as the phone would send it: from DEVICE to
        // HOST, with the whole sealed frame as JSON bytes in the ciphertext field.
        HttpClient(CIO).use { http ->
            http.post("${relay.endpoint}/frames") {
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        SendFrameBody.serializer(),
                        SendFrameBody(
                            handshake.sessionId, "DEVICE", phone.deviceId, "HOST", identity.hostId, sealed.frameType.name,
                            sealed.sequence, json.encodeToString(RemoteEncryptedFrame.serializer(), sealed).encodeToByteArray(),
                            "corr-1", "idem-1", sealed.expiry,
                        ),
                    ),
                )
            }
        }
        // Waits up to 20,000 ms for exactly one frame addressed to this phone and session, then
        // opens it as coming from the host party.
        suspend fun receive(): Pair<RemoteEncryptedFrame, String> {
            val body = relay.take("DEVICE", phone.deviceId, handshake.sessionId, 20_000).single()
            val frame = json.decodeFromString(RemoteEncryptedFrame.serializer(), body.ciphertext.decodeToString())
            return frame to openRemoteFrame(deviceKeys, RemoteKeyParty.HOST, frame).decodeToString()
        }
        // The host's reply is an OPERATION_RESPONSE; its status 200 and correlation id `corr-1`
        // show the dispatcher answered this request.
        val (responseFrame, responseJson) = receive()
        assertEquals(RemoteFrameType.OPERATION_RESPONSE, responseFrame.frameType)
        val response = json.decodeFromString(RemoteOperationResponseDto.serializer(), responseJson)
        assertEquals(200, response.status, responseJson)
        assertEquals("corr-1", response.correlationId)
        assertTrue(json.parseToJsonElement(response.bodyJson!!) is kotlinx.serialization.json.JsonArray)

        // Broadcaster events reach the active session encrypted.
        broadcaster.broadcast(EventEnvelope(EventType.HEARTBEAT, Clock.System.now(), EventPayload.Heartbeat))
        val (eventFrame, eventJson) = receive()
        assertEquals(RemoteFrameType.REALTIME_EVENT, eventFrame.frameType)
        assertTrue("HEARTBEAT" in eventJson)

        // Suspend closes the device's sessions; a stale revision conflicts; revoke blocks new handshakes.
        val before = runtime.listTrustedDevices().single().revision
        // Suspending with the current revision and key `k1` reports the SUSPENDED state with
        // `changed` set.
        val suspended = json.parseToJsonElement(
            post("/api/remote/devices/${phone.deviceId}/suspend", """{"expectedRevision":$before,"idempotencyKey":"k1"}""").bodyAsText(),
        ).jsonObject
        assertEquals("SUSPENDED", suspended["state"]!!.jsonPrimitive.content)
        assertTrue(suspended["changed"]!!.jsonPrimitive.boolean)
        // The suspension closed the device's only session.
        assertEquals(0, runtime.listSessions().size)
        // `before` predates the suspension, which raised the revision, so the resume conflicts
        // with 409.
        assertEquals(
            HttpStatusCode.Conflict,
            post("/api/remote/devices/${phone.deviceId}/resume", """{"expectedRevision":$before,"idempotencyKey":"k2"}""").status,
        )
        val current = runtime.listTrustedDevices().single().revision
        assertEquals(HttpStatusCode.OK, post("/api/remote/devices/${phone.deviceId}/resume", """{"expectedRevision":$current,"idempotencyKey":"k3"}""").status)
        val resumed = runtime.listTrustedDevices().single()
        // The resume with the current revision makes the device usable again.
        assertTrue(resumed.isUsable)
        assertEquals(HttpStatusCode.OK, post("/api/remote/devices/${phone.deviceId}/revoke", """{"expectedRevision":${resumed.revision},"idempotencyKey":"k4"}""").status)
        // After the revoke, a brand-new handshake is refused with 403 and the DEVICE_REVOKED code.
        val refused = post("/api/remote/handshake/initiation", RemoteHandshakeInitiation.serializer(), phone.Handshake().initiation)
        assertEquals(HttpStatusCode.Forbidden, refused.status)
        assertEquals(RemoteHandshakeFailureCode.DEVICE_REVOKED, refused.read(RemoteHandshakeFailure.serializer()).code)

        // Disable turns remote off.
        assertEquals(HttpStatusCode.NoContent, client.post("/api/remote/disable").status)
        val status = json.parseToJsonElement(client.get("/api/remote/status").bodyAsText()).jsonObject
        assertEquals(false, status["enabled"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun `the channel decides an approval as the session's device only while its remote approvals are on`() = runBlocking {
        runtime.enable(relay.endpoint)
        val identity = runtime.ensureForPairing()!!
        val phone = TestPhone()
        // Remote approvals are on for the first decision; they are turned off by re-pairing
        // further down.
        runtime.pairDevice(phone.deviceId, "Phone", remoteAllowed = true, remoteApprovals = true, devicePublicKeyB64 = phone.publicB64)
        val handshake = phone.Handshake()
        val response = (runtime.handleHandshakeInitiation(handshake.initiation) as HandshakeResponseResult.Responded).response
        val accepted = runtime.handleHandshakeConfirmation(handshake.confirm(response, identity.publicIdentityKey)) as HandshakeConfirmResult.Accepted
        // The session is accepted as negotiated in the response.
        assertEquals(response.acceptedCapabilities, accepted.accepted.acceptedCapabilities)
        // The session's expiry is no later than now plus the lifetime the host offered in its
        // response.
        assertTrue(accepted.accepted.sessionExpiresAt <= Clock.System.now() + response.acceptedLifetimeSeconds.seconds)
        val keys = handshake.keySet.copy(epochKeyId = accepted.accepted.sessionKey.keyId)
        // The channel is built directly over the runtime's session manager, so frames handed to it
        // skip the relay.
        val channel = RemoteOperationChannel(runtime.sessionManager, hostDispatcher(db, broadcaster))
        // Uses the same database as the channel's dispatcher, so the approvals it creates are the
        // ones the decide operation finds.
        val approvals = ApprovalService(ApprovalRequestRepository(db))
        // Each call creates a new approval and sends its decision in a frame with the given
        // sequence; the two calls use 1 and 2 because a sequence opens only once per session.
        suspend fun decide(sequence: Long): RemoteOperationResponseDto {
            val id = (approvals.request("COMMIT", "t-$sequence", "agent-1", "Commit") as ApprovalService.Result.Ok).value.id
            val request = RemoteOperationRequestDto(
                "op-$sequence", "idem-$sequence", "POST", "/approvals/$id/decide", """{"decision":"APPROVED"}""", "c", Clock.System.now() + 1.minutes,
            )
            val header = RemoteEncryptedFrame(
                sessionId = handshake.sessionId, frameType = RemoteFrameType.OPERATION_REQUEST, sequence = sequence,
                expiry = Clock.System.now() + 1.minutes, keyId = "", nonceB64 = "", ciphertextB64 = "",
            )
            val sealed = sealRemoteFrame(keys, RemoteKeyParty.DEVICE, header, json.encodeToString(RemoteOperationRequestDto.serializer(), request).encodeToByteArray())
            // `handle` returns the sealed reply frame for the request, which the phone opens as
            // coming from the host.
            val reply = channel.handle(phone.deviceId, sealed)!!
            return json.decodeFromString(RemoteOperationResponseDto.serializer(), openRemoteFrame(keys, RemoteKeyParty.HOST, reply).decodeToString())
        }

        val decided = decide(1)
        assertEquals(200, decided.status, decided.bodyJson)
        // The approval is recorded as decided by the session's device id.
        assertEquals(phone.deviceId, json.parseToJsonElement(decided.bodyJson!!).jsonObject["decidedBy"]!!.jsonPrimitive.content)
        // Pairing the same device again without `remoteApprovals` turns remote approvals off while
        // the session stays open.
        runtime.pairDevice(phone.deviceId, "Phone", remoteAllowed = true, devicePublicKeyB64 = phone.publicB64)
        // The frame still opens and reaches the dispatcher, which refuses the decision with
        // PERMISSION_DENIED.
        assertEquals(RemoteOperationErrorCode.PERMISSION_DENIED, decide(2).errorCode)
    }
}
