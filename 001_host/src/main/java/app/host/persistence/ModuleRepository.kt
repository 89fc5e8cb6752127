/*
 * Stores and reads the module system's rows over JDBC: a global catalog of module definitions with
 * their declared capabilities, plus tenant, entitlement, connection, agent-assignment, audit and
 * usage rows keyed by tenant id. Each public method borrows one connection through
 * db.withConnection, binds values into prepared statements, and maps result rows to the shared
 * HTTP contract DTOs through private row mappers. Timestamps are written as ISO-8601 text from
 * Clock.System.now() and read back with Instant.parse, enums are stored by name and restored with
 * valueOf, and booleans are stored as 1 or 0. Child rows (capabilities, capability grants) are
 * written right after their parent on the same connection and loaded by nested queries that reuse
 * the caller's connection. Most tenant-scoped reads put tenant_id in the WHERE clause, and several
 * return null or an empty list for a blank tenant id without querying.
 */
package app.host.persistence

import app.shared.contracts.http.AgentModuleAssignmentDto
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.CapabilityGrantDto
import app.shared.contracts.http.CommercialMetadataDto
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.ModuleDefinitionSummaryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleVersionDto
import app.shared.contracts.http.TenantDto
import app.shared.contracts.http.TenantModuleConnectionDto
import app.shared.contracts.http.TenantModuleEntitlementDto

import java.sql.Connection

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * All module-system persistence. Module *definitions* are control-plane data (global);
 * tenant, entitlement, connection, assignment, usage and audit rows carry a tenant id.
 */
class ModuleRepository(private val db: Database) {

    // ---- module definitions (control-plane catalog) ------------------------------------

    fun createModuleDefinition(
        id: String, key: String, name: String, description: String, category: ModuleCategoryDto,
        provider: String, connectorType: ConnectorTypeDto, version: ModuleVersionDto,
        lifecycle: ModuleLifecycleDto, commercial: CommercialMetadataDto, riskMetadata: String?,
        capabilities: List<ModuleCapabilityDto>,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // One `now` string fills both created_at and updated_at, so a new definition starts with
        // equal timestamps, and the same string is parsed for the return value, so the caller's
        // Instant matches the stored text exactly.
        c.prepareStatement(
            """INSERT INTO module_definition(id, "key", name, description, category, provider,
               connector_type, version_major, version_minor, version_patch, lifecycle_status,
               entitlement_mode, billing_metric, price_reference, risk_metadata, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, name); ps.setString(4, description)
            // Enums are stored by their constant name; the readers below rebuild them with
            // valueOf, which throws IllegalArgumentException for an unknown name, so renaming a
            // constant makes existing rows unreadable.
            ps.setString(5, category.name); ps.setString(6, provider); ps.setString(7, connectorType.name)
            ps.setInt(8, version.major); ps.setInt(9, version.minor); ps.setInt(10, version.patch)
            ps.setString(11, lifecycle.name); ps.setString(12, commercial.entitlementMode.name)
            ps.setString(13, commercial.billingMetric.name)
            // Optional text columns get an explicit SQL NULL of type VARCHAR when the value is
            // absent, rather than an empty string.
            if (commercial.priceReference != null) ps.setString(14, commercial.priceReference) else ps.setNull(14, java.sql.Types.VARCHAR)
            if (riskMetadata != null) ps.setString(15, riskMetadata) else ps.setNull(15, java.sql.Types.VARCHAR)
            ps.setString(16, now); ps.setString(17, now)
            ps.executeUpdate()
        }
        // Each declared capability becomes one module_capability row whose module_id is the new
        // definition's id; an empty list leaves the definition with no capability rows and a
        // capability_count of 0 in listModuleDefinitions.
        for (cap in capabilities) {
            c.prepareStatement(
                """INSERT INTO module_capability(id, module_id, "key", name, "write", description)
                   VALUES(?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, cap.id); ps.setString(2, id); ps.setString(3, cap.key)
                ps.setString(4, cap.name); ps.setInt(5, if (cap.write) 1 else 0); ps.setString(6, cap.description)
                ps.executeUpdate()
            }
        }
        // Returns the creation time that was written, not a fresh clock reading.
        Instant.parse(now)
    }

    /**
     * True as soon as the query yields a first row for the key; the row's contents are never read,
     * only whether it exists.
     */
    fun moduleDefinitionExistsByKey(key: String): Boolean = db.withConnection { c ->
        c.prepareStatement("""SELECT 1 FROM module_definition WHERE "key"=?""").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * Works as a compare-and-set: the WHERE clause moves a row to PUBLISHED only while it is still
     * DRAFT, so an unknown id, an already published definition or any other status updates zero
     * rows and yields false.
     */
    fun publishDraftModuleDefinition(id: String): Boolean = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """UPDATE module_definition
               SET lifecycle_status=?, updated_at=?
               WHERE id=? AND lifecycle_status=?""",
        ).use { ps ->
            ps.setString(1, "PUBLISHED")
            ps.setString(2, now)
            ps.setString(3, id)
            ps.setString(4, "DRAFT")
            // Exactly one changed row means this call performed the DRAFT to PUBLISHED transition;
            // a second publish of the same id finds no DRAFT row and returns false.
            ps.executeUpdate() == 1
        }
    }

    /**
     * Returns null when no row has the id; otherwise builds the full detail, including the
     * capability list fetched by a second query on the same connection while this result set is
     * still open.
     */
    fun moduleDefinitionById(id: String): ModuleDefinitionDetailDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_definition WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (!rs.next()) {
                    null
                } else {
                    // The id is read once into moduleId so the same value feeds both the DTO and
                    // the capability lookup.
                    val moduleId = rs.getString("id")
                    ModuleDefinitionDetailDto(
                        id = moduleId,
                        key = rs.getString("key"),
                        name = rs.getString("name"),
                        description = rs.getString("description"),
                        category = ModuleCategoryDto.valueOf(rs.getString("category")),
                        provider = rs.getString("provider"),
                        connectorType = ConnectorTypeDto.valueOf(rs.getString("connector_type")),
                        version = ModuleVersionDto(
                            rs.getInt("version_major"),
                            rs.getInt("version_minor"),
                            rs.getInt("version_patch"),
                        ),
                        lifecycleStatus = ModuleLifecycleDto.valueOf(rs.getString("lifecycle_status")),
                        commercial = CommercialMetadataDto(
                            entitlementMode = EntitlementModeDto.valueOf(rs.getString("entitlement_mode")),
                            billingMetric = BillingMetricDto.valueOf(rs.getString("billing_metric")),
                            priceReference = rs.getString("price_reference"),
                        ),
                        riskMetadata = rs.getString("risk_metadata"),
                        declaredCapabilities = listCapabilities(c, moduleId),
                        createdAt = Instant.parse(rs.getString("created_at")),
                        updatedAt = Instant.parse(rs.getString("updated_at")),
                    )
                }
            }
        }
    }

    /**
     * A correlated subquery counts each definition's capability rows in the same statement, so the
     * summary list needs one query instead of loading every capability list; rows come back oldest
     * first by created_at.
     */
    fun listModuleDefinitions(): List<ModuleDefinitionSummaryDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT d.*, (SELECT COUNT(*) FROM module_capability mc WHERE mc.module_id = d.id) AS capability_count
               FROM module_definition d ORDER BY created_at""",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // The three version columns are joined into a dotted label, for example
                        // major 1, minor 4, patch 0 gives "1.4.0"; a NULL description becomes an
                        // empty string here.
                        add(
                            ModuleDefinitionSummaryDto(
                                id = rs.getString("id"),
                                key = rs.getString("key"),
                                name = rs.getString("name"),
                                description = rs.getString("description") ?: "",
                                category = ModuleCategoryDto.valueOf(rs.getString("category")),
                                provider = rs.getString("provider"),
                                connectorType = ConnectorTypeDto.valueOf(rs.getString("connector_type")),
                                versionLabel = "${rs.getInt("version_major")}.${rs.getInt("version_minor")}.${rs.getInt("version_patch")}",
                                lifecycleStatus = ModuleLifecycleDto.valueOf(rs.getString("lifecycle_status")),
                                entitlementMode = EntitlementModeDto.valueOf(rs.getString("entitlement_mode")),
                                capabilityCount = rs.getInt("capability_count"),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Takes the caller's Connection instead of opening its own, so it runs inside the
     * withConnection block of moduleDefinitionById; there is no ORDER BY, so capability order is
     * whatever the database returns.
     */
    private fun listCapabilities(c: Connection, moduleId: String): List<ModuleCapabilityDto> =
        c.prepareStatement(
            """SELECT id, module_id, "key", name, "write", description
               FROM module_capability WHERE module_id=?""",
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // The write flag is stored as an integer and only the value 1 maps back to
                        // true; a NULL description becomes an empty string.
                        add(
                            ModuleCapabilityDto(
                                id = rs.getString("id"),
                                moduleId = rs.getString("module_id"),
                                key = rs.getString("key"),
                                name = rs.getString("name"),
                                write = rs.getInt("write") == 1,
                                description = rs.getString("description") ?: "",
                            ),
                        )
                    }
                }
            }
        }

    // ---- tenants ------------------------------------------------------------------------

    fun createTenant(id: String, key: String, displayName: String, workspaceId: String, isDefault: Boolean): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Inserts the tenant with is_default as 1 or 0 and equal created_at and updated_at,
        // returning that creation time parsed from the stored string.
        c.prepareStatement(
            """INSERT INTO module_tenant(id, key, display_name, workspace_id, is_default, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, displayName)
            ps.setString(4, workspaceId); ps.setInt(5, if (isDefault) 1 else 0)
            ps.setString(6, now); ps.setString(7, now)
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Returns the first matching tenant row or null when the id is unknown.
     */
    fun tenantById(id: String): TenantDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) tenantRow(rs) else null }
        }
    }

    /**
     * Same lookup as tenantById but matched on the key column.
     */
    fun tenantByKey(key: String): TenantDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant WHERE key=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) tenantRow(rs) else null }
        }
    }

    /**
     * Picks one row flagged is_default=1; with no ORDER BY, if several rows carry the flag the
     * database decides which one is returned, and with none flagged the result is null.
     */
    fun defaultTenant(): TenantDto? = db.withConnection { c ->
        c.createStatement().use { st ->
            st.executeQuery("SELECT * FROM module_tenant WHERE is_default=1 LIMIT 1").use { rs ->
                if (rs.next()) tenantRow(rs) else null
            }
        }
    }

    /**
     * Returns every tenant, oldest first by created_at.
     */
    fun listTenants(): List<TenantDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(tenantRow(rs)) } }
        }
    }

    /**
     * Whether [workspaceId] belongs to a tenant whose key is one of [tenantKeys].
     */
    fun workspaceOwnedByAnyTenantKey(workspaceId: String, tenantKeys: Collection<String>): Boolean {
        // A blank workspace id or an empty key set returns false before any SQL runs, which also
        // keeps the statement from ever being built with an empty IN () list.
        if (workspaceId.isBlank() || tenantKeys.isEmpty()) return false
        // One placeholder per key, for example three keys give "?,?,?", so the keys are bound as
        // parameters rather than spliced into the SQL text.
        val placeholders = tenantKeys.joinToString(",") { "?" }
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT 1 FROM module_tenant WHERE workspace_id = ? AND key IN ($placeholders) LIMIT 1",
            ).use { ps ->
                ps.setString(1, workspaceId)
                // Key parameters start at index 2 because index 1 holds the workspace id: keys "a"
                // and "b" bind to slots 2 and 3.
                tenantKeys.forEachIndexed { i, k -> ps.setString(i + 2, k) }
                ps.executeQuery().use { rs -> rs.next() }
            }
        }
    }

    /**
     * Shared mapper for every tenant query; is_default maps to true only when it holds 1, and both
     * timestamps must be parseable ISO-8601 text.
     */
    private fun tenantRow(rs: java.sql.ResultSet) = TenantDto(
        id = rs.getString("id"),
        key = rs.getString("key"),
        displayName = rs.getString("display_name"),
        workspaceId = rs.getString("workspace_id"),
        isDefault = rs.getInt("is_default") == 1,
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ---- entitlements (TENANT-SCOPED) ---------------------------------------------------

    fun createEntitlement(
        id: String, tenantId: String, moduleId: String, mode: EntitlementModeDto,
        limits: String?, validFrom: Instant, validUntil: Instant?,
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // New entitlements always start with status ACTIVE; limits and validUntil are optional and
        // stored as NULL when missing, while validFrom is always written as ISO-8601 text.
        c.prepareStatement(
            """INSERT INTO tenant_module_entitlement(id, tenant_id, module_id, entitlement_mode,
               status, limits, valid_from, valid_until, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, moduleId)
            ps.setString(4, mode.name); ps.setString(5, "ACTIVE")
            if (limits != null) ps.setString(6, limits) else ps.setNull(6, java.sql.Types.VARCHAR)
            ps.setString(7, validFrom.toString())
            if (validUntil != null) ps.setString(8, validUntil.toString()) else ps.setNull(8, java.sql.Types.VARCHAR)
            ps.setString(9, now); ps.setString(10, now)
            ps.executeUpdate()
        }
        // Returns the caller-supplied id unchanged; nothing is generated here.
        id
    }

    /** A tenant's entitlement for one module, or null — never another tenant's row. */
    fun entitlement(tenantId: String, moduleId: String): TenantModuleEntitlementDto? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM tenant_module_entitlement WHERE tenant_id=? AND module_id=? LIMIT 1",
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, moduleId)
            // Both tenant_id and module_id must match; if several rows exist for the pair, LIMIT 1
            // returns whichever the database yields first.
            ps.executeQuery().use { rs -> if (rs.next()) entitlementRow(rs) else null }
        }
    }

    fun listEntitlements(tenantId: String): List<TenantModuleEntitlementDto> {
        // A blank tenant id returns an empty list without touching the database.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_module_entitlement WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(entitlementRow(rs)) } }
            }
        }
    }

    /** Updates this tenant's entitlement row for the module, or inserts one if none exists. */
    fun upsertEntitlementFromSource(
        id: String,
        tenantId: String,
        moduleId: String,
        mode: EntitlementModeDto,
        status: EntitlementStatusDto,
        limits: String?,
        validFrom: Instant,
        validUntil: Instant?,
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Upsert in two steps on one connection: look up this tenant's row for the module, then
        // update it if found or insert a new row if not; unlike createEntitlement, the status
        // comes from the caller.
        c.prepareStatement(
            "SELECT id FROM tenant_module_entitlement WHERE tenant_id=? AND module_id=? LIMIT 1",
        ).use { lookup ->
            lookup.setString(1, tenantId)
            lookup.setString(2, moduleId)
            lookup.executeQuery().use { rs ->
                if (rs.next()) {
                    // The existing row keeps its own id and created_at; the id argument is used
                    // only on the insert path, so passing a new id for an existing pair does not
                    // change the stored id.
                    val existingId = rs.getString("id")
                    c.prepareStatement(
                        """UPDATE tenant_module_entitlement SET entitlement_mode=?, status=?, limits=?,
                           valid_from=?, valid_until=?, updated_at=? WHERE id=? AND tenant_id=?""",
                    ).use { ps ->
                        ps.setString(1, mode.name)
                        ps.setString(2, status.name)
                        if (limits != null) ps.setString(3, limits) else ps.setNull(3, java.sql.Types.VARCHAR)
                        ps.setString(4, validFrom.toString())
                        if (validUntil != null) ps.setString(5, validUntil.toString()) else ps.setNull(5, java.sql.Types.VARCHAR)
                        ps.setString(6, now)
                        ps.setString(7, existingId)
                        ps.setString(8, tenantId)
                        ps.executeUpdate()
                    }
                } else {
                    // No row exists for this tenant and module, so a full row is inserted with the
                    // caller's id and equal created_at and updated_at.
                    c.prepareStatement(
                        """INSERT INTO tenant_module_entitlement(id, tenant_id, module_id, entitlement_mode,
                           status, limits, valid_from, valid_until, created_at, updated_at)
                           VALUES(?,?,?,?,?,?,?,?,?,?)""",
                    ).use { ps ->
                        ps.setString(1, id)
                        ps.setString(2, tenantId)
                        ps.setString(3, moduleId)
                        ps.setString(4, mode.name)
                        ps.setString(5, status.name)
                        if (limits != null) ps.setString(6, limits) else ps.setNull(6, java.sql.Types.VARCHAR)
                        ps.setString(7, validFrom.toString())
                        if (validUntil != null) ps.setString(8, validUntil.toString()) else ps.setNull(8, java.sql.Types.VARCHAR)
                        ps.setString(9, now)
                        ps.setString(10, now)
                        ps.executeUpdate()
                    }
                }
            }
        }
    }

    /**
     * Shared entitlement mapper; a NULL valid_until becomes a null Instant, while valid_from,
     * created_at and updated_at must always hold parseable text.
     */
    private fun entitlementRow(rs: java.sql.ResultSet) = TenantModuleEntitlementDto(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        moduleId = rs.getString("module_id"),
        entitlementMode = EntitlementModeDto.valueOf(rs.getString("entitlement_mode")),
        status = EntitlementStatusDto.valueOf(rs.getString("status")),
        limits = rs.getString("limits"),
        validFrom = Instant.parse(rs.getString("valid_from")),
        validUntil = rs.getString("valid_until")?.let { Instant.parse(it) },
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ---- connections (TENANT-SCOPED) ----------------------------------------------------

    fun createConnection(id: String, tenantId: String, moduleId: String, providerIdentity: String, secretRef: String): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // A new connection starts with both status and health_status set to NOT_CONNECTED and with
        // no health message or check time; created_at and updated_at share one timestamp.
        c.prepareStatement(
            """INSERT INTO tenant_module_connection(id, tenant_id, module_id, provider_identity,
               secret_ref, status, health_status, health_message, health_checked_at, created_at, updated_at)
               VALUES(?,?,?,?,?, 'NOT_CONNECTED', 'NOT_CONNECTED', NULL, NULL, ?, ?)""",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, moduleId)
            ps.setString(4, providerIdentity); ps.setString(5, secretRef)
            ps.setString(6, now); ps.setString(7, now)
            ps.executeUpdate()
        }
        // Returns the caller-supplied id unchanged.
        id
    }

    /**
     * Matches on the connection id alone; connectionForTenant adds the tenant condition to the
     * same query.
     */
    fun connectionById(id: String): TenantModuleConnectionDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) connectionRow(rs) else null }
        }
    }

    /** A connection only if it belongs to [tenantId] — cross-tenant lookups return null. */
    fun connectionForTenant(tenantId: String, connectionId: String): TenantModuleConnectionDto? {
        // A blank tenant id returns null before querying, so no connection is returned without a
        // tenant to match.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=? AND tenant_id=?")
                .use { ps ->
                    ps.setString(1, connectionId)
                    // Both the connection id and the tenant id must match, so a valid id owned by
                    // a different tenant yields null just like an unknown id.
                    ps.setString(2, tenantId)
                    ps.executeQuery().use { rs -> if (rs.next()) connectionRow(rs) else null }
                }
        }
    }

    fun listConnections(tenantId: String): List<TenantModuleConnectionDto> {
        // A blank tenant id yields an empty list; otherwise connections come back oldest first.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_module_connection WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(connectionRow(rs)) } }
            }
        }
    }

    /**
     * The secret reference of [connectionId], only if that connection belongs to [tenantId];
     * otherwise null.
     */
    fun connectionSecretRef(tenantId: String, connectionId: String): String? {
        // A blank tenant id returns null; otherwise only the secret_ref column is selected, and
        // only when the connection belongs to the given tenant.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT secret_ref FROM tenant_module_connection WHERE id=? AND tenant_id=?",
            ).use { ps ->
                ps.setString(1, connectionId)
                ps.setString(2, tenantId)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString("secret_ref") else null }
            }
        }
    }

    /**
     * The mapper never reads secret_ref, so connection DTOs returned by the list and lookup
     * methods do not include the secret reference; connectionSecretRef is the only method here
     * that returns it.
     */
    private fun connectionRow(rs: java.sql.ResultSet) = TenantModuleConnectionDto(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        moduleId = rs.getString("module_id"),
        providerIdentity = rs.getString("provider_identity"),
        status = ConnectionStatusDto.valueOf(rs.getString("status")),
        healthStatus = ConnectionStatusDto.valueOf(rs.getString("health_status")),
        healthMessage = rs.getString("health_message"),
        healthCheckedAt = rs.getString("health_checked_at")?.let { Instant.parse(it) },
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ---- assignments (TENANT-SCOPED, with capability grants) ----------------------------

    fun createAssignment(
        id: String, tenantId: String, agentId: String, moduleId: String, connectionId: String?,
        grants: List<CapabilityGrantDto>,
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // New assignments always start ACTIVE; a null connectionId is stored as SQL NULL, so an
        // assignment can exist without a connection.
        c.prepareStatement(
            """INSERT INTO agent_module_assignment(id, tenant_id, agent_id, module_id, connection_id, status, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, agentId); ps.setString(4, moduleId)
            if (connectionId != null) ps.setString(5, connectionId) else ps.setNull(5, java.sql.Types.VARCHAR)
            ps.setString(6, "ACTIVE")
            ps.setString(7, now); ps.setString(8, now)
            ps.executeUpdate()
        }
        // Grants are written after the assignment row, one statement per grant; INSERT OR REPLACE
        // is SQLite syntax, and a grant that collides with an existing row's uniqueness constraint
        // replaces that row instead of failing.
        for (g in grants) {
            c.prepareStatement(
                """INSERT OR REPLACE INTO capability_grant(assignment_id, capability_key, grant_mode) VALUES(?,?,?)""",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, g.capabilityKey); ps.setString(3, g.grantMode.name)
                ps.executeUpdate()
            }
        }
        id
    }

    /**
     * A blank tenant id returns null without querying; otherwise tenant, agent and module must all
     * match, and LIMIT 1 picks one row if several exist.
     */
    fun assignment(tenantId: String, agentId: String, moduleId: String): AgentModuleAssignmentDto? {
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM agent_module_assignment WHERE tenant_id=? AND agent_id=? AND module_id=? LIMIT 1",
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, agentId); ps.setString(3, moduleId)
                ps.executeQuery().use { rs -> if (rs.next()) assignmentRow(c, rs) else null }
            }
        }
    }

    /** Resolves one assignment by id, scoped to [tenantId]. */
    fun assignmentById(tenantId: String, assignmentId: String): AgentModuleAssignmentDto? =
        db.withConnection { connection ->
            connection.prepareStatement(
                "SELECT * FROM agent_module_assignment WHERE tenant_id=? AND id=?",
            ).use { statement ->
                statement.setString(1, tenantId)
                // Tenant id and assignment id must both match, so an id owned by another tenant
                // resolves to null.
                statement.setString(2, assignmentId)
                // The grant lookup inside assignmentRow runs on this same connection while the
                // outer result set is open.
                statement.executeQuery().use { rows -> if (rows.next()) assignmentRow(connection, rows) else null }
            }
        }

    fun listAssignments(tenantId: String): List<AgentModuleAssignmentDto> {
        // A blank tenant id returns an empty list; each returned assignment carries its grants,
        // loaded by one extra query per row.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM agent_module_assignment WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(assignmentRow(c, rs)) } }
            }
        }
    }

    /**
     * Mapper that also loads grants: for each assignment row it runs a separate capability_grant
     * query on the caller's connection, so listing N assignments costs N+1 queries in total.
     */
    private fun assignmentRow(c: Connection, rs: java.sql.ResultSet): AgentModuleAssignmentDto {
        val id = rs.getString("id")
        val grants = c.prepareStatement(
            "SELECT capability_key, grant_mode FROM capability_grant WHERE assignment_id=?",
        ).use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { g ->
                buildList {
                    // Each grant mode is stored by name and restored with valueOf; grants come
                    // back in database order since there is no ORDER BY.
                    while (g.next()) add(
                        CapabilityGrantDto(g.getString("capability_key"), GrantModeDto.valueOf(g.getString("grant_mode"))),
                    )
                }
            }
        }
        // The id read before the grant query is reused here, and connection_id may be null for
        // assignments created without a connection.
        return AgentModuleAssignmentDto(
            id = id,
            tenantId = rs.getString("tenant_id"),
            agentId = rs.getString("agent_id"),
            moduleId = rs.getString("module_id"),
            connectionId = rs.getString("connection_id"),
            grants = grants,
            status = AssignmentStatusDto.valueOf(rs.getString("status")),
            createdAt = Instant.parse(rs.getString("created_at")),
            updatedAt = Instant.parse(rs.getString("updated_at")),
        )
    }

    // ---- audit records (TENANT-SCOPED) --------------------------------------------------

    fun recordAudit(id: String, tenantId: String, moduleId: String, action: String, actor: String, summary: String) = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Audit rows are append-only inserts stamped with the current time; no method here updates
        // or deletes them.
        c.prepareStatement(
            "INSERT INTO module_audit_record(id, tenant_id, module_id, action, actor, summary, recorded_at) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId)
            ps.setString(3, moduleId)
            ps.setString(4, action); ps.setString(5, actor); ps.setString(6, summary); ps.setString(7, now)
            ps.executeUpdate()
        }
        // Ending the lambda with Unit makes the function return Unit instead of the Int row count
        // produced by executeUpdate inside the use block.
        Unit
    }

    fun recordUsage(
        id: String,
        tenantId: String,
        connectionId: String,
        agentId: String?,
        operationKey: String,
        billingMetric: String,
        units: Long,
    ) = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The billing metric is stored as the given string rather than an enum name, and a null
        // agentId is written as SQL NULL.
        c.prepareStatement(
            """INSERT INTO module_usage_record(id, tenant_id, connection_id, agent_id, operation_key, billing_metric, units, recorded_at)
VALUES(?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, tenantId)
            ps.setString(3, connectionId)
            if (agentId != null) ps.setString(4, agentId) else ps.setNull(4, java.sql.Types.VARCHAR)
            ps.setString(5, operationKey)
            ps.setString(6, billingMetric)
            // Negative unit counts are clamped to zero before storage: -5 is stored as 0, while 12
            // stays 12.
            ps.setLong(7, units.coerceAtLeast(0))
            ps.setString(8, now)
            ps.executeUpdate()
        }
        // Same as in recordAudit: the trailing Unit keeps the function's return type at Unit.
        Unit
    }
}
