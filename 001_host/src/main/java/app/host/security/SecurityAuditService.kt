/*
 * Keeps a per-tenant, append-only audit trail in which each event is linked by SHA-256 to the
 * tenant's previous event. record reads the tenant's newest row_hash by highest seq, hashes it
 * together with the event's fields and inserts the new row, all inside one transaction.
 * listForTenant reads the newest rows back as SecurityAuditRow values. The SQL for each dialect
 * differs only in how the row count is limited.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.Dialect
import java.security.MessageDigest
import java.time.Instant

/** Outcome recorded with a security audit event. */
enum class AuditResult { SUCCESS, FAILURE, DENIED, INFO }

/** Kinds of security audit event. */
enum class SecurityAuditType {
    FAILED_LOGIN,
    LOGIN,
    POLICY_DENIAL,
    ACTION_PROPOSAL,
    APPROVAL_GRANT,
    APPROVAL_DENIAL,
    ACTION_EXECUTION,
    ACTION_FAILURE,
    SECURITY_EVENT,
    KILL_SWITCH,
    STEP_UP_AUTH,
    ROLE_CHANGE,
    AUTONOMY_CHANGE,
    MANDATE_CHANGE,
    DATA_EXPORT,
    TENANT_ACCESS,
}

/** One stored audit event as [SecurityAuditService.listForTenant] returns it. */
data class SecurityAuditRow(
    val type: SecurityAuditType,
    val result: AuditResult,
    val detail: String?,
    /** ISO-8601 instant. */
    val recordedAt: String,
)

/**
 * Append-only, hash-chained security audit log over the `security_audit_event` table. Each row
 * carries the previous row's hash of the same tenant (`prev_hash`) and its own hash over its
 * fields and that link (`row_hash`), so a removed or altered row breaks the chain. Store errors
 * surface as [java.sql.SQLException].
 */
class SecurityAuditService(private val db: Database) {

    /** Appends one event to the tenant's chain. */
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorId: String? = null,
        executiveId: String? = null,
        action: String? = null,
        subjectId: String? = null,
        policyVersion: String?,
        result: AuditResult,
        traceIds: List<String>? = null,
        detail: String? = null,
        recordedAt: Instant = Instant.now(),
    ) {
        // Null when no trace ids are given. An empty list gives an empty string, not null.
        val evidence = traceIds?.joinToString(",")
        // Formatted once, so the hashed text and the stored recorded_at value are the same string.
        val at = recordedAt.toString()
        // The chain head is read and the new row is written on the same transactional connection,
        // so the row links to the head seen in this transaction.
        db.transaction { c ->
            val prevHash = c.prepareStatement(
                if (db.hostDialect == Dialect.HOSTED_TSQL) {
                    "SELECT TOP (1) row_hash FROM security_audit_event WHERE tenant_id = ? ORDER BY seq DESC"
                } else {
                    "SELECT row_hash FROM security_audit_event WHERE tenant_id = ? ORDER BY seq DESC LIMIT 1"
                },
            ).use { ps ->
                ps.setString(1, tenantId)
                // A tenant with no rows yet starts its chain from GENESIS_HASH.
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else GENESIS_HASH }
            }
            // This list is both the hash input and the first ten bound parameters, so its order
            // must follow the INSERT columns from event_type to detail. Here actorId goes to
            // user_id and subjectId goes to target. The eleventh element, the instant, is hashed
            // here but bound separately as recorded_at.
            val fields = listOf(
                type.name, tenantId, actorId, executiveId, action, subjectId, policyVersion,
                result.name, evidence, detail, at,
            )
            // Nulls become empty fields. A SUCCESS LOGIN for tenant t1 with nothing else set
            // hashes the previous hash, then "|LOGIN|t1||||||SUCCESS|||", then the instant.
            val rowHash = sha256(prevHash + "|" + fields.joinToString("|") { it ?: "" })
            c.prepareStatement(
                """
                INSERT INTO security_audit_event(event_type, tenant_id, user_id, executive_id, action_type, target,
                    policy_version, result, evidence_refs, detail, prev_hash, row_hash, recorded_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent(),
            ).use { ps ->
                fields.take(10).forEachIndexed { i, v -> ps.setString(i + 1, v) }
                // prev_hash and row_hash sit between detail and recorded_at in the column list, so
                // they take parameters 11 and 12 and the instant takes 13.
                ps.setString(11, prevHash)
                ps.setString(12, rowHash)
                ps.setString(13, at)
                ps.executeUpdate()
            }
        }
    }

    /** The tenant's newest [limit] events, newest first. */
    fun listForTenant(tenantId: String, limit: Int): List<SecurityAuditRow> = db.withConnection { c ->
        c.prepareStatement(
            if (db.hostDialect == Dialect.HOSTED_TSQL) {
                "SELECT TOP (?) event_type, result, detail, recorded_at FROM security_audit_event " +
                    "WHERE tenant_id = ? ORDER BY seq DESC"
            } else {
                "SELECT event_type, result, detail, recorded_at FROM security_audit_event " +
                    "WHERE tenant_id = ? ORDER BY seq DESC LIMIT ?"
            },
        ).use { ps ->
            if (db.hostDialect == Dialect.HOSTED_TSQL) {
                // TOP (?) comes before the WHERE clause, so in this dialect the limit is parameter
                // 1. LIMIT ? comes last in the other dialect, so the tenant id is first there.
                ps.setInt(1, limit); ps.setString(2, tenantId)
            } else {
                ps.setString(1, tenantId); ps.setInt(2, limit)
            }
            ps.executeQuery().use { rs ->
                buildList {
                    // Rows arrive newest first by seq. A stored event_type or result that names no
                    // enum constant makes valueOf throw IllegalArgumentException.
                    while (rs.next()) {
                        add(
                            SecurityAuditRow(
                                type = SecurityAuditType.valueOf(rs.getString(1)),
                                result = AuditResult.valueOf(rs.getString(2)),
                                detail = rs.getString(3),
                                recordedAt = rs.getString(4),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Lower-case hex of the 32-byte digest, with two digits per byte, so the result is always 64
     * characters.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000"
    }
}
