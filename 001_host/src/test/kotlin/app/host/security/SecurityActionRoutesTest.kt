/*
 * Drives securityActionRoutes over HTTP through classify, then grant, then execute. Each request
 * body is built from the previous response. bound copies the classified fields, including
 * riskClass, policyVersion and actionHash, into a grant body, and execute adds an autonomy level,
 * the approval id and a run id. The tests check that an approval binds to the classified hash, can
 * be used once, and is refused for a wrong tenant, a missing principal or an approver without
 * authority. The last test adds a ProductionTenantResolver, so the acting tenant comes from stored
 * memberships.
 */
package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SecurityActionRoutesTest {
    /**
     * The body names no tenantId and declares READ_ONLY; the tests check that the routes fill in
     * the tenant and raise the class.
     */
    private val payment = """{"executiveId":"calder","actionType":"payment.send","target":"vendor:acme",
        "contentHash":"h1","purpose":"pay invoice","reversible":true,"requestedRiskClass":"READ_ONLY"}"""

    /**
     * getValue throws NoSuchElementException when a key is absent, so a response missing a field
     * fails the test at once.
     */
    private fun JsonObject.s(k: String) = getValue(k).jsonPrimitive.content

    /** Grant/execute body from a classify answer. */
    private fun bound(classified: JsonObject) = buildJsonObject {
        // Only these eight fields are copied, so the grant and execute bodies carry exactly the
        // bound action and its hash.
        for (k in listOf("executiveId", "tenantId", "actionType", "target", "contentHash", "riskClass", "policyVersion", "actionHash")) {
            put(k, classified.s(k))
        }
    }

    /**
     * Map plus on the two objects keeps the grant fields and appends the three execution fields;
     * on a shared key the right-hand value wins.
     */
    private fun execute(grant: JsonObject, approvalId: String, runId: String) = JsonObject(
        grant + buildJsonObject {
            put("executiveAutonomy", "L1"); put("approvalId", approvalId); put("actionRunId", runId)
        },
    ).toString()

    @Test
    fun `classify, grant and execute a hash-bound approval once`() {
        val f = SecurityFixture()
        val humans = mapOf("owner" to human("u-owner", listOf(HumanRole.OWNER), stepUp = true))
        securityRoutesTest(humans, { securityActionRoutes(f.engine, f.guard, f.audit) }) {
            val classify = client.postAs("/api/security/actions/classify", "owner", payment)
            assertEquals(HttpStatusCode.OK, classify.status)
            val classified = hostJson.parseToJsonElement(classify.bodyAsText()).jsonObject
            // The declared READ_ONLY cannot lower the rule-derived class.
            assertEquals("HIGH_IMPACT", classified.s("riskClass"))
            // payment sends no tenant, so t1 is filled in for the owner by the classify route.
            assertEquals("t1", classified.s("tenantId"))

            val grantBody = bound(classified)
            val grant = client.postAs("/api/security/approvals/grant", "owner", grantBody.toString())
            assertEquals(HttpStatusCode.OK, grant.status, grant.bodyAsText())
            val approvalId = hostJson.parseToJsonElement(grant.bodyAsText()).jsonObject.s("approvalId")

            // The same intent with a changed target classifies to another hash than the approval's.
            val reclassified = hostJson.parseToJsonElement(
                client.postAs("/api/security/actions/classify", "owner", payment.replace("vendor:acme", "vendor:evil")).bodyAsText(),
            ).jsonObject
            // The body carries the new hash with the approval granted for the old one, which
            // yields ACTION_CHANGED.
            val changed = execute(bound(reclassified), approvalId, "run-0")
            val refused = client.postAs("/api/security/actions/execute", "owner", changed)
            assertEquals(HttpStatusCode.Forbidden, refused.status)
            assertTrue("ACTION_CHANGED" in refused.bodyAsText(), refused.bodyAsText())

            // run-1 succeeds after run-0 was refused, so a refused attempt does not use up the
            // approval.
            val first = client.postAs("/api/security/actions/execute", "owner", execute(grantBody, approvalId, "run-1"))
            assertEquals(HttpStatusCode.OK, first.status, first.bodyAsText())
            // A new run id does not help: the approval is spent by its first successful use.
            val second = client.postAs("/api/security/actions/execute", "owner", execute(grantBody, approvalId, "run-2"))
            assertEquals(HttpStatusCode.Forbidden, second.status)
            assertTrue("ALREADY_CONSUMED" in second.bodyAsText(), second.bodyAsText())

            val types = f.audit.listForTenant("t1", 50).map { it.type }
            assertTrue(SecurityAuditType.ACTION_PROPOSAL in types && SecurityAuditType.APPROVAL_GRANT in types)
            // Exactly one ACTION_EXECUTION despite three execute calls, so refused executions
            // write no execution entry.
            assertEquals(1, types.count { it == SecurityAuditType.ACTION_EXECUTION })
        }
    }

    @Test
    fun `a non-member tenant, a missing principal and a role without authority are refused`() {
        val f = SecurityFixture()
        val humans = mapOf(
            "owner" to human("u-owner", listOf(HumanRole.OWNER), stepUp = true),
            "auditor" to human("u-aud", listOf(HumanRole.AUDITOR), stepUp = true),
        )
        securityRoutesTest(humans, { securityActionRoutes(f.engine, f.guard, f.audit) }) {
            // The replace inserts "tenantId":"t2" right after executiveId, and the owner is not a
            // member of t2.
            val other = payment.replace("\"executiveId\":\"calder\"", "\"executiveId\":\"calder\",\"tenantId\":\"t2\"")
            val wrong = client.postAs("/api/security/actions/classify", "owner", other)
            assertEquals(HttpStatusCode.Forbidden, wrong.status)
            assertTrue("WRONG_TENANT" in wrong.bodyAsText())
            // The denial is filed under the requested tenant t2, where it is the only entry.
            assertEquals(SecurityAuditType.POLICY_DENIAL, f.audit.listForTenant("t2", 5).single().type)

            // A null caller sends the request without a signed-in human.
            assertEquals(HttpStatusCode.Unauthorized, client.postAs("/api/security/actions/classify", null, payment).status)

            val classified = hostJson.parseToJsonElement(
                client.postAs("/api/security/actions/classify", "owner", payment).bodyAsText(),
            ).jsonObject
            // The auditor has a fresh step-up, so the APPROVAL_DENIED here comes from the role
            // alone.
            val byAuditor = client.postAs("/api/security/approvals/grant", "auditor", bound(classified).toString())
            assertEquals(HttpStatusCode.Forbidden, byAuditor.status)
            assertTrue("APPROVAL_DENIED" in byAuditor.bodyAsText())
        }
    }

    @Test
    fun `with a tenant resolver the human acts in the resolved application tenant`() {
        val f = SecurityFixture()
        val repo = TenantMembershipRepository(f.db)
        val now = Clock.System.now()
        repo.upsertTenant(ProvisionedTenant("app-1", "App", "entra-t", now, ProvisionedTenantStatus.ACTIVE))
        repo.upsertPrincipal("u-owner", "entra-t", "Owner")
        repo.upsertMembership(
            TenantMembership("u-owner", "app-1", listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L2, now, now),
        )
        // A membership in a suspended tenant leaves the owner one tenant to act in.
        repo.upsertTenant(ProvisionedTenant("app-old", "Old", "entra-t", now, ProvisionedTenantStatus.SUSPENDED))
        // The owner is an ACTIVE member of app-old too, but the tenant itself is SUSPENDED.
        repo.upsertMembership(
            TenantMembership("u-owner", "app-old", listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L2, now, now),
        )
        // A signed-in principal names its identity tenant and, apart, its application tenants.
        val humans = mapOf(
            "owner" to human("u-owner", listOf(HumanRole.OWNER), tenant = "entra-t", stepUp = true)
                .copy(applicationTenantIds = listOf("app-1")),
            "stranger" to human("u-x", listOf(HumanRole.OWNER), tenant = "entra-t", stepUp = true),
        )
        // The resolver reads the memberships seeded above in the fixture's own database.
        val resolver = ProductionTenantResolver(repo)
        securityRoutesTest(humans, { securityActionRoutes(f.engine, f.guard, f.audit, resolver) }) {
            val classify = client.postAs("/api/security/actions/classify", "owner", payment)
            val classified = hostJson.parseToJsonElement(classify.bodyAsText()).jsonObject
            // The acting tenant resolves to app-1, not the identity tenant entra-t and not the
            // suspended app-old.
            assertEquals("app-1", classified.s("tenantId"))
            val grant = client.postAs("/api/security/approvals/grant", "owner", bound(classified).toString())
            assertEquals(HttpStatusCode.OK, grant.status, grant.bodyAsText())

            val refused = client.postAs("/api/security/actions/classify", "stranger", payment)
            assertEquals(HttpStatusCode.Forbidden, refused.status)
            // stranger is in entra-t with OWNER but has no membership, so no application tenant
            // resolves.
            assertTrue("NO_TENANT" in refused.bodyAsText())
        }
    }
}
