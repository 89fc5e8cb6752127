/*
 * Stores operations-home data in SQL tables through the shared Database. It keeps per-tenant
 * component check results, component release records, and counts of open critical incidents and
 * unacknowledged critical notifications. Each method borrows a connection through withConnection,
 * runs one prepared statement and closes it with use. Instants are written as their ISO-8601 text
 * and read back with Instant.parse, so stored times must keep that form. Releases move from
 * DEPLOYED to ROLLED_BACK only through markRolledBack, and currentPerComponent reads only DEPLOYED
 * rows, so a rollback makes the previous deployment of that component current again.
 */
package app.host.ops

import app.host.persistence.Database
import kotlinx.datetime.Instant
import java.sql.ResultSet

/** The components the operations home probes. */
enum class OpsComponent {
    /**
     * The component route matches a path segment against these names exactly, so the spelling here
     * is the URL spelling; a lowercase "database" finds no entry and gets 404.
     */
    HOST_RUNTIME,
    DATABASE,
    MODEL_PROVIDERS,
    MODULES,
    EXECUTIVE_RUNTIME,
    OBJECTIVE_QUEUE,
    BACKUP_SYSTEM,
    NOTIFICATION_PATH,
}

/** The last observation of one component (table ops_component_check). */
data class OpsComponentCheckRow(
    val component: String,
    val tenantId: String,
    val status: String,
    val ready: Boolean,
    val latencyMs: Long,
    val detail: String,
    val success: Instant?,
    val failure: Instant?,
    val updatedAt: Instant,
)

/** Component observations, one row per component and tenant. */
class OpsComponentCheckRepository(private val db: Database) {
    /** Inserts or replaces the row; a null success or failure time keeps the stored one. */
    fun upsert(row: OpsComponentCheckRow) {
        // The conflict target (component, tenant_id) keeps one row per pair. Example: a check with
        // success = null and failure = now replaces state, readiness, latency, detail and
        // checked_at, but COALESCE leaves the previous last_success_at in place.
        db.withConnection { c ->
            c.prepareStatement(
                """
                INSERT INTO ops_component_check(component, tenant_id, state, readiness, latency_ms, detail,
                    last_success_at, last_failure_at, checked_at) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(component, tenant_id) DO UPDATE SET state = excluded.state,
                    readiness = excluded.readiness, latency_ms = excluded.latency_ms, detail = excluded.detail,
                    last_success_at = COALESCE(excluded.last_success_at, ops_component_check.last_success_at),
                    last_failure_at = COALESCE(excluded.last_failure_at, ops_component_check.last_failure_at),
                    checked_at = excluded.checked_at
                """.trimIndent(),
            ).use { s ->
                s.setString(1, row.component)
                s.setString(2, row.tenantId)
                s.setString(3, row.status)
                // Readiness is stored as the integer 1 or 0.
                s.setInt(4, if (row.ready) 1 else 0)
                s.setLong(5, row.latencyMs)
                s.setString(6, row.detail)
                // A null Instant binds SQL NULL, which is what lets COALESCE in the update keep
                // the stored time.
                s.setString(7, row.success?.toString())
                s.setString(8, row.failure?.toString())
                // updatedAt goes to checked_at and is always overwritten, unlike the two event
                // times.
                s.setString(9, row.updatedAt.toString())
                s.executeUpdate()
            }
        }
    }
}

/** One release of a component (table ops_release). */
data class OpsReleaseRow(
    val releaseId: String,
    val component: String,
    val version: String,
    val sourceSha: String,
    val imageDigest: String,
    val revision: String,
    val initiator: String,
    val status: String,
    val health: String,
    val deployedAt: Instant,
    val rolledBackAt: Instant?,
    val rollbackTarget: String,
)

/** Release records: the current release is the newest DEPLOYED one of each component. */
class OpsReleaseRepository(private val db: Database) {
    /**
     * Writes the status exactly as the caller supplies it; a null rolledBackAt is stored as NULL.
     */
    fun insert(row: OpsReleaseRow) {
        db.withConnection { c ->
            c.prepareStatement(
                """
                INSERT INTO ops_release(release_id, component, version, source_sha, image_digest, revision,
                    initiator, status, health, deployed_at, rolled_back_at, rollback_target)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
            ).use { s ->
                s.setString(1, row.releaseId)
                s.setString(2, row.component)
                s.setString(3, row.version)
                s.setString(4, row.sourceSha)
                s.setString(5, row.imageDigest)
                s.setString(6, row.revision)
                s.setString(7, row.initiator)
                s.setString(8, row.status)
                s.setString(9, row.health)
                s.setString(10, row.deployedAt.toString())
                s.setString(11, row.rolledBackAt?.toString())
                s.setString(12, row.rollbackTarget)
                s.executeUpdate()
            }
        }
    }

    /**
     * Ranks DEPLOYED rows within each component by deployed_at, newest first, with the higher
     * rowid breaking ties, and keeps rank 1. Example: v1 deployed at 10:00 and v2 at 11:00 gives
     * v2; after v2 is marked ROLLED_BACK, v1 is current. A component with no DEPLOYED row is left
     * out, and the result is sorted by component name.
     */
    fun currentPerComponent(): List<OpsReleaseRow> = db.withConnection { c ->
        c.prepareStatement(
            """
            SELECT $COLUMNS FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY component
                ORDER BY deployed_at DESC, rowid DESC) AS rn FROM ops_release WHERE status = 'DEPLOYED')
            WHERE rn = 1 ORDER BY component
            """.trimIndent(),
        ).use { s -> s.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toRow()) } } }
    }

    /** Every release of [component], newest first. */
    fun history(component: String): List<OpsReleaseRow> = db.withConnection { c ->
        c.prepareStatement("SELECT $COLUMNS FROM ops_release WHERE component = ? ORDER BY deployed_at DESC, rowid DESC").use { s ->
            s.setString(1, component)
            // Returns every status, rolled-back releases included, in the same newest-first order
            // with rowid as the tie-break.
            s.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toRow()) } }
        }
    }

    /** Marks a DEPLOYED release ROLLED_BACK; false when there is no such deployed release. */
    fun markRolledBack(releaseId: String, at: Instant, rollbackTarget: String): Boolean = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE ops_release SET status = 'ROLLED_BACK', rolled_back_at = ?, rollback_target = ? WHERE release_id = ? AND status = 'DEPLOYED'",
        ).use { s ->
            s.setString(1, at.toString())
            s.setString(2, rollbackTarget)
            s.setString(3, releaseId)
            // The status = 'DEPLOYED' condition makes this one-shot: a second call for the same
            // id, or an unknown id, updates zero rows and returns false.
            s.executeUpdate() == 1
        }
    }

    /**
     * Reads columns by name, so every SELECT feeding it must list all the columns named in
     * COLUMNS; Instant.parse throws if a stored time is not ISO-8601 text.
     */
    private fun ResultSet.toRow() = OpsReleaseRow(
        releaseId = getString("release_id"),
        component = getString("component"),
        version = getString("version"),
        sourceSha = getString("source_sha"),
        imageDigest = getString("image_digest"),
        revision = getString("revision"),
        initiator = getString("initiator"),
        status = getString("status"),
        health = getString("health"),
        deployedAt = Instant.parse(getString("deployed_at")),
        rolledBackAt = getString("rolled_back_at")?.let { Instant.parse(it) },
        rollbackTarget = getString("rollback_target"),
    )

    /**
     * The windowed query selects * plus rn in its subquery; listing COLUMNS in the outer SELECT
     * drops rn and keeps both queries matching toRow.
     */
    private companion object {
        const val COLUMNS = "release_id, component, version, source_sha, image_digest, revision, initiator, status, " +
            "health, deployed_at, rolled_back_at, rollback_target"
    }
}

/** Operations incidents (tables ops_incident, ops_incident_event). */
class OpsIncidentRepository(private val db: Database) {
    /** Open incidents of severity CRITICAL for [tenantId]. */
    fun countCriticalOpen(tenantId: String): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM ops_incident WHERE tenant_id = ? AND severity = 'CRITICAL' AND state = 'OPEN'").use { s ->
            s.setString(1, tenantId)
            // COUNT(*) always yields one row, so the 0 fallback only covers an empty result set.
            s.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
}

/** Operator notifications (table ops_notification). */
class OpsNotificationRepository(private val db: Database) {
    /** Open CRITICAL notifications of [tenantId] that nobody has acknowledged. */
    fun countUnacknowledgedCritical(tenantId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM ops_notification WHERE tenant_id = ? AND severity = 'CRITICAL' AND status = 'OPEN' AND acknowledged_at IS NULL",
        ).use { s ->
            s.setString(1, tenantId)
            // A CRITICAL notification stays in this count until acknowledged_at is set, even while
            // its status is OPEN.
            s.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
}
