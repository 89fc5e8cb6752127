/*
 * Keeps kill-switch engagements as rows of kill_switch_record, each holding the full record as
 * JSON plus status and key columns. engage inserts an ENGAGED record, lift rewrites it as LIFTED
 * inside one transaction, and every read decodes the JSON. Queries select on the status column, so
 * status and JSON must change together. isEngaged reads the table on every call with no cache, so
 * an engage or lift shows up at the next check.
 */
package app.host.governance

import app.host.persistence.Database
import app.host.security.FreezeChecker
import app.host.security.KillSwitchFreeze
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/** State of one kill-switch engagement. */
@Serializable
enum class KillSwitchStatus { ENGAGED, LIFTED }

/** One engagement of a kill switch, from engage to lift; empty [scopeIds] covers every scope. */
@Serializable
data class KillSwitchRecord(
    val freezeId: String,
    val traceId: String,
    val switch: KillSwitch,
    val status: KillSwitchStatus,
    val reason: String,
    val initiatedBy: AuthorityIssuer,
    val scopeIds: List<String>,
    val issuedAt: Instant,
    val liftedBy: AuthorityIssuer? = null,
    val liftReason: String? = null,
    val liftedAt: Instant? = null,
)

/** The engaged kill switches at one moment. */
data class KillSwitchState(val engaged: List<KillSwitchRecord>)

/**
 * Operator kill switches over the `kill_switch_record` table. An engaged switch freezes the
 * actions the policy engine checks against it, so the registry is the engine's [FreezeChecker].
 * Refusals throw [IllegalArgumentException].
 */
class KillSwitchRegistry(private val db: Database) : FreezeChecker {
    /**
     * encodeDefaults writes the null lift fields too. The same instance decodes, and since it
     * lacks ignoreUnknownKeys, any extra key in record_json makes decoding throw.
     */
    private val json = Json { encodeDefaults = true }

    fun engage(
        switch: KillSwitch,
        reason: String,
        initiatedBy: AuthorityIssuer,
        scopeIds: List<String>,
        now: Instant,
    ): KillSwitchRecord {
        // This is checked before any id is made or row written, so a blank reason leaves the table
        // untouched.
        require(reason.isNotBlank()) { "a reason is required to engage a kill switch" }
        val record = KillSwitchRecord(
            freezeId = "freeze-" + UUID.randomUUID(),
            traceId = "trace-" + UUID.randomUUID(),
            switch = switch,
            status = KillSwitchStatus.ENGAGED,
            reason = reason,
            initiatedBy = initiatedBy,
            scopeIds = scopeIds,
            issuedAt = now,
        )
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO kill_switch_record(freeze_id, switch, status, issued_at, record_json) VALUES(?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, record.freezeId)
                // switch, status and issued_at are copied into columns beside the JSON; issued_at
                // is stored as ISO-8601 text.
                ps.setString(2, switch.name)
                ps.setString(3, record.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(KillSwitchRecord.serializer(), record))
                ps.executeUpdate()
            }
        }
        return record
    }

    /**
     * Checks run in this order: unknown id, already lifted, blank reason. Each throws
     * IllegalArgumentException and leaves the transaction without a write, and because a second
     * lift is refused, a record's lift fields are set only once.
     */
    fun lift(freezeId: String, liftedBy: AuthorityIssuer, reason: String, now: Instant): KillSwitchRecord =
        db.transaction { c ->
            val current = c.prepareStatement("SELECT record_json FROM kill_switch_record WHERE freeze_id = ?").use { ps ->
                ps.setString(1, freezeId)
                ps.executeQuery().use { rs -> if (rs.next()) decode(rs.getString(1)) else null }
            }
            requireNotNull(current) { "unknown freeze $freezeId" }
            require(current.status == KillSwitchStatus.ENGAGED) { "freeze $freezeId is already lifted" }
            require(reason.isNotBlank()) { "a reason is required to lift a kill switch" }
            val lifted = current.copy(
                status = KillSwitchStatus.LIFTED,
                liftedBy = liftedBy,
                liftReason = reason,
                liftedAt = now,
            )
            // The status column and the JSON are updated together, so the status query in engaged
            // matches the decoded record.
            c.prepareStatement("UPDATE kill_switch_record SET status = ?, record_json = ? WHERE freeze_id = ?").use { ps ->
                ps.setString(1, lifted.status.name)
                ps.setString(2, json.encodeToString(KillSwitchRecord.serializer(), lifted))
                ps.setString(3, freezeId)
                ps.executeUpdate()
            }
            lifted
        }

    /** The registry as it stands: every engaged switch. */
    fun state(): KillSwitchState = KillSwitchState(engaged())

    /** Engaged records of every switch. */
    private fun engaged(): List<KillSwitchRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT record_json FROM kill_switch_record WHERE status = ?").use { ps ->
            ps.setString(1, KillSwitchStatus.ENGAGED.name)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(decode(rs.getString(1))) } }
        }
    }

    /**
     * A record matches when its switch equals freeze and one of these holds: no scope was asked
     * for, the record covers every scope, or it lists scopeId. Example: a record scoped to t1
     * answers true for t1 and for null and false for t2, while an unscoped record answers true for
     * all.
     */
    override fun isEngaged(freeze: KillSwitchFreeze, scopeId: String?): Boolean =
        engaged().any { it.switch == freeze && (scopeId == null || it.scopeIds.isEmpty() || scopeId in it.scopeIds) }

    private fun decode(s: String): KillSwitchRecord = json.decodeFromString(KillSwitchRecord.serializer(), s)
}
