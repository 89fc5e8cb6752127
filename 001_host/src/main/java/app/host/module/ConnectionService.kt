/*
 * Reads tenant connections from ModuleRepository and derives, from each connection's status and
 * last health status, a readiness verdict with a reason and a coarser health value. resolve serves
 * the capability path and list serves the connections listing; both use the same readiness rule,
 * so they always agree. The credential lookup goes through the repository's secret reference to
 * SecureCredentialStore and returns null at the first missing step. Execution mode and environment
 * are always LOCAL_MANAGED and PRODUCTION here.
 */
package app.host.module

import app.host.persistence.ModuleRepository
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ConnectionEnvironmentDto
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.ConnectionHealthStatusDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.ConnectionStatusDto

import kotlinx.serialization.Serializable

/** A tenant connection as the capability path sees it. */
@Serializable
data class ResolvedConnection(
    val connectionId: String,
    val moduleId: String,
    val readiness: ConnectionReadinessDto,
    val readinessReason: String,
    val executionMode: ConnectionExecutionModeDto,
    val providerIdentity: String,
    val environment: ConnectionEnvironmentDto,
)

/** One tenant connection with its health, as listed. */
@Serializable
data class ConnectionHealthView(
    val connectionId: String,
    val moduleId: String,
    val providerIdentity: String,
    val status: ConnectionStatusDto,
    val health: ConnectionHealthStatusDto,
    val reauthorizationRequired: Boolean,
    val readiness: ConnectionReadinessDto,
)

/**
 * Tenant module connections: their readiness for capability execution and, for the trusted
 * runtime only, their credential. Connections are held locally, so they run LOCAL_MANAGED.
 */
class ConnectionService(
    private val modules: ModuleRepository,
    private val credentials: SecureCredentialStore,
) {
    /** A connection of another tenant, or none, resolves with a blank module and NOT_READY. */
    fun resolve(tenantId: String, connectionId: String): ResolvedConnection {
        // The lookup is keyed by tenant and id, so an id from another tenant misses just like an
        // unknown one. The miss comes back as a NOT_READY value rather than null, so callers need
        // no null check.
        val connection = modules.connectionForTenant(tenantId, connectionId)
            ?: return ResolvedConnection(connectionId, "", ConnectionReadinessDto.NOT_READY, "connection not found",
                ConnectionExecutionModeDto.LOCAL_MANAGED, "", ConnectionEnvironmentDto.PRODUCTION)
        // For example, CONNECTED with health DEGRADED is READY with the reason connected, while
        // CONNECTED with health UNREACHABLE is NOT_READY.
        val (readiness, reason) = readiness(connection.status, connection.healthStatus)
        return ResolvedConnection(
            connectionId = connection.id,
            moduleId = connection.moduleId,
            readiness = readiness,
            readinessReason = reason,
            executionMode = ConnectionExecutionModeDto.LOCAL_MANAGED,
            providerIdentity = connection.providerIdentity,
            environment = ConnectionEnvironmentDto.PRODUCTION,
        )
    }

    /** The stored credential of a connection of [moduleId] in [tenantId], or null. */
    fun resolveCredentialForTrustedRuntime(tenantId: String, moduleId: String, connectionId: String): String? {
        // Each step returns null when it fails: an unknown connection, a connection of another
        // module, no secret reference, or nothing stored under that reference.
        val connection = modules.connectionForTenant(tenantId, connectionId) ?: return null
        // A connection that belongs to a module other than the requesting one yields no
        // credential.
        if (connection.moduleId != moduleId) return null
        val secretRef = modules.connectionSecretRef(tenantId, connectionId) ?: return null
        // The repository supplies only the reference, and the credential value itself is read from
        // the credential store.
        return credentials.retrieve(secretRef)
    }

    /**
     * Reauthorization is flagged when either the status or the last health is AUTH_EXPIRED;
     * readiness uses the same rule as resolve but keeps only the verdict.
     */
    fun list(tenantId: String): List<ConnectionHealthView> = modules.listConnections(tenantId).map { c ->
        ConnectionHealthView(
            connectionId = c.id,
            moduleId = c.moduleId,
            providerIdentity = c.providerIdentity,
            status = c.status,
            health = health(c.healthStatus),
            reauthorizationRequired = c.status == ConnectionStatusDto.AUTH_EXPIRED || c.healthStatus == ConnectionStatusDto.AUTH_EXPIRED,
            readiness = readiness(c.status, c.healthStatus).first,
        )
    }

    /** READY only for a CONNECTED connection whose last health check did not fail. */
    private fun readiness(status: ConnectionStatusDto, health: ConnectionStatusDto): Pair<ConnectionReadinessDto, String> = when {
        // Status is tested first, so a connection that is not CONNECTED reports its status even
        // when its health is bad as well.
        status != ConnectionStatusDto.CONNECTED -> ConnectionReadinessDto.NOT_READY to "connection status is $status"
        health == ConnectionStatusDto.AUTH_EXPIRED || health == ConnectionStatusDto.UNREACHABLE ->
            ConnectionReadinessDto.NOT_READY to "connection health is $health"
        else -> ConnectionReadinessDto.READY to "connected"
    }

    /**
     * The when is exhaustive over ConnectionStatusDto, and NOT_CONNECTED, UNREACHABLE and
     * DISCONNECTED all become UNREACHABLE, so a new constant must be placed here before the code
     * compiles.
     */
    private fun health(health: ConnectionStatusDto): ConnectionHealthStatusDto = when (health) {
        ConnectionStatusDto.CONNECTED -> ConnectionHealthStatusDto.HEALTHY
        ConnectionStatusDto.DEGRADED -> ConnectionHealthStatusDto.DEGRADED
        ConnectionStatusDto.AUTH_EXPIRED -> ConnectionHealthStatusDto.AUTH_EXPIRED
        ConnectionStatusDto.NOT_CONNECTED, ConnectionStatusDto.UNREACHABLE, ConnectionStatusDto.DISCONNECTED ->
            ConnectionHealthStatusDto.UNREACHABLE
    }
}
