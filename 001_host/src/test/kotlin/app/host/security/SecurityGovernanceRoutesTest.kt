/*
 * Drives the security governance, action and auth-config routes through securityRoutesTest,
 * picking each caller by name from the humans map, and checks both the HTTP answers and the rows
 * that the fixture's audit service records. The kill-switch test needs its steps in order: engage
 * a freeze, see an approval grant refused, lift the freeze with a stepped-up owner, then see the
 * same grant pass. The governance test covers recording a role change and keeping data exports
 * inside the caller's tenant. The last test compares the auth-config answer with and without a
 * FounderHqAuthConfig.
 */
package app.host.security

import app.shared.domain.HumanRole
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SecurityGovernanceRoutesTest {
    /**
     * Only the owner carries a step-up. All three belong to tenant t1 through the human() default,
     * which the own-tenant and cross-tenant export cases depend on.
     */
    private val humans = mapOf(
        "owner" to human("u-owner", listOf(HumanRole.OWNER), stepUp = true),
        "operator" to human("u-op", listOf(HumanRole.OPERATOR)),
        "auditor" to human("u-aud", listOf(HumanRole.AUDITOR)),
    )
    /**
     * The same grant body is sent while frozen and again after the lift. Its tenantId t1 matches
     * the scopeIds the freeze is engaged for, and the test expects it to be blocked only while
     * that freeze stands.
     */
    private val paymentGrant = """{"executiveId":"calder","tenantId":"t1","actionType":"payment.send",
        "target":"vendor:acme","contentHash":"h1","riskClass":"HIGH_IMPACT","policyVersion":"sec-1.0","actionHash":"x"}"""

    @Test
    fun `an engaged kill switch freezes approvals until a stepped-up lift`() {
        val f = SecurityFixture()
        securityRoutesTest(humans, {
            // Both route sets use one fixture, so the policy engine checks freezes against the
            // same KillSwitchRegistry that the governance routes engage and lift.
            securityGovernanceRoutes(f.killSwitches, f.audit, "sec-1.0")
            securityActionRoutes(f.engine, f.guard, f.audit)
        }) {
            assertEquals(
                HttpStatusCode.Forbidden,
                client.postAs("/api/security/kill-switch/engage", "auditor", """{"switch":"PAYMENT_FREEZE","reason":"r"}""").status,
            )
            // The operator may engage, so the unknown switch name is refused as a bad request
            // rather than as forbidden.
            val bad = client.postAs("/api/security/kill-switch/engage", "operator", """{"switch":"NOPE","reason":"r"}""")
            assertEquals(HttpStatusCode.BadRequest, bad.status)
            // A null caller sends no header, so there is no principal and the call answers 401.
            assertEquals(HttpStatusCode.Unauthorized, client.postAs("/api/security/kill-switch/engage", null, "{}").status)
            // The refused calls are audited under tenant "unknown". With a limit of 1, single()
            // checks that a row is listed and that it is a SECURITY_EVENT.
            assertEquals(SecurityAuditType.SECURITY_EVENT, f.audit.listForTenant("unknown", 1).single().type)

            val engage = client.postAs(
                "/api/security/kill-switch/engage", "operator",
                """{"switch":"PAYMENT_FREEZE","reason":"fraud","scopeIds":["t1"]}""",
            )
            assertEquals(HttpStatusCode.OK, engage.status, engage.bodyAsText())
            val engaged = hostJson.parseToJsonElement(engage.bodyAsText()).jsonObject
            assertEquals("ENGAGED", engaged.getValue("status").jsonPrimitive.content)
            // The freezeId from the engage answer is what the lift calls name.
            val freezeId = engaged.getValue("freezeId").jsonPrimitive.content

            val frozen = client.postAs("/api/security/approvals/grant", "owner", paymentGrant)
            // The owner is stepped up, yet the grant is refused with KILL_SWITCH_ENGAGED while the
            // freeze is engaged.
            assertEquals(HttpStatusCode.Forbidden, frozen.status)
            assertTrue("KILL_SWITCH_ENGAGED" in frozen.bodyAsText(), frozen.bodyAsText())

            val lift = """{"freezeId":"$freezeId","reason":"resolved"}"""
            // The operator could engage but cannot lift without a step-up.
            val noStepUp = client.postAs("/api/security/kill-switch/lift", "operator", lift)
            assertEquals(HttpStatusCode.Forbidden, noStepUp.status)
            assertTrue("STEP_UP_REQUIRED" in noStepUp.bodyAsText())
            val lifted = client.postAs("/api/security/kill-switch/lift", "owner", lift)
            assertEquals(HttpStatusCode.OK, lifted.status, lifted.bodyAsText())
            assertTrue("LIFTED" in lifted.bodyAsText())
            // A second lift of the same freezeId is refused with LIFT_REFUSED, so a freeze is
            // lifted only once.
            val again = client.postAs("/api/security/kill-switch/lift", "owner", lift)
            assertEquals(HttpStatusCode.Forbidden, again.status)
            assertTrue("LIFT_REFUSED" in again.bodyAsText())

            assertEquals(HttpStatusCode.OK, client.postAs("/api/security/approvals/grant", "owner", paymentGrant).status)
            // After the engage and the lift calls, exactly two KILL_SWITCH rows are listed for
            // tenant t1.
            assertEquals(2, f.audit.listForTenant("t1", 50).count { it.type == SecurityAuditType.KILL_SWITCH })
        }
    }

    @Test
    fun `governance changes need a stepped-up owner or operator and exports stay in the own tenant`() {
        val f = SecurityFixture()
        securityRoutesTest(humans, { securityGovernanceRoutes(f.killSwitches, f.audit, "sec-1.0") }) {
            // A ROLE change whose subject is the operator's own user id.
            val change = """{"kind":"ROLE","subject":"u-op","summary":"grant OPERATOR"}"""
            val recorded = client.postAs("/api/security/governance/change", "owner", change)
            assertEquals(HttpStatusCode.OK, recorded.status)
            assertTrue("RECORDED" in recorded.bodyAsText())
            assertTrue(f.audit.listForTenant("t1", 5).any { it.type == SecurityAuditType.ROLE_CHANGE })
            // The operator has an allowed role but no step-up, so the change is refused with
            // STEP_UP_REQUIRED. The auditor's role is refused outright.
            val noStepUp = client.postAs("/api/security/governance/change", "operator", change)
            assertTrue(noStepUp.status == HttpStatusCode.Forbidden && "STEP_UP_REQUIRED" in noStepUp.bodyAsText())
            assertEquals(HttpStatusCode.Forbidden, client.postAs("/api/security/governance/change", "auditor", change).status)

            // An auditor needs no step-up to authorize an export of its own tenant, and the export
            // is audited as DATA_EXPORT.
            val export = client.postAs("/api/security/data-export", "auditor", """{"tenantId":"t1","scope":"audit"}""")
            assertEquals(HttpStatusCode.OK, export.status)
            assertTrue("AUTHORIZED" in export.bodyAsText())
            assertTrue(f.audit.listForTenant("t1", 10).any { it.type == SecurityAuditType.DATA_EXPORT })
            // t2 is not among the auditor's memberships, so the export is refused as CROSS_TENANT.
            val cross = client.postAs("/api/security/data-export", "auditor", """{"tenantId":"t2","scope":"audit"}""")
            assertTrue(cross.status == HttpStatusCode.Forbidden && "CROSS_TENANT" in cross.bodyAsText())
        }
    }

    @Test
    fun `auth config answers configured and unconfigured alike in shape`() {
        val tenant = "11111111-1111-1111-1111-111111111111"
        val config = FounderHqAuthConfig(
            tenant, "22222222-2222-2222-2222-222222222222", "https://login.microsoftonline.com/$tenant",
            "api://33333333-3333-3333-3333-333333333333/control.access",
        )
        // The config route needs no principal, so no humans are mapped.
        securityRoutesTest(emptyMap(), { founderHqAuthRoutes(config) }) {
            val r = client.get("/api/auth/config")
            // The answer must not be cached.
            assertEquals("no-store", r.headers[HttpHeaders.CacheControl])
            val body = hostJson.parseToJsonElement(r.bodyAsText()).jsonObject
            assertEquals("true", body.getValue("configured").jsonPrimitive.content)
            assertEquals(tenant, body.getValue("tenantId").jsonPrimitive.content)
        }
        // Without a config the shape stays the same: configured is false and return_to is still
        // served.
        securityRoutesTest(emptyMap(), { founderHqAuthRoutes(null) }) {
            val body = hostJson.parseToJsonElement(client.get("/api/auth/config").bodyAsText()).jsonObject
            assertEquals("false", body.getValue("configured").jsonPrimitive.content)
            assertEquals("/hq", body.getValue("return_to").jsonPrimitive.content)
        }
    }
}
