/*
 * Checks the hosted HqAccessAuthorizer behind a Ktor route. The test seeds tenant colter-hq, a
 * principal in identity tenant entra-t and an active OWNER membership in the fixture's database.
 * The route picks the working or the broken authorizer per request from the X-Down header. One app
 * thereby shows admission with the membership's roles, 403 for a signed-in non-member, 401 without
 * a human and 503 when the membership store fails.
 */
package app.host.security

import app.host.hq.HqAccessAuthorizer
import app.host.hq.requireHqAccess
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import kotlinx.datetime.Clock
import kotlin.test.Test
import kotlin.test.assertEquals

class HqAccessTest {
    @Test
    fun `hosted Founder HQ admits members of the application tenant and tells an outage from a denial`() {
        val f = SecurityFixture()
        val repo = TenantMembershipRepository(f.db)
        val now = Clock.System.now()
        repo.upsertTenant(ProvisionedTenant("colter-hq", "Founder HQ", "entra-t", now, ProvisionedTenantStatus.ACTIVE))
        repo.upsertPrincipal("u-founder", "entra-t", "Founder")
        repo.upsertMembership(
            TenantMembership("u-founder", "colter-hq", listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L4, now, now),
        )
        // Only this authorizer is given the fixture's audit log, so the TENANT_ACCESS entry
        // checked below comes from it.
        val authz = HqAccessAuthorizer.hosted(ProductionTenantResolver(repo), audit = f.audit, policyVersion = "sec-1.0")
        // A membership store that is gone: every read throws SQLException.
        val downDb = securityDatabase()
        val unavailable = HqAccessAuthorizer.hosted(ProductionTenantResolver(TenantMembershipRepository(downDb)))
        // The database is closed after the authorizer is built, so the failure shows up on the
        // request path.
        downDb.close()
        val humans = mapOf(
            "founder" to human("u-founder", emptyList(), tenant = "entra-t"),
            "stranger" to human("u-x", listOf(HumanRole.OWNER), tenant = "entra-t"),
        )
        securityRoutesTest(humans, {
            get("/hq/me") {
                val a = if (call.request.headers["X-Down"] != null) unavailable else authz
                // A null context ends the handler; the refusal statuses asserted below are the
                // ones sent in that case.
                val ctx = call.requireHqAccess(a) ?: return@get
                call.respondText("${ctx.tenantId}:${ctx.human.roleMemberships}")
            }
        }) {
            val ok = client.get("/hq/me") { header("X-Test-Human", "founder") }
            assertEquals("colter-hq:[OWNER]", ok.bodyAsText())
            // One admitted request yields exactly one TENANT_ACCESS entry for colter-hq.
            assertEquals(SecurityAuditType.TENANT_ACCESS, f.audit.listForTenant("colter-hq", 5).single().type)
            assertEquals(HttpStatusCode.Forbidden, client.get("/hq/me") { header("X-Test-Human", "stranger") }.status)
            // With no X-Test-Human there is no signed-in human, which gives 401 rather than the
            // 403 for a known stranger.
            assertEquals(HttpStatusCode.Unauthorized, client.get("/hq/me").status)
            val outage = client.get("/hq/me") { header("X-Test-Human", "founder"); header("X-Down", "1") }
            assertEquals(HttpStatusCode.ServiceUnavailable, outage.status)
        }
    }
}
