/*
 * Mounts the HQ and operations routes together over a temporary SQLite store and drives them
 * through Ktor's test client. Every service is built once per test class instance over the same
 * db, and several instances are shared between the health service, the query service and the
 * routes, so rows inserted directly in a test show up in the HTTP views. A fake identity provider
 * turns any bearer token into a human of the tenant with that name, and the local HQ authorizer
 * admits only colter-hq, which lets tests tell 401, 403 and success apart by token alone.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.governance.KillSwitchRegistry
import app.host.hq.ControlPlaneBillingClient
import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqReadService
import app.host.hq.hqRoutes
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.ProviderRepository
import app.host.provider.ModelRegistry
import app.host.security.AuthIdentityProvider
import app.host.security.DenialOfWalletService
import app.host.security.InMemoryCredentialStore
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.host.security.authenticateCall
import app.host.session.ApprovalService
import app.shared.contracts.http.RestoreRequestDto
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** HQ and operations routes joined as HostApplication mounts them, over a temp SQLite store. */
class OpsRoutesTest {
    private val dir = Files.createTempDirectory("ops").toFile()
    private val db = Database.open(File(dir, "host.db").path)
    /**
     * Backups go to a backups folder beside host.db; the backup test later corrupts one file there
     * by its id.
     */
    private val backups = BackupService(db, File(dir, "backups"))
    private val audit = SecurityAuditService(db)
    /**
     * One DenialOfWalletService and one SecurityAuditService instance are shared by the health
     * service, the query service and the routes.
     */
    private val dow = DenialOfWalletService()
    private val credentials = InMemoryCredentialStore()
    /**
     * The health service receives every dependency it probes; the in-memory credential store is
     * shared by the model registry and the connection service.
     */
    private val health = OperationalHealthService(
        db,
        ModelRegistry(ProviderRepository(db), ModelAssignmentRepository(db), credentials, ModelRegistry.providerHttpClient()),
        ConnectionService(ModuleRepository(db), credentials),
        ConnectorRegistry(),
        ApprovalService(ApprovalRequestRepository(db)),
        KillSwitchRegistry(db),
        dow, audit, backups, ExecutiveRepository(db),
        OpsNotificationRepository(db), OpsIncidentRepository(db), OpsComponentCheckRepository(db),
    )
    private val queries = OperationsQueryService(
        OpsReleaseRepository(db), backups, ModelEconomicsService(CommercialLedgerRepository(db)), dow, audit,
    )

    /**
     * The token itself becomes the tenant: user id u-<token>, a member of that one tenant only,
     * with an expiry far enough ahead that it never lapses during a test.
     */
    private fun human(tenant: String) = AuthenticatedHuman("u-$tenant", listOf(tenant), emptyList(), Instant.parse("2100-01-01T00:00:00Z"))

    /**
     * Builds the application, installs JSON negotiation and the routes in the same order for every
     * test, then runs the test block against it.
     */
    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        val idp = object : AuthIdentityProvider {
            override fun authenticate(bearerToken: String) = SecurityPrincipal(human(bearerToken))
        }
        val authorizer = HqAccessAuthorizer.local("colter-hq")
        application {
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            routing {
                // Runs the authentication step in the Plugins phase, ahead of every route handler,
                // with the fake provider.
                intercept(ApplicationCallPipeline.Plugins) { authenticateCall(call, idp, respondOnFailure = false) }
                // The billing client points at a loopback address; no assertion here depends on a
                // billing answer.
                hqRoutes(HqReadService(), authorizer, ControlPlaneBillingClient("http://127.0.0.1:8791"))
                opsRoutes(
                    health, OpsNotificationService(OpsNotificationRepository(db)), OpsSupportService(db),
                    OpsIncidentService(OpsIncidentRepository(db)), queries, audit, authorizer,
                )
            }
        }
        block()
    }

    /**
     * Sends a GET as colter-hq, the tenant the local authorizer was built for.
     */
    private suspend fun ApplicationTestBuilder.hq(path: String): HttpResponse = client.get(path) { bearerAuth("colter-hq") }

    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

    @Test
    fun `HQ views are refused without HQ access and answered with it`() = app {
        for (path in listOf("/api/hq/roster", "/api/ops/home", "/api/ops/releases", "/api/ops/backup")) {
            assertEquals(HttpStatusCode.Unauthorized, client.get(path).status, path)
            assertEquals(HttpStatusCode.Forbidden, client.get(path) { bearerAuth("other-tenant") }.status, path)
        }
        // The roster has eight entries, the first with code AXIOM.
        val roster = Json.parseToJsonElement(hq("/api/hq/roster").bodyAsText()).jsonArray
        assertEquals(8, roster.size)
        assertEquals("AXIOM", roster.first().jsonObject["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun `the operations home probes every component and a probe is stored`() = app {
        // A critical incident is inserted straight into the table for the HQ tenant, so the home
        // view has one open critical incident to count.
        db.withConnection { c ->
            c.createStatement().executeUpdate(
                "INSERT INTO ops_incident(incident_id, tenant_id, severity, title, detected_at, updated_at) " +
                    "VALUES('inc-1', 'colter-hq', 'CRITICAL', 'db down', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')",
            )
        }
        val home = hq("/api/ops/home").json()
        // Components appear in the declaration order of OpsComponent, one entry each.
        assertEquals(OpsComponent.entries.map { it.name }, home["components"]!!.jsonArray.map { it.jsonObject["component"]!!.jsonPrimitive.content })
        // With the critical incident open the overall state is UNAVAILABLE, and backups are
        // reported stale while none has been taken in this test.
        assertEquals("UNAVAILABLE", home["overall"]!!.jsonPrimitive.content)
        assertEquals(1, home["openCriticalIncidents"]!!.jsonPrimitive.int)
        assertTrue(home["backupStale"]!!.jsonPrimitive.boolean)

        // Probing a single component returns its state and stores the result; an unknown component
        // name is 404.
        val probe = hq("/api/ops/components/DATABASE").json()
        assertEquals("HEALTHY", probe["state"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.NotFound, hq("/api/ops/components/NOPE").status)
        // The stored check holds the state and a readiness of 1.
        val stored = db.withConnection { c ->
            c.createStatement().executeQuery("SELECT state, readiness FROM ops_component_check WHERE component = 'DATABASE'")
                .use { it.next(); it.getString(1) to it.getInt(2) }
        }
        assertEquals("HEALTHY" to 1, stored)
    }

    @Test
    fun `releases are recorded, listed current and in history, and rolled back`() = app {
        // Posts a release with no initiator, expects 201 and returns the new releaseId; the
        // listing later shows ci as its initiator.
        suspend fun record(version: String) = client.post("/api/ops/releases") {
            bearerAuth("colter-hq"); contentType(ContentType.Application.Json)
            setBody("""{"component":"api","version":"$version","sourceSha":"abc$version"}""")
        }.let { assertEquals(HttpStatusCode.Created, it.status); it.json()["releaseId"]!!.jsonPrimitive.content }
        val v1 = record("1")
        // A short pause keeps the two deployments apart in time, so history can order v2 before
        // v1.
        Thread.sleep(5)
        val v2 = record("2")
        var releases = hq("/api/ops/releases").json()
        // Only the newest release per component is current; history lists both, newest first.
        assertEquals(listOf(v2), releases["current"]!!.jsonArray.map { it.jsonObject["releaseId"]!!.jsonPrimitive.content })
        assertEquals(listOf(v2, v1), releases["history"]!!.jsonArray.map { it.jsonObject["releaseId"]!!.jsonPrimitive.content })
        assertEquals("ci", releases["current"]!!.jsonArray.single().jsonObject["initiator"]!!.jsonPrimitive.content)

        // Rolls a release back to the given target and returns only the status.
        suspend fun rollback(id: String) = client.post("/api/ops/releases/$id/rollback") {
            bearerAuth("colter-hq"); contentType(ContentType.Application.Json); setBody("""{"rollbackTarget":"$v1"}""")
        }.status
        // The first rollback of v2 succeeds with 204; a second finds nothing to roll back and is
        // 404, and v1 becomes current again.
        assertEquals(HttpStatusCode.NoContent, rollback(v2))
        assertEquals(HttpStatusCode.NotFound, rollback(v2))
        releases = hq("/api/ops/releases").json()
        assertEquals(listOf(v1), releases["current"]!!.jsonArray.map { it.jsonObject["releaseId"]!!.jsonPrimitive.content })
        // The rolled-back entry stays at the head of history with status ROLLED_BACK and a
        // rollback time that parses as an instant after the epoch.
        val rolledBack = releases["history"]!!.jsonArray.first().jsonObject
        assertEquals("ROLLED_BACK", rolledBack["status"]!!.jsonPrimitive.content)
        assertTrue(Instant.parse(rolledBack["rolledBackAtEpochMs"]!!.jsonPrimitive.content) > Instant.fromEpochMilliseconds(0))
    }

    @Test
    fun `backups are created and listed, and the backup view validates a copy without restoring`() = app {
        // Two backups are taken directly through the service; listBackups returns them newest
        // first.
        val first = backups.createBackup().backupId
        val second = backups.createBackup().backupId
        assertEquals(listOf(second, first), backups.listBackups())
        // This row is added after both backups, so had the backup view restored a copy over the
        // live store the row would be gone; the count of 1 below shows it was not.
        db.withConnection { c -> c.createStatement().executeUpdate("INSERT INTO ops_release(release_id, component, deployed_at) VALUES('after', 'api', 't')") }

        // The view counts the backups, names the latest, reports its restore check as passing and
        // the schedule as not overdue.
        val view = hq("/api/ops/backup").json()
        assertEquals(2, view["backupCount"]!!.jsonPrimitive.int)
        assertEquals(second, view["lastBackupId"]!!.jsonPrimitive.content)
        assertTrue(view["restoreValidated"]!!.jsonPrimitive.boolean)
        assertFalse(view["backupOverdue"]!!.jsonPrimitive.boolean)
        val rowCount = { db.withConnection { c -> c.createStatement().executeQuery("SELECT COUNT(*) FROM ops_release").use { it.next(); it.getInt(1) } } }
        assertEquals(1, rowCount())

        // A damaged or unknown backup never validates.
        File(dir, "backups/$second.db").writeText("not a database")
        // Overwriting the latest backup file with plain text makes its restore check fail.
        assertFalse(hq("/api/ops/backup").json()["restoreValidated"]!!.jsonPrimitive.boolean)
        // An id that climbs out of the backup folder does not pass the integrity check, even with
        // dryRun false.
        assertFalse(backups.validateRestore(RestoreRequestDto("../host", dryRun = false)).integrityOk)
    }
}
