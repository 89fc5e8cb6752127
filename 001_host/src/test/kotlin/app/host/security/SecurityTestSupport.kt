/*
 * Shared scaffolding for the security route tests: a throwaway database, the JSON setup, signed-in
 * humans, the security services wired over one database, and a Ktor test application that turns an
 * X-Test-Human header into a security principal. A test builds a SecurityFixture, mounts routes
 * through securityRoutesTest with a map of named humans, and sends requests with postAs under one
 * of those names.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/** A fresh SQLite database with the full schema. */
fun securityDatabase(): Database =
    Database.open(File(Files.createTempDirectory("security-test").toFile(), "host.db").path)

/** The JSON setup HostApplication installs. */
val hostJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }

/** A human of tenant [tenant] signed in for an hour; [stepUp] means a step-up auth a minute ago. */
fun human(id: String, roles: List<HumanRole>, tenant: String = "t1", stepUp: Boolean = false) = AuthenticatedHuman(
    userId = id,
    tenantMemberships = listOf(tenant),
    roleMemberships = roles,
    sessionExpiresAt = Clock.System.now() + 1.hours,
    stepUpAuthAt = if (stepUp) Clock.System.now() - 1.minutes else null,
)

/** The security services over one database, as HostRuntime wires them. */
class SecurityFixture(val db: Database = securityDatabase()) {
    val audit = SecurityAuditService(db)
    val killSwitches = KillSwitchRegistry(db)
    val approvals = InMemoryApprovalBindingStore()
    // The approval store is shared by the engine and the guard. The kill-switch registry is the
    // engine's freezeChecker, so freezes engaged through the registry reach the engine's
    // decisions.
    val engine = DeterministicPolicyEngine(approvals, "sec-1.0", freezeChecker = killSwitches)
    val guard = MultiAgentGuard(engine, approvals)
}

/**
 * Serves the security routes as HostApplication mounts them; each call is made by the human that
 * its `X-Test-Human` header names in [humans] (none: no principal).
 */
fun securityRoutesTest(
    humans: Map<String, AuthenticatedHuman>,
    routes: Routing.() -> Unit,
    block: suspend ApplicationTestBuilder.() -> Unit,
) = testApplication {
    application {
        install(ContentNegotiation) { json(hostJson) }
        // The interceptor runs in the Plugins phase, before routing, so the principal is already
        // in the call attributes when a handler reads securityPrincipalKey. A missing header or an
        // unmapped name leaves no principal.
        intercept(ApplicationCallPipeline.Plugins) {
            call.request.headers["X-Test-Human"]?.let { humans[it] }?.let {
                call.attributes.put(securityPrincipalKey, SecurityPrincipal(it))
            }
        }
        routing(routes)
    }
    // block runs against the application configured above.
    block()
}

/** POSTs [json] as [as]. */
suspend fun HttpClient.postAs(path: String, `as`: String?, json: String): HttpResponse = post(path) {
    // A null caller omits the header, so the request reaches the routes with no principal.
    if (`as` != null) header("X-Test-Human", `as`)
    contentType(ContentType.Application.Json)
    setBody(json)
}
