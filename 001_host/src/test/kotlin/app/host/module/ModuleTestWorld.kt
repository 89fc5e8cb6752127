/*
 * Builds one ready fixture for capability tests: a temporary SQLite database plus a local
 * control-plane server, with CapabilityExecutionService wired over them. tempDb, sql and count are
 * shared helpers used by other tests too. The init block seeds in dependency order, because later
 * rows refer to earlier ids: workspace and agents, tenant, module definition, entitlement,
 * connection, assignment, then control-plane grants. Callers must close the world to stop the
 * control-plane server.
 */
package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.KtorSafeHttpClient
import app.host.module.controlplane.CloudSecretStore
import app.host.module.controlplane.HttpControlPlaneEntitlementGate
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.persistence.EvidenceRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.OperationRepository
import app.host.security.InMemoryCredentialStore
import app.host.session.ApprovalService
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.CapabilityGrantDto
import app.shared.contracts.http.CommercialMetadataDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleVersionDto
import app.shared.contracts.http.RuntimeEntitlementGate

import java.io.File
import java.nio.file.Files

import kotlin.time.Duration.Companion.hours

import kotlinx.datetime.Clock

import stubs.controlplane.ControlPlaneStandIn
import stubs.entra.EntraStandIn

/** A fresh SQLite database with the full schema. */
fun tempDb(): Database = Database.open(File(Files.createTempDirectory("module-test").toFile(), "host.db").path)

/** Runs one statement with text parameters. */
fun Database.sql(sql: String, vararg args: String?): Int = withConnection { c ->
    c.prepareStatement(sql).use { ps -> args.forEachIndexed { i, a -> ps.setString(i + 1, a) }; ps.executeUpdate() }
}

/** Counts rows of a query with text parameters. */
fun Database.count(sql: String, vararg args: String): Int = withConnection { c ->
    c.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setString(i + 1, a) }
        // Moves to the first row and reads column 1, so the query must return at least one row, as
        // SELECT COUNT(*) always does.
        ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
    }
}

/**
 * Tenant t1 with module m1 (demo-crm: records.read, records.write), an ACTIVE entitlement, a
 * READY connection c1 holding an API key, and agent-1 assigned with records.read READ and
 * records.write as given. The control-plane stand-in grants agent-1 both subject keys.
 */
class ModuleTestWorld(writeGrant: GrantModeDto = GrantModeDto.APPROVAL_REQUIRED) : AutoCloseable {
    /**
     * Each world opens its own database in a new temporary directory, so worlds share no rows.
     */
    val db = tempDb()
    val modules = ModuleRepository(db)
    val controlPlane = ControlPlaneStandIn(EntraStandIn()).also { it.start() }
    /**
     * The token reaches the gate as a lambda over the running server's entitlement token.
     */
    val gate: RuntimeEntitlementGate = HttpControlPlaneEntitlementGate(controlPlane.baseUrl, { controlPlane.entitlementToken })
    val approvals = ApprovalService(ApprovalRequestRepository(db))
    val credentials = InMemoryCredentialStore()
    val service: CapabilityExecutionService

    init {
        // One timestamp string fills every created_at and updated_at, so all seeded rows share one
        // instant.
        val now = Clock.System.now().toString()
        db.sql("INSERT INTO workspace(id, label, root_path, created_at) VALUES('w1','W','/tmp',?)", now)
        // agent-2 gets an agent row but no assignment or grants here, which leaves the fixture an
        // agent without access.
        for (agent in listOf("agent-1", "agent-2")) {
            db.sql(
                "INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, created_at, updated_at) VALUES(?, 'w1', ?, '#000', 'r', 'p', ?, ?)",
                agent, agent, now, now,
            )
        }
        modules.createTenant("t1", "t1", "Tenant 1", "w1", true)
        modules.createModuleDefinition(
            "m1", "demo-crm", "Demo CRM", "demo", ModuleCategoryDto.CRM, "demo", ConnectorTypeDto.SYNTHETIC,
            ModuleVersionDto(1, 0, 0), ModuleLifecycleDto.PUBLISHED,
            CommercialMetadataDto(EntitlementModeDto.PAID, BillingMetricDto.PER_OPERATION), null,
            listOf(
                ModuleCapabilityDto("cap-r", "m1", "records.read", "Read records", false, "reads records"),
                ModuleCapabilityDto("cap-w", "m1", "records.write", "Write record", true, "writes a record"),
            ),
        )
        // The entitlement starts one hour before now, so it is already in effect when tests run.
        modules.createEntitlement("e1", "t1", "m1", EntitlementModeDto.PAID, null, Clock.System.now() - 1.hours, null)
        // The API key goes into the in-memory credential store, and the connection stores what
        // store returns for c1.
        modules.createConnection("c1", "t1", "m1", "demo-account", credentials.store("c1", """{"apiKey":"k-123"}"""))
        // Nothing in the tree connects a connection yet; the row is marked connected directly.
        db.sql("UPDATE tenant_module_connection SET status='CONNECTED' WHERE id='c1'")
        // records.read is always READ. The records.write mode comes from the constructor and
        // defaults to APPROVAL_REQUIRED, so tests can vary how writes are admitted.
        modules.createAssignment(
            "a1", "t1", "agent-1", "m1", "c1",
            listOf(CapabilityGrantDto("records.read", GrantModeDto.READ), CapabilityGrantDto("records.write", writeGrant)),
        )
        // Grants are keyed by tenant, agent and module:capability. Without them the HTTP gate
        // denies the agent with NOT_ENTITLED.
        controlPlane.grantEntitlement("t1", "agent-1", "m1:records.read")
        controlPlane.grantEntitlement("t1", "agent-1", "m1:records.write")
        // The service gets its own KtorSafeHttpClient with an empty trust map, a CloudSecretStore
        // built with false, and the same gate exposed above.
        service = CapabilityExecutionService(
            modules, ConnectionService(modules, credentials), CloudSecretStore(false), ConnectorRegistry(), approvals,
            OperationRepository(db), EvidenceRepository(db), RealtimeBroadcaster(), KtorSafeHttpClient(emptyMap()),
            ProviderAuthService(), gate,
        )
    }

    /**
     * Closing stops only the control-plane server.
     */
    override fun close() = controlPlane.stop()
}
