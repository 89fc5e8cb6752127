/*
 * Drives the account routes end to end over HTTP, with EntraStandIn and ControlPlaneStandIn
 * servers answering for the identity provider and the control plane. Each test instance builds one
 * temp directory, database, credential store, licence gate and AccountAuthCoordinator. It mounts
 * only accountAuthRoutes and stops both servers afterwards. Sign-in runs in the real order: start
 * returns an authorization URL, a non-redirecting client plays the browser through the authorize
 * page to the loopback callback, and the status route is polled until it reports signedIn.
 * EntraRoutingExecutor rewrites outgoing AUTHORITY calls so they reach the local identity server.
 */
package app.host.account

import app.host.backup.BackupService
import app.host.license.CommercialGate
import app.host.license.LicenseState
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.KtorHttpExecutor
import app.host.module.auth.TrustedEndpoint
import app.host.persistence.Database
import app.host.security.InMemoryCredentialStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.controlplane.ControlPlaneStandIn
import stubs.entra.EntraStandIn

/** Account jobs through the mounted routes, against the Entra and control-plane stand-ins. */
class AccountAuthRoutesTest {
    /**
     * Holds the database file and the backups folder; tearDown deletes it.
     */
    private val dir = Files.createTempDirectory("account-test").toFile()
    private val entra = EntraStandIn().also { it.start() }
    /**
     * ControlPlaneStandIn takes the identity server as an argument, so it must be built after it;
     * both are started as soon as the test instance is created.
     */
    private val cp = ControlPlaneStandIn(entra).also { it.start() }
    /**
     * Redirects are not followed, so browse can assert the 302 from the authorize page and then
     * request its Location itself.
     */
    private val browser = HttpClient(CIO) { followRedirects = false }
    private val db = Database.open(File(dir, "host.db").path)
    /**
     * Adoption writes its backups under the backups folder; the sign-in test expects exactly one
     * file there afterwards.
     */
    private val adoption = AdoptionService(db, BackupService(db, File(dir, "backups")))
    private val store = InMemoryCredentialStore()
    private val gate = CommercialGate()
    /**
     * One coordinator serves every request in a test. localTenantId fixes the local workspace to
     * local-tenant. browserOpen does nothing because browse performs the browser's steps itself.
     */
    private val coordinator = AccountAuthCoordinator(
        config = EntraHostConfig(authority = AUTHORITY, clientId = "client-1", cpBaseUrl = cp.baseUrl),
        credentialStore = store,
        httpExecutor = EntraRoutingExecutor(KtorHttpExecutor(HttpClient(CIO)), entra.baseUrl),
        adoptionService = adoption,
        localTenantId = { "local-tenant" },
        commercialGate = gate,
        browserOpen = {},
    )

    @AfterTest
    fun tearDown() {
        // Stops the control plane before the identity server, the reverse of the order in which
        // they were started.
        cp.stop()
        entra.stop()
        dir.deleteRecursively()
    }

    /** Sends Entra calls (the real authority host is not reachable here) to the Entra stand-in. */
    private class EntraRoutingExecutor(private val delegate: HttpExecutor, private val entraBase: String) : HttpExecutor {
        /**
         * Swaps the AUTHORITY prefix for the local base and keeps the rest of the URL. For
         * example, AUTHORITY + "/token" becomes entraBase + "/token", paired with 127.0.0.1. Any
         * other URL, such as the control plane's, passes through unchanged.
         */
        private fun route(endpoint: TrustedEndpoint) =
            if (endpoint.url.startsWith(AUTHORITY)) TrustedEndpoint(entraBase + endpoint.url.removePrefix(AUTHORITY), "127.0.0.1") else endpoint

        /**
         * Each method routes the endpoint first and then delegates, so form bodies, JSON bodies
         * and headers pass through untouched.
         */
        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>): HttpResponseResult =
            delegate.postForm(route(endpoint), formBody, extraHeaders)

        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>): HttpResponseResult =
            delegate.get(route(endpoint), extraHeaders)

        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>): HttpResponseResult =
            delegate.postJson(route(endpoint), jsonBody, extraHeaders)
    }

    /**
     * Each test gets a fresh application with JSON content negotiation and only the account
     * routes, but shares this instance's coordinator, store and database.
     */
    private fun routesTest(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            install(ContentNegotiation) { json() }
            routing { accountAuthRoutes(coordinator) }
        }
        block()
    }

    /**
     * Parses a body as a JSON object; an array or non-JSON body throws, so routes that return
     * lists are parsed with jsonArray instead.
     */
    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject
    /**
     * getValue throws when the field is absent, so a missing field fails the test and names the
     * field.
     */
    private fun JsonObject.str(name: String) = getValue(name).jsonPrimitive.content

    /** What the user's browser does: the authorize page signs in and redirects to the loopback callback. */
    private suspend fun browse(authorizationUrl: String) {
        // The authorization URL begins with AUTHORITY; the same prefix swap EntraRoutingExecutor
        // uses sends the request to the local server.
        val authorize = browser.get(entra.baseUrl + authorizationUrl.removePrefix(AUTHORITY))
        assertEquals(302, authorize.status.value)
        // The Location header leads to the host's loopback callback, which must answer 200; the
        // signed-in state is then read by polling rather than assumed.
        assertEquals(200, browser.get(assertNotNull(authorize.headers[HttpHeaders.Location])).status.value)
    }

    /** The status route takes the client's last attempt id (any 64-hex id when it has none). */
    private suspend fun ApplicationTestBuilder.status(attemptId: String = "0".repeat(64)) =
        client.get("/api/account/auth/status?attemptId=$attemptId").json()

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds plus request time), and returns the
     * first status whose state matches. It uses the default zero attempt id.
     */
    private suspend fun ApplicationTestBuilder.awaitStatus(state: String): JsonObject {
        repeat(200) {
            val current = status()
            if (current.str("state") == state) return current
            delay(25)
        }
        fail("status never became $state")
    }

    /**
     * Start, browse, then wait: returns the signedIn status object, whose personalWorkspaceId
     * several tests reuse.
     */
    private suspend fun ApplicationTestBuilder.signIn(): JsonObject {
        browse(client.post("/api/account/auth/start").json().str("authorizationUrl"))
        return awaitStatus("signedIn")
    }

    /** Sign-out is refused (409) until the completing sign-in has finished its licence refresh. */
    private suspend fun afterCompletion(request: suspend () -> HttpResponse): HttpResponse {
        // Retries only while the answer is a 409 carrying AUTH_COMPLETION_IN_PROGRESS, with the
        // same 200 × 25 ms limit. Any other status is returned at once, and a 409 with a different
        // code fails immediately.
        repeat(200) {
            val response = request()
            if (response.status.value != 409) return response
            assertEquals("AUTH_COMPLETION_IN_PROGRESS", response.json().str("code"))
            delay(25)
        }
        fail("sign-in never finished completing")
    }

    /**
     * The default key adds System.nanoTime, so every call sends a distinct Idempotency-Key and no
     * two requests are taken as repeats; passing null leaves the header out.
     */
    private suspend fun ApplicationTestBuilder.postJson(path: String, body: String, key: String? = "k-" + System.nanoTime()) =
        client.post(path) {
            contentType(ContentType.Application.Json)
            if (key != null) header("Idempotency-Key", key)
            setBody(body)
        }

    @Test
    fun `sign-in completes through the loopback callback, adopts the local workspace and finds no licence`() = routesTest {
        // Without attemptId the status route answers 400; with the zero id it simply reports the
        // current state.
        assertEquals(400, client.get("/api/account/auth/status").status.value)
        assertEquals("signedOut", status().str("state"))
        val start = client.post("/api/account/auth/start").json()
        // Asking with the attempt's own id shows authenticating and echoes that id back as
        // loginAttemptId.
        val authenticating = status(start.str("attemptId"))
        assertEquals("authenticating", authenticating.str("state"))
        assertEquals(start.str("attemptId"), authenticating.str("loginAttemptId"))

        browse(start.str("authorizationUrl"))
        val signedIn = awaitStatus("signedIn")
        assertEquals("Stand-in User", signedIn.str("displayName"))
        val workspace = signedIn.str("personalWorkspaceId")
        // Completion maps local-tenant to the new personal workspace and leaves one backup file
        // behind.
        assertEquals(workspace, adoption.mappingFor("local-tenant")?.cloudTenantId)
        assertEquals(1, File(dir, "backups").listFiles()?.size)
        // A stored access credential shows that the session was persisted in the credential store.
        assertNotNull(store.retrieveByProviderId("colter-account-access"))
        // The stand-in publishes no licence key and refuses every licence.
        assertEquals(LicenseState.UNLICENSED, gate.currentState().state)
    }

    @Test
    fun `cancel ends the attempt, refuses a bad id and reports a newer attempt`() = routesTest {
        val attemptId = client.post("/api/account/auth/start").json().str("attemptId")
        // A malformed id is a 400; a well-formed 64-character id that is not the current attempt
        // is a 409 with AUTH_ATTEMPT_CHANGED.
        assertEquals(400, postJson("/api/account/auth/cancel", """{"attemptId":"nope"}""").status.value)
        val changed = postJson("/api/account/auth/cancel", """{"attemptId":"${"f".repeat(64)}"}""")
        assertEquals(409, changed.status.value)
        assertEquals("AUTH_ATTEMPT_CHANGED", changed.json().str("code"))
        // Cancelling the real attempt succeeds once, a repeat reports not_active, and the state
        // falls back to signedOut.
        assertEquals("cancelled", postJson("/api/account/auth/cancel", """{"attemptId":"$attemptId"}""").json().str("status"))
        assertEquals("not_active", postJson("/api/account/auth/cancel", """{"attemptId":"$attemptId"}""").json().str("status"))
        assertEquals("signedOut", status().str("state"))
    }

    @Test
    fun `profile, workspace, tenants, one tenant and its memberships come from the control plane`() = routesTest {
        val workspaceId = signIn().str("personalWorkspaceId")
        assertTrue(client.get("/api/account/profile").json().getValue("emailVerified").jsonPrimitive.boolean)
        assertEquals("OWNER", client.get("/api/account/workspace").json().str("role"))
        val tenants = Json.parseToJsonElement(client.get("/api/account/tenants").bodyAsText()).jsonArray
        assertEquals(listOf(workspaceId), tenants.map { it.jsonObject.str("tenantId") })
        assertEquals("PERSONAL", client.get("/api/account/tenants/$workspaceId").json().str("tenantType"))
        val members = Json.parseToJsonElement(client.get("/api/account/tenants/$workspaceId/memberships").bodyAsText()).jsonArray
        assertEquals("OWNER", members.single().jsonObject.str("role"))
        // An id outside the caller's tenants yields 404 with TENANT_NOT_FOUND.
        val unknown = client.get("/api/account/tenants/other")
        assertEquals(404, unknown.status.value)
        assertEquals("TENANT_NOT_FOUND", unknown.json().str("code"))
    }

    @Test
    fun `an invitation made by one account is accepted by another`() = routesTest {
        val ownerWorkspace = signIn().str("personalWorkspaceId")
        val path = "/api/account/tenants/$ownerWorkspace/invitations"
        val body = """{"email":"second@example.test","role":"MEMBER"}"""
        // Creating an invitation requires an Idempotency-Key; without one the error message names
        // the header.
        val noKey = postJson(path, body, key = null)
        assertEquals(400, noKey.status.value)
        assertEquals("Idempotency-Key header is required", noKey.json().str("message"))
        // The raw token is kept across the logout and handed to the second account below.
        val rawToken = postJson(path, body).json().str("rawToken")
        // afterCompletion waits out the 409 while the first sign-in is still finishing, so the
        // logout is not refused.
        assertEquals(204, afterCompletion { client.post("/api/account/auth/logout") }.status.value)

        // From here the identity server signs in a different user, so the next signIn runs under a
        // second account.
        entra.signedInUser = EntraStandIn.User("entra-sub-2", "Second User", "second@example.test")
        // The local workspace is already adopted by the first account.
        assertEquals("LOCAL_WORKSPACE_ADOPTION_CONFLICT", signIn().str("adoptionWarningCode"))
        val accepted = postJson("/api/account/invitations/accept", """{"rawToken":"$rawToken"}""").json()
        assertEquals(ownerWorkspace, accepted.str("tenantId"))
        assertEquals("MEMBER", accepted.str("role"))
        // After acceptance the second account lists two tenants, the accepted one among them.
        assertEquals(2, Json.parseToJsonElement(client.get("/api/account/tenants").bodyAsText()).jsonArray.size)
    }

    @Test
    fun `devices list marks this device and rename checks the name and the expected name`() = routesTest {
        signIn()
        // single() asserts exactly one device, the one this sign-in registered, and current marks
        // it as this device.
        val device = Json.parseToJsonElement(client.get("/api/account/devices").bodyAsText()).jsonArray.single().jsonObject
        assertTrue(device.getValue("current").jsonPrimitive.boolean)
        val rename = "/api/account/devices/${device.str("deviceId")}/rename"
        val name = device.str("friendlyName")
        // The checks in order: a missing key is 400, a control character in the name is
        // VALIDATION_ERROR, a stale expectedName is 409, and only the matching expectedName gets
        // 204.
        assertEquals(400, postJson(rename, """{"name":"Desk","expectedName":"$name"}""", key = null).status.value)
        val badName = postJson(rename, """{"name":"bad\u0007name","expectedName":"$name"}""")
        assertEquals("VALIDATION_ERROR", badName.json().str("code"))
        assertEquals(409, postJson(rename, """{"name":"Desk","expectedName":"stale"}""").status.value)
        assertEquals(204, postJson(rename, """{"name":"Desk","expectedName":"$name"}""").status.value)
        val renamed = Json.parseToJsonElement(client.get("/api/account/devices").bodyAsText()).jsonArray.single().jsonObject
        assertEquals("Desk", renamed.str("friendlyName"))
    }

    @Test
    fun `billing is unpaid - checkout is refused - and only a set subscription can be cancelled`() = routesTest {
        val ws = signIn().str("personalWorkspaceId")
        // A fresh workspace reports billing status NONE before any subscription exists.
        assertEquals("NONE", client.get("/api/account/billing/state?tenantId=$ws").json().str("status"))
        // Checkout of planKey pro is refused with 422 and BILLING_PRODUCT_UNAVAILABLE.
        val checkout = postJson("/api/account/billing/checkout", """{"tenantId":"$ws","planKey":"pro"}""")
        assertEquals(422, checkout.status.value)
        assertEquals("BILLING_PRODUCT_UNAVAILABLE", checkout.json().str("code"))
        assertTrue(client.get("/api/account/billing/portal?tenantId=$ws").json().str("portalUrl").startsWith(cp.baseUrl))
        // Cancelling with no subscription set is a 409.
        assertEquals(409, postJson("/api/account/billing/cancel?tenantId=$ws", "").status.value)

        // Sets an ACTIVE pro subscription directly on the control plane; the next state read
        // reflects it.
        cp.setSubscription(ws, "ACTIVE", "pro", listOf("module-a"))
        assertEquals("ACTIVE", client.get("/api/account/billing/state?tenantId=$ws").json().str("status"))
        // An active subscription makes the host fetch its licence, which the control plane refuses.
        assertEquals(LicenseState.UNLICENSED, gate.currentState().state)
        // With a subscription now set, cancel succeeds and reports CANCELED.
        assertEquals("CANCELED", postJson("/api/account/billing/cancel?tenantId=$ws", "").json().str("status"))
    }

    @Test
    fun `logout clears the stored session and logout-all needs a key`() = routesTest {
        signIn()
        // Read before logout so the test can show that the installation id survives it while the
        // access credential is removed.
        val installationId = store.retrieveByProviderId("colter-installation-id")
        assertEquals(204, afterCompletion { client.post("/api/account/auth/logout") }.status.value)
        assertEquals("signedOut", status().str("state"))
        assertNull(store.retrieveByProviderId("colter-account-access"))
        assertEquals(installationId, store.retrieveByProviderId("colter-installation-id"))

        signIn()
        // logout-all also needs an Idempotency-Key; with one it ends the session and removes the
        // refresh credential as well.
        assertEquals(400, postJson("/api/account/auth/logout-all", "{}", key = null).status.value)
        assertEquals(204, afterCompletion { postJson("/api/account/auth/logout-all", "{}") }.status.value)
        assertNull(store.retrieveByProviderId("colter-account-refresh"))
        assertEquals("signedOut", status().str("state"))
    }

    @Test
    fun `an access token the control plane no longer accepts is refreshed and the call retried`() = routesTest {
        signIn()
        val before = store.retrieveByProviderId("colter-account-access")
        // From here the control plane no longer accepts the stored access token, so the profile
        // call can only return 200 after a refresh and a retry.
        entra.expireAccessTokens()
        assertEquals(200, client.get("/api/account/profile").status.value)
        // A changed stored access value shows that the refresh replaced the token.
        assertNotEquals(before, store.retrieveByProviderId("colter-account-access"))
    }

    @Test
    fun `revoking this device invalidates the local session`() = routesTest {
        signIn()
        val deviceId = Json.parseToJsonElement(client.get("/api/account/devices").bodyAsText()).jsonArray.single().jsonObject.str("deviceId")
        // Revoke without an Idempotency-Key is 400.
        assertEquals(400, client.post("/api/account/devices/$deviceId/revoke").status.value)
        assertEquals(204, postJson("/api/account/devices/$deviceId/revoke", "{}").status.value)
        // After this device is revoked, the next account call answers 401 DEVICE_REVOKED, and the
        // local session is found cleared.
        val profile = client.get("/api/account/profile")
        assertEquals(401, profile.status.value)
        assertEquals("DEVICE_REVOKED", profile.json().str("code"))
        assertEquals("signedOut", status().str("state"))
        assertNull(store.retrieveByProviderId("colter-account-access"))
    }

    private companion object {
        /**
         * The identity-provider base given to the coordinator; EntraRoutingExecutor and browse
         * replace it with the local server's base URL.
         */
        const val AUTHORITY = "https://standin.ciamlogin.com/tenant-1"
    }
}
