/*
 * Appends tamper-evident entries to commercial_audit_event, one row per call. Each row stores the
 * caller's fields together with the time of writing and a SHA-256 hash over all of them.
 */
package app.host.persistence

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock

/** The commercial audit trail (table commercial_audit_event). */
class CommercialRepository(private val db: Database) {

    /**
     * Appends one audit event: [category] is its event type, [actor] the kind of aggregate it is
     * about, [subject] that aggregate's id and [diffJson] its payload, hashed for integrity.
     */
    fun insertCommercialAudit(tenantId: String, category: String, actor: String, subject: String, diffJson: String): Unit =
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            // The hash covers all six values, timestamp included, joined by newlines and encoded
            // as UTF-8. Each digest byte becomes two lowercase hex digits, giving a 64-character
            // string.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(listOf(tenantId, category, actor, subject, diffJson, now).joinToString("\n").toByteArray())
                .joinToString("") { "%02x".format(it) }
            c.prepareStatement(
                """INSERT INTO commercial_audit_event(event_id, tenant_id, event_type, aggregate_type, aggregate_id,
                   payload_json, content_hash, occurred_at) VALUES(?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, UUID.randomUUID().toString()); ps.setString(2, tenantId); ps.setString(3, category)
                // The parameters land in differently named columns: category in event_type, actor
                // in aggregate_type, subject in aggregate_id and diffJson in payload_json.
                ps.setString(4, actor); ps.setString(5, subject); ps.setString(6, diffJson); ps.setString(7, hash)
                ps.setString(8, now)
                ps.executeUpdate()
            }
            Unit
        }
}
