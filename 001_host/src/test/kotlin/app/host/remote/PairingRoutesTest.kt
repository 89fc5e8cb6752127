/*
 * Tests the pairing and remote-handshake HTTP surface against one RemoteRuntime on a temporary
 * database and a shared PairingTokenIssuer, with TestPhone playing the device. Each test builds
 * its own Ktor test application; pairingListener mounts the trusted-device gate ahead of pairing,
 * a health probe and the handshake. The tests cover the pairing payload, token-bound device
 * registration, the handshake being withheld until the desktop grants remote access, and the
 * gate's checks on signature, timestamp and nonce.
 */
package app.host.remote

import app.shared.contracts.http.PairingDeviceRegistrationRequest
import app.shared.contracts.http.RemoteHandshakeInitiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PairingRoutesTest {
    /**
     * The same Json settings serve the server's content negotiation and the test's own encoding
     * and parsing, so both sides agree on defaults, unknown keys and the "kind" discriminator.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }
    private val runtime = RemoteRuntime(tempDatabase())
    private val tokens = PairingTokenIssuer()

    /**
     * The pairing listener's surface: the device gate in front of pairing, a gated probe (the
     * listener mounts healthRoutes, which reads HostRuntime) and the handshake.
     */
    private fun ApplicationTestBuilder.pairingListener() {
        application {
            install(ContentNegotiation) { json(json) }
            installTrustedDeviceGate(runtime)
            routing {
                pairingDeviceRoute(runtime, tokens)
                get("/api/health") { call.respondText("ok") }
                remoteHandshakeRoutes(runtime)
            }
        }
    }

    @Test
    fun `payload is 503 without a pairing port and carries host identity, LAN address and token otherwise`() = testApplication {
        // The port lambda reads this var on each request, so the same route answers 503 first and
        // then a payload.
        var port: Int? = null
        application {
            install(ContentNegotiation) { json(json) }
            routing { pairingPayloadRoute(runtime, tokens, { "Desk" }, { port }, { "192.168.1.20" }) }
        }
        val unavailable = client.get("/api/pairing/payload")
        assertEquals(HttpStatusCode.ServiceUnavailable, unavailable.status)
        // With no port, the body carries the PAIRING_UNAVAILABLE code.
        assert("PAIRING_UNAVAILABLE" in unavailable.bodyAsText())

        port = 4321
        val payload = json.parseToJsonElement(client.get("/api/pairing/payload").bodyAsText()).jsonObject
        val identity = assertNotNull(runtime.ensureForPairing())
        // The payload's host id and key must match the identity the runtime holds for pairing.
        assertEquals(identity.hostId, payload["hostId"]!!.jsonPrimitive.content)
        assertEquals(identity.publicIdentityKey, payload["publicKeyB64"]!!.jsonPrimitive.content)
        assertEquals("192.168.1.20", payload["host"]!!.jsonPrimitive.content)
        assertEquals(4321, payload["port"]!!.jsonPrimitive.int)
        // The payload hands out whichever token the issuer currently holds.
        assertEquals(tokens.current(), payload["pairingToken"]!!.jsonPrimitive.content)
    }

    @Test
    fun `pairing with the current token registers the device and rotates the token, a reused, wrong or forged one is 403`() = testApplication {
        pairingListener()
        val identity = assertNotNull(runtime.ensureForPairing())
        val phone = TestPhone()
        val token = tokens.current()
        // Sends the registration as JSON encoded with the shared Json settings.
        suspend fun register(body: PairingDeviceRegistrationRequest) = client.post("/api/pairing/devices") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(PairingDeviceRegistrationRequest.serializer(), body))
        }

        val request = phone.registration(identity.hostId, identity.fingerprint, token)
        // Registering with the current token stores the device under the phone's public key and
        // replaces the issuer's token.
        assertEquals(HttpStatusCode.OK, register(request).status)
        val device = assertNotNull(runtime.repository.getTrustedDevice(phone.deviceId))
        assertEquals(phone.publicB64, device.devicePublicKeyB64)
        assertNotEquals(token, tokens.current())
        // The same phone retrying with the consumed token is answered again.
        assertEquals(HttpStatusCode.OK, register(request).status)

        val other = TestPhone()
        // A different phone is refused both with the consumed token and with a made-up one.
        assertEquals(HttpStatusCode.Forbidden, register(other.registration(identity.hostId, identity.fingerprint, token)).status)
        assertEquals(HttpStatusCode.Forbidden, register(other.registration(identity.hostId, identity.fingerprint, "wrong")).status)
        // Changing displayName after the request is built is refused, even with the current token.
        val forged = other.registration(identity.hostId, identity.fingerprint, tokens.current()).copy(displayName = "Forged")
        assertEquals(HttpStatusCode.Forbidden, register(forged).status)
        // None of the refused attempts stored the other phone.
        assertEquals(null, runtime.repository.getTrustedDevice(other.deviceId))
    }

    @Test
    fun `a phone paired through the pairing port gets a handshake only once the desktop allows it remote access`() = testApplication {
        // The pairing and handshake routes of the pairing listener beside the desktop's remote routes.
        application {
            install(ContentNegotiation) { json(json) }
            routing {
                pairingDeviceRoute(runtime, tokens)
                remoteHandshakeRoutes(runtime)
                remoteRoutes(runtime)
            }
        }
        // Remote access is enabled with a relay endpoint; this application mounts no device gate,
        // so the desktop routes are called directly.
        runtime.enable("http://127.0.0.1:9")
        val identity = assertNotNull(runtime.ensureForPairing())
        val phone = TestPhone()
        client.post("/api/pairing/devices") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(PairingDeviceRegistrationRequest.serializer(), phone.registration(identity.hostId, identity.fingerprint, tokens.current())))
        }
        suspend fun handshake() = client.post("/api/remote/handshake/initiation") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(RemoteHandshakeInitiation.serializer(), phone.Handshake().initiation))
        }

        // A freshly paired phone is refused the handshake with REMOTE_NOT_AUTHORIZED, which
        // httpStatus answers as 403.
        val refused = handshake()
        assertEquals(HttpStatusCode.Forbidden, refused.status)
        assert("REMOTE_NOT_AUTHORIZED" in refused.bodyAsText())
        // Grants remote access and approvals through the desktop route, which re-pairs the device
        // with its existing key.
        suspend fun allow() = client.post("/api/remote/devices/${phone.deviceId}/remote-access") {
            contentType(ContentType.Application.Json)
            setBody("""{"remoteAllowed":true,"remoteApprovals":true}""")
        }
        assertEquals(HttpStatusCode.OK, allow().status)
        assertEquals(HttpStatusCode.OK, handshake().status)

        // Revoking with the device's current revision makes it unusable, so a further grant is
        // refused with 409 and the device stays revoked.
        runtime.revokeDevice(phone.deviceId, runtime.repository.getTrustedDevice(phone.deviceId)!!.revision, "revoke-1")
        assertEquals(HttpStatusCode.Conflict, allow().status)
        assert(runtime.repository.getTrustedDevice(phone.deviceId)!!.isRevoked)
    }

    @Test
    fun `gate passes a signed request and refuses a bad signature, a stale timestamp and a replayed nonce`() = testApplication {
        pairingListener()
        val phone = TestPhone()
        // The device is registered with the phone's key, so only requests signed by that key can
        // pass the gate.
        runtime.pairDevice(phone.deviceId, "Phone", devicePublicKeyB64 = phone.publicB64)
        suspend fun health(headers: Map<String, String>) =
            client.get("/api/health") { headers.forEach { (k, v) -> header(k, v) } }.status

        val signed = phone.signedHeaders("GET", "/api/health")
        assertEquals(HttpStatusCode.OK, health(signed))
        // Replaying the exact same headers is refused because the nonce has already been used.
        assertEquals(HttpStatusCode.Unauthorized, health(signed), "replayed nonce")
        // A new TestPhone with the same device id signs with a different key, so the signature
        // does not verify.
        val forged = TestPhone(phone.deviceId).signedHeaders("GET", "/api/health")
        assertEquals(HttpStatusCode.Unauthorized, health(forged), "signed by another key")
        // A timestamp ten minutes old is refused as stale.
        val stale = phone.signedHeaders("GET", "/api/health", timestamp = System.currentTimeMillis() - 10 * 60_000)
        assertEquals(HttpStatusCode.Unauthorized, health(stale), "stale timestamp")
        // A request with no signing headers at all is refused as 401.
        assertEquals(HttpStatusCode.Unauthorized, health(emptyMap()), "unsigned")
    }
}
