/*
 * Holds the module services. Three of them have no members, and AccountEntitlementBridge rebuilds
 * entitlements. reconcile reads every entitlement source of one tenant, groups the sources by
 * module and writes one entitlement per module through upsertEntitlementFromSource; a module with
 * no source row is not touched.
 */
package app.host.module

import app.host.persistence.Database
import app.host.persistence.ModuleRepository
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementStatusDto

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Module catalogue administration behind [moduleRoutes]. */
class ModuleService

/** The commercial catalogue (offers, bundles, plans) behind [commercialRoutes]. */
class CommercialCatalogueService

/** The modules a customer tenant sees, behind [commercialRoutes]. */
class CustomerModuleProjectionService

/**
 * Brings a tenant's module entitlements in line with its entitlement sources
 * (table tenant_entitlement_source): a module with an ACTIVE, unexpired source is entitled
 * ACTIVE until the latest expiry of those sources (none if any source has none); a module whose
 * sources are all inactive or expired is marked EXPIRED.
 */
class AccountEntitlementBridge(
    private val db: Database,
    private val modules: ModuleRepository,
) {
    /**
     * Holds one tenant_entitlement_source row. The timestamps are parsed as ISO-8601 instants, so
     * a malformed value makes reconcile throw.
     */
    private data class Source(val moduleId: String, val sourceType: String, val status: String, val startsAt: Instant, val expiresAt: Instant?, val limits: String?)

    fun reconcile(tenantId: String) {
        val sources = db.withConnection { c ->
            c.prepareStatement(
                "SELECT module_id, source_type, status, starts_at, expires_at, limits FROM tenant_entitlement_source WHERE tenant_id=?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(
                            Source(
                                rs.getString("module_id"), rs.getString("source_type"), rs.getString("status"),
                                Instant.parse(rs.getString("starts_at")), rs.getString("expires_at")?.let { Instant.parse(it) },
                                rs.getString("limits"),
                            ),
                        )
                    }
                }
            }
        }
        /**
         * A single clock reading is used for every module, so all decisions share the same moment.
         */
        val now = Clock.System.now()
        for ((moduleId, forModule) in sources.groupBy { it.moduleId }) {
            // A source is active only when its status is ACTIVE, it has already started and its
            // expiry has not been reached; an expiresAt equal to now counts as expired.
            val active = forModule.filter { it.status == "ACTIVE" && it.startsAt <= now && (it.expiresAt == null || now < it.expiresAt) }
            // When no source is active, the inactive and expired sources still decide the mode,
            // limits and dates.
            val basis = active.ifEmpty { forModule }
            // For example, active expiries t1 and a later t2 give t2, while a single active source
            // with no expiry leaves the entitlement with none.
            val validUntil = if (basis.any { it.expiresAt == null }) null else basis.mapNotNull { it.expiresAt }.maxOrNull()
            // A new id is generated for each module on every reconcile. The mode is TRIAL only
            // when every basis source is TRIAL, and any other type makes it PAID. limits is the
            // first non-null value in row order, and validFrom is the earliest start.
            modules.upsertEntitlementFromSource(
                id = "ent-${UUID.randomUUID()}",
                tenantId = tenantId,
                moduleId = moduleId,
                mode = if (basis.all { it.sourceType == "TRIAL" }) EntitlementModeDto.TRIAL else EntitlementModeDto.PAID,
                status = if (active.isNotEmpty()) EntitlementStatusDto.ACTIVE else EntitlementStatusDto.EXPIRED,
                limits = basis.firstNotNullOfOrNull { it.limits },
                validFrom = basis.minOf { it.startsAt },
                validUntil = validUntil,
            )
        }
    }
}
