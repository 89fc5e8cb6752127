/*
 * Runs protectRoutes inside a Ktor test application, with EntraTokenIssuerStandIn acting as the
 * identity provider that mints and signs tokens. Tokens go through EntraJwtIdentityProvider, which
 * checks them against EntraIdConfig. Accepted and refused logins are written to the fixture's
 * audit log. The tests show that /api/auth/config answers without a token, while other API paths
 * need a valid bearer token. Without an identity provider in hosted mode, every protected call is
 * refused.
 */
package app.host.security

import app.host.protectRoutes
import app.shared.domain.HumanRole
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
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
import io.ktor.server.testing.testApplication
import stubs.entra.EntraTokenIssuerStandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProtectRoutesTest {
    private val tenant = "11111111-1111-1111-1111-111111111111"
    private val api = "44444444-4444-4444-4444-444444444444"
    private val browser = "22222222-2222-2222-2222-222222222222"
    /**
     * A new issuer starts with each test-class instance and is stopped after each test, so minted
     * tokens never cross tests.
     */
    private val entra = EntraTokenIssuerStandIn(tenant).also { it.start() }
    private val config = EntraIdConfig(tenant, api, entra.issuer, entra.jwksUrl, "control.access", browser)

    @AfterTest
    fun stop() = entra.stop()

    /**
     * idp may be null to test the no-provider case, and hosted switches protectRoutes into hosted
     * mode.
     */
    private fun protectedApp(idp: AuthIdentityProvider?, f: SecurityFixture, hosted: Boolean = false, block: suspend io.ktor.server.testing.ApplicationTestBuilder.() -> Unit) =
        testApplication {
            application {
                install(ContentNegotiation) { json(hostJson) }
                routing {
                    // /api/auth/config stays reachable without a token in both tests that call it.
                    founderHqAuthRoutes(null)
                    protectRoutes(idp, f.audit, "sec-1.0", hosted)
                    securityGovernanceRoutes(f.killSwitches, f.audit, "sec-1.0")
                    get("/api/security/probe") { call.respondText("in") }
                }
            }
            block()
        }

    @Test
    fun `bearer tokens are required, validated and audited`() {
        val f = SecurityFixture()
        protectedApp(EntraJwtIdentityProvider(config), f) {
            val export = """{"tenantId":"$tenant","scope":"audit"}"""
            // The request has no token at all. Without an identity, its FAILED_LOGIN entry is
            // filed under the tenant "unknown".
            val none = client.post("/api/security/data-export") { contentType(ContentType.Application.Json); setBody(export) }
            assertEquals(HttpStatusCode.Unauthorized, none.status)
            assertEquals(SecurityAuditType.FAILED_LOGIN, f.audit.listForTenant("unknown", 5).single().type)
            assertEquals(HttpStatusCode.OK, client.get("/api/auth/config").status)

            suspend fun exportWith(token: String) = client.post("/api/security/data-export") {
                bearerAuth(token); contentType(ContentType.Application.Json); setBody(export)
            }
            val good = entra.mint("oid-1", "api://$api", browser, roles = listOf("Auditor"))
            val ok = exportWith(good)
            assertEquals(HttpStatusCode.OK, ok.status, ok.bodyAsText())
            assertTrue("AUTHORIZED" in ok.bodyAsText())
            assertTrue(f.audit.listForTenant(tenant, 10).any { it.type == SecurityAuditType.LOGIN })

            // Another client, a missing scope and a foreign signing key are each refused.
            assertEquals(HttpStatusCode.Unauthorized, exportWith(entra.mint("oid-1", api, "other-client")).status)
            assertEquals(HttpStatusCode.Unauthorized, exportWith(entra.mint("oid-1", api, browser, scopes = listOf("User.Read"))).status)
            val forged = entra.mint("oid-1", api, browser, signingKey = EntraTokenIssuerStandIn.foreignKey())
            assertEquals(HttpStatusCode.Unauthorized, exportWith(forged).status)
            // Worked count: the tokenless call plus the wrong client, the missing scope and the
            // forged key make 4 FAILED_LOGIN entries under "unknown"; the config call adds none.
            assertEquals(4, f.audit.listForTenant("unknown", 10).size)
            // An API path spelled otherwise than routing reads it still needs a token.
            assertEquals(HttpStatusCode.Unauthorized, client.get("/%61pi/security/probe").status)
        }
    }

    @Test
    fun `an mfa sign-in is a step-up, app roles map to human roles, memberships to application tenants`() {
        // Owner maps to a human role and Unknown has no mapping; the amr list carries mfa.
        val token = entra.mint("oid-2", api, browser, roles = listOf("Owner", "Unknown"), amr = listOf("pwd", "mfa"))
        // The applicationTenants lambda receives the token's oid, so this human gets app-of-oid-2.
        val human = EntraJwtIdentityProvider(config, applicationTenants = { listOf("app-of-$it") }).authenticate(token)!!.human
        assertEquals(listOf(HumanRole.OWNER), human.roleMemberships)
        // tenantMemberships holds the directory tenant from the config, kept apart from the
        // application tenants.
        assertEquals(listOf(tenant), human.tenantMemberships)
        assertEquals(listOf("app-of-oid-2"), human.applicationTenantIds)
        // The mfa sign-in counts as a step-up still fresh within a 300-second window.
        assertTrue(human.hasFreshStepUpAuth(kotlinx.datetime.Clock.System.now(), 300))
    }

    @Test
    fun `hosted mode without an identity provider refuses every protected call`() {
        protectedApp(null, SecurityFixture(), hosted = true) {
            val r = client.post("/api/security/data-export")
            assertEquals(HttpStatusCode.Unauthorized, r.status)
            // The body names the no_idp reason, which separates this 401 from a rejected token.
            assertTrue("no_idp" in r.bodyAsText())
            assertEquals(HttpStatusCode.OK, client.get("/api/auth/config").status)
        }
    }
}
