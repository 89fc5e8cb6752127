/*
 * Stores user-to-Entra-tenant bindings, tenant records and per-tenant memberships in three tables,
 * reading and writing them over JDBC. Every public operation goes through withConnection, which
 * uses the Database's connection when one was given and otherwise calls the supplied provider. All
 * three writes share one update-then-insert helper that falls back to a second update when a
 * concurrent insert wins the same key. On SQLite the constructor creates the tables first. Reads
 * map rows back into domain objects; enums are stored by name, instants in their string form and
 * roles as a comma-separated list, and the effective-membership queries filter loaded rows in
 * memory.
 */
package app.host.persistence

import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException

/**
 * JDBC access to tenant membership and provisioning state. The hosted dialect serializes
 * provisioning reads with SQL Server locking hints.
 */
class TenantMembershipRepository private constructor(
    private val dialect: Dialect = Dialect.SQLITE,
    private val connectionProvider: () -> Connection,
    private val database: Database?,
) {
    /**
     * With no Database, each operation calls connectionProvider once and runs on that connection;
     * this class never closes it, so its lifetime stays with whoever supplies it.
     */
    constructor(
        dialect: Dialect = Dialect.SQLITE,
        connectionProvider: () -> Connection,
    ) : this(dialect, connectionProvider, null)

    /**
     * The dialect comes from the Database, and because database is non-null every operation is
     * routed through database.withConnection.
     */
    constructor(database: Database) : this(
        dialect = database.hostDialect,
        connectionProvider = { database.withConnection { it } },
        database = database,
    )

    /**
     * Runs once per construction, before any method can be called, so the SQLite tables exist by
     * the time the first read or write runs.
     */
    init {
        // DDL runs only for SQLite, and IF NOT EXISTS makes repeated construction harmless; on any
        // other dialect nothing is created here, so the tables must already exist.
        if (dialect == Dialect.SQLITE) withConnection { c ->
            c.createStatement().use { st ->
                st.execute("""
                CREATE TABLE IF NOT EXISTS tenant_principal (
                    user_id          TEXT NOT NULL,
                    entra_tenant_id  TEXT NOT NULL,
                    display_name     TEXT NOT NULL,
                    created_at       TEXT NOT NULL,
                    updated_at       TEXT NOT NULL,
                    PRIMARY KEY (user_id, entra_tenant_id)
                )""".trimIndent())
                // A tenant is keyed by external_id alone, which is why upsertTenant matches on
                // that column only.
                st.execute("""
                CREATE TABLE IF NOT EXISTS tenant (
                    external_id      TEXT PRIMARY KEY,
                    display_name     TEXT NOT NULL,
                    entra_tenant_id  TEXT NOT NULL,
                    provisioned_at   TEXT NOT NULL,
                    status           TEXT NOT NULL
                )""".trimIndent())
                // The composite key (user_id, tenant_external_id) allows one membership row per
                // user per tenant; roles holds a comma-joined list of enum names, and expires_at
                // and evidence_audit_ref may be null.
                st.execute("""
                CREATE TABLE IF NOT EXISTS tenant_membership (
                    user_id            TEXT NOT NULL,
                    tenant_external_id TEXT NOT NULL,
                    roles              TEXT NOT NULL,
                    status             TEXT NOT NULL,
                    autonomy_ceiling   TEXT NOT NULL,
                    created_at         TEXT NOT NULL,
                    updated_at         TEXT NOT NULL,
                    expires_at         TEXT,
                    evidence_audit_ref TEXT,
                    PRIMARY KEY (user_id, tenant_external_id)
                )""".trimIndent())
                // Backs the user_id lookup in membershipsFor.
                st.execute("CREATE INDEX IF NOT EXISTS idx_membership_user ON tenant_membership(user_id)")
                // Backs the tenant_external_id lookup in membershipsForTenant.
                st.execute("CREATE INDEX IF NOT EXISTS idx_membership_tenant ON tenant_membership(tenant_external_id)")
            }
        }
    }

    /**
     * Runs [block] inside a [Database] connection when backed by one; repositories built on a raw
     * connection provider invoke it directly.
     */
    fun <T> consistentRead(block: () -> T): T =
        if (database == null) block() else database.withConnection { block() }

    /**
     * Chooses the connection source per call, so a repository built on a Database never calls
     * connectionProvider.
     */
    private fun <T> withConnection(block: (Connection) -> T): T =
        if (database == null) block(connectionProvider()) else database.withConnection(block)

    // ── Principal ↔ tenant IDP binding ──────────────────────────────────────

    /**
     * Upserts the binding between an opaque [userId] and an Entra tenant.
     * @return rows affected.
     */
    fun upsertPrincipal(
        userId: String,
        entraTenantId: String,
        displayName: String,
        now: Instant = Clock.System.now(),
    ): Int {
        // One string serves as both created_at and updated_at on insert, so a new row gets two
        // equal timestamps; it is the Instant's string form, which Instant.parse reads back.
        val ts = now.toString()
        // The update branch changes only display_name and updated_at, so created_at keeps the
        // value from the first insert.
        return upsert(
            updateSql = """
                    UPDATE tenant_principal
                       SET display_name = ?, updated_at = ?
                     WHERE user_id = ? AND entra_tenant_id = ?""".trimIndent(),
            bindUpdate = { ps ->
                ps.setString(1, displayName)
                ps.setString(2, ts)
                ps.setString(3, userId)
                ps.setString(4, entraTenantId)
            },
            insertSql = """
                    INSERT INTO tenant_principal(user_id, entra_tenant_id, display_name, created_at, updated_at)
                    VALUES(?,?,?,?,?)""".trimIndent(),
            bindInsert = { ps ->
                ps.setString(1, userId)
                ps.setString(2, entraTenantId)
                ps.setString(3, displayName)
                ps.setString(4, ts)
                ps.setString(5, ts)
            },
        )
    }

    // ── Tenant lifecycle ───────────────────────────────────────────────────

    /** Upserts tenant metadata keyed by external id. @return rows affected. */
    fun upsertTenant(tenant: ProvisionedTenant): Int =
        upsert(
            updateSql = """
                    UPDATE tenant
                       SET display_name = ?, entra_tenant_id = ?, status = ?
                     WHERE external_id = ?""".trimIndent(),
            bindUpdate = { ps ->
                ps.setString(1, tenant.displayName)
                ps.setString(2, tenant.entraTenantId)
                ps.setString(3, tenant.status.name)
                ps.setString(4, tenant.externalId)
            },
            insertSql = """
                    INSERT INTO tenant(external_id, display_name, entra_tenant_id, provisioned_at, status)
                    VALUES(?,?,?,?,?)""".trimIndent(),
            bindInsert = { ps ->
                ps.setString(1, tenant.externalId)
                ps.setString(2, tenant.displayName)
                ps.setString(3, tenant.entraTenantId)
                ps.setString(4, tenant.provisionedAt.toString())
                ps.setString(5, tenant.status.name)
            },
        )

    /**
     * @return the [ProvisionedTenant] for [externalId], or null (unknown external id → fail closed).
     */
    fun findTenant(externalId: String): ProvisionedTenant? =
        withConnection { c ->
            c.prepareStatement(
                "SELECT display_name, entra_tenant_id, provisioned_at, status FROM tenant WHERE external_id = ?",
            ).use { ps ->
                ps.setString(1, externalId)
                // Besides returning null for an unknown id, this mapping throws if provisioned_at
                // does not parse as an Instant or status is not a ProvisionedTenantStatus name.
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    // externalId is taken from the argument rather than selected again, since the
                    // WHERE clause already fixes it.
                    ProvisionedTenant(
                        externalId = externalId,
                        displayName = rs.getString(1),
                        entraTenantId = rs.getString(2),
                        provisionedAt = Instant.parse(rs.getString(3)),
                        status = ProvisionedTenantStatus.valueOf(rs.getString(4)),
                    )
                }
            }
        }

    /**
     * Reads a tenant for provisioning. On the hosted dialect the read takes UPDLOCK/HOLDLOCK and
     * requires an active transaction (auto-commit off).
     */
    fun findTenantForProvisioning(externalId: String): ProvisionedTenant? = withConnection { c ->
        check(dialect != Dialect.HOSTED_TSQL || !c.autoCommit) {
            "Hosted tenant provisioning requires an active transaction"
        }
        // UPDLOCK takes an update lock on the read row and HOLDLOCK keeps locks until the
        // transaction ends with serializable range locking. Two transactions provisioning the same
        // external id therefore run one after the other even when the row does not exist yet. That
        // only works inside a transaction, hence the autoCommit check above.
        val sql = if (dialect == Dialect.HOSTED_TSQL) {
            """
                SELECT display_name, entra_tenant_id, provisioned_at, status
                  FROM tenant WITH (UPDLOCK, HOLDLOCK)
                 WHERE external_id = ?""".trimIndent()
        } else {
            "SELECT display_name, entra_tenant_id, provisioned_at, status FROM tenant WHERE external_id = ?"
        }
        // The SQLite branch reads the same columns with no locking hint, so on that dialect this
        // method reads exactly as findTenant does.
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, externalId)
            // The row mapping matches findTenant, including its exceptions on a bad timestamp or
            // status.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                ProvisionedTenant(
                    externalId = externalId,
                    displayName = rs.getString(1),
                    entraTenantId = rs.getString(2),
                    provisionedAt = Instant.parse(rs.getString(3)),
                    status = ProvisionedTenantStatus.valueOf(rs.getString(4)),
                )
            }
        }
    }

    /** Entra tenant ids bound to [userId]. */
    fun entraTenantIdsForPrincipal(userId: String): List<String> =
        withConnection { c ->
            c.prepareStatement("SELECT entra_tenant_id FROM tenant_principal WHERE user_id = ?").use { ps ->
                ps.setString(1, userId)
                // The list is empty when the user has no binding; with no ORDER BY, the order is
                // whatever the database returns.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        }

    /** All ACTIVE tenants. */
    fun activeTenants(): List<ProvisionedTenant> =
        withConnection { c ->
            c.createStatement().use { st ->
                st.executeQuery(
                    "SELECT external_id, display_name, entra_tenant_id, provisioned_at, status FROM tenant WHERE status = 'ACTIVE'",
                ).use { rs ->
                    buildList {
                        // The status filter compares against the literal 'ACTIVE', which matches
                        // rows because upsertTenant writes status.name.
                        while (rs.next()) add(
                            ProvisionedTenant(
                                externalId = rs.getString(1),
                                displayName = rs.getString(2),
                                entraTenantId = rs.getString(3),
                                provisionedAt = Instant.parse(rs.getString(4)),
                                status = ProvisionedTenantStatus.valueOf(rs.getString(5)),
                            ),
                        )
                    }
                }
            }
        }

    // ── Membership ─────────────────────────────────────────────────────────

    /** Upserts a membership row keyed by (userId, tenantExternalId). @return rows affected. */
    fun upsertMembership(membership: TenantMembership): Int {
        // Each role is written by enum name with commas and no spaces, so [OWNER] becomes "OWNER"
        // and an empty role list becomes an empty string, which the read path turns back into an
        // empty list.
        val rolesCsv = membership.roles.joinToString(",") { it.name }
        // The update branch leaves created_at alone but overwrites expires_at and
        // evidence_audit_ref with whatever the membership carries, passing null when expiresAt or
        // evidenceAuditRef is null.
        return upsert(
            updateSql = """
                    UPDATE tenant_membership
                       SET roles = ?, status = ?, autonomy_ceiling = ?, updated_at = ?,
                           expires_at = ?, evidence_audit_ref = ?
                     WHERE user_id = ? AND tenant_external_id = ?""".trimIndent(),
            bindUpdate = { ps ->
                ps.setString(1, rolesCsv)
                ps.setString(2, membership.status.name)
                ps.setString(3, membership.autonomyCeiling.name)
                ps.setString(4, membership.updatedAt.toString())
                ps.setString(5, membership.expiresAt?.toString())
                ps.setString(6, membership.evidenceAuditRef)
                ps.setString(7, membership.userId)
                ps.setString(8, membership.tenantExternalId)
            },
            insertSql = """
                    INSERT INTO tenant_membership
                    (user_id, tenant_external_id, roles, status, autonomy_ceiling, created_at, updated_at, expires_at, evidence_audit_ref)
                    VALUES(?,?,?,?,?,?,?,?,?)""".trimIndent(),
            bindInsert = { ps ->
                ps.setString(1, membership.userId)
                ps.setString(2, membership.tenantExternalId)
                ps.setString(3, rolesCsv)
                ps.setString(4, membership.status.name)
                ps.setString(5, membership.autonomyCeiling.name)
                ps.setString(6, membership.createdAt.toString())
                ps.setString(7, membership.updatedAt.toString())
                ps.setString(8, membership.expiresAt?.toString())
                ps.setString(9, membership.evidenceAuditRef)
            },
        )
    }

    /**
     * Update-then-insert. If a concurrent writer creates the same key between the update miss and
     * the insert, the unique violation is caught and the update is retried; if that retry still
     * affects no row, the original failure is rethrown.
     */
    private fun upsert(
        updateSql: String,
        bindUpdate: (PreparedStatement) -> Unit,
        insertSql: String,
        bindInsert: (PreparedStatement) -> Unit,
    ): Int = withConnection { c ->
        val updated = executeUpdate(c, updateSql, bindUpdate)
        // An existing row was found and changed, so the insert is skipped and the update count is
        // returned.
        if (updated > 0) return@withConnection updated
        // On this branch the update matched nothing, so the row is assumed absent; another writer
        // can still insert the same key before the insert below runs.
        try {
            // The value of this use block is the insert count, normally 1, and it becomes the
            // method's result.
            c.prepareStatement(insertSql).use { ps ->
                bindInsert(ps)
                ps.executeUpdate()
            }
        } catch (e: SQLException) {
            // Any other SQL failure, such as a NOT NULL or type error, goes straight to the caller
            // without a retry.
            if (!isUniqueConstraintViolation(e)) throw e
            // The key now exists because of the other writer, so running the same update again
            // applies this caller's values on top of that row.
            val racedUpdate = executeUpdate(c, updateSql, bindUpdate)
            // If the retry still changes nothing, for example because the conflicting row was
            // removed again, the original insert exception is rethrown rather than reporting 0
            // rows.
            if (racedUpdate <= 0) throw e
            // The update count after the race is the result, so the caller sees a positive count
            // whether the row was inserted or updated.
            racedUpdate
        }
    }

    /**
     * Prepares, binds and runs one statement on the caller's connection, so both update attempts
     * in upsert share the insert's connection.
     */
    private fun executeUpdate(
        c: Connection,
        sql: String,
        bind: (PreparedStatement) -> Unit,
    ): Int = c.prepareStatement(sql).use { ps ->
        bind(ps)
        // Returns the number of rows the statement changed; 0 means no row matched the WHERE
        // clause.
        ps.executeUpdate()
    }

    /**
     * Matches either the standard SQLState or the vendor error code, because a driver may fill in
     * only one of them.
     */
    private fun isUniqueConstraintViolation(e: SQLException): Boolean =
        // SQLState 23000 is the integrity-constraint class and 23505 the unique-violation state.
        // SQLite (19, 2067) and SQL Server (2601, 2627) report vendor-specific error codes instead.
        e.sqlState == "23000" || e.sqlState == "23505" ||
            e.errorCode in setOf(19, 2067, 2601, 2627)

    /** All memberships (any status) for [userId]; does NOT enforce effectiveness. */
    fun membershipsFor(userId: String): List<TenantMembership> =
        withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_external_id, roles, status, autonomy_ceiling, created_at, updated_at, expires_at, evidence_audit_ref FROM tenant_membership WHERE user_id = ?",
            ).use { ps ->
                ps.setString(1, userId)
                // Role names that do not match any HumanRole are dropped rather than failing the
                // row. For example "".split(',') gives [""], valueOf("") throws, and the result is
                // an empty role list. Unknown status or autonomy names, and malformed timestamps,
                // still throw.
                ps.executeQuery().use { rs ->
                    buildList {
                        // Yields every row for the user whatever its status or expiry, and an
                        // empty list when the user has none.
                        while (rs.next()) {
                            // userId comes from the argument because the query does not select it
                            // again.
                            add(
                                TenantMembership(
                                    userId = userId,
                                    tenantExternalId = rs.getString(1),
                                    roles = rs.getString(2).split(',')
                                        .mapNotNull { r -> runCatching { HumanRole.valueOf(r.trim()) }.getOrNull() },
                                    status = MembershipStatus.valueOf(rs.getString(3)),
                                    autonomyCeiling = AutoLevel.valueOf(rs.getString(4)),
                                    createdAt = Instant.parse(rs.getString(5)),
                                    updatedAt = Instant.parse(rs.getString(6)),
                                    expiresAt = rs.getString(7)?.let { Instant.parse(it) },
                                    evidenceAuditRef = rs.getString(8),
                                ),
                            )
                        }
                    }
                }
            }
        }

    /** All memberships (any status) for one tenant. */
    fun membershipsForTenant(tenantExternalId: String): List<TenantMembership> =
        withConnection { c ->
            c.prepareStatement(
                """
                    SELECT user_id, tenant_external_id, roles, status, autonomy_ceiling, created_at, updated_at, expires_at, evidence_audit_ref
                    FROM tenant_membership WHERE tenant_external_id = ?""".trimIndent(),
            ).use { ps ->
                ps.setString(1, tenantExternalId)
                // The columns are the same as in membershipsFor, shifted one place by the leading
                // user_id, with the same lenient role parsing.
                ps.executeQuery().use { rs ->
                    buildList {
                        // Collects every membership of the tenant regardless of status, expiry or
                        // role.
                        while (rs.next()) {
                            // user_id is declared NOT NULL, so the !! holds for rows written
                            // through this class.
                            add(
                                TenantMembership(
                                    userId = rs.getString(1)!!,
                                    tenantExternalId = rs.getString(2),
                                    roles = rs.getString(3).split(',')
                                        .mapNotNull { r -> runCatching { HumanRole.valueOf(r.trim()) }.getOrNull() },
                                    status = MembershipStatus.valueOf(rs.getString(4)),
                                    autonomyCeiling = AutoLevel.valueOf(rs.getString(5)),
                                    createdAt = Instant.parse(rs.getString(6)),
                                    updatedAt = Instant.parse(rs.getString(7)),
                                    expiresAt = rs.getString(8)?.let { Instant.parse(it) },
                                    evidenceAuditRef = rs.getString(9),
                                ),
                            )
                        }
                    }
                }
            }
        }

    /**
     * Memberships of [userId] that are effective at [now].
     * @param now injected clock for testability (defaults to system now).
     * @return only memberships [TenantMembership.isEffective] at [now].
     */
    fun effectiveMembershipsFor(userId: String, now: Instant = Clock.System.now()): List<TenantMembership> =
        membershipsFor(userId).filter { it.isEffective(now) }

    /** Memberships of one tenant that are effective at [now] and hold the OWNER role. */
    fun effectiveOwnersForTenant(
        tenantExternalId: String,
        now: Instant = Clock.System.now(),
    ): List<TenantMembership> =
        membershipsForTenant(tenantExternalId).filter {
            // Both conditions must hold; because unknown role names were dropped while reading,
            // only rows whose stored roles include the exact OWNER name are kept.
            it.isEffective(now) && HumanRole.OWNER in it.roles
        }
}
