/*
 * Keeps commercial proof gates as whole JSON documents in commercial_proof_gate, alongside copied
 * columns for status, confidence, verifier, verification time and update time, and appends one row
 * per status change to commercial_proof_event. Reads decode only gate_json, so the copied columns
 * are never read back here. Writing a gate and logging its transition are separate calls, each on
 * its own connection, and the caller decides their order.
 */
package app.host.persistence

import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Commercial proof gates and their event trail (tables commercial_proof_gate, commercial_proof_event). */
class CommercialProofRepository(private val db: Database) {
    /**
     * Decoding ignores keys the gate class does not declare, so stored JSON with extra fields
     * still loads. Encoding writes properties even when they hold their default value, so stored
     * JSON carries every field.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Shape of event_json. The from field is null for a gate's first event, and that null is
     * stored as a NULL from_status.
     */
    @Serializable
    private data class GateEvent(
        val eventId: String,
        val gateId: String,
        val from: CommercialProofStatus?,
        val to: CommercialProofStatus,
        val actor: String,
        val reason: String,
        val occurredAt: String,
    )

    /**
     * Gates come back sorted by gate_id, and an empty table gives an empty list.
     */
    fun loadAllGates(): List<CommercialProofGate> = db.withConnection { c ->
        c.prepareStatement("SELECT gate_json FROM commercial_proof_gate ORDER BY gate_id").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(CommercialProofGate.serializer(), rs.getString(1))) }
            }
        }
    }

    fun loadGate(gateId: String): CommercialProofGate? = db.withConnection { c ->
        c.prepareStatement("SELECT gate_json FROM commercial_proof_gate WHERE gate_id=?").use { ps ->
            ps.setString(1, gateId)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(CommercialProofGate.serializer(), rs.getString(1)) else null }
        }
    }

    fun upsertGate(gate: CommercialProofGate): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO commercial_proof_gate(gate_id, status, confidence, verified_by, verification_time, updated_at, gate_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(gate_id) DO UPDATE SET status=excluded.status, confidence=excluded.confidence,
               verified_by=excluded.verified_by, verification_time=excluded.verification_time,
               updated_at=excluded.updated_at, gate_json=excluded.gate_json""",
        ).use { ps ->
            ps.setString(1, gate.gateId); ps.setString(2, gate.status.name); ps.setInt(3, gate.confidence)
            ps.setString(4, gate.verificationAuthority)
            // A missing proof time binds NULL; otherwise the epoch milliseconds are stored as
            // decimal text, so 1500 becomes "1500".
            ps.setString(5, gate.provenAtEpochMs?.toString())
            ps.setString(6, Clock.System.now().toString())
            ps.setString(7, json.encodeToString(CommercialProofGate.serializer(), gate))
            ps.executeUpdate()
        }
        // Makes the block yield Unit instead of the row count from executeUpdate.
        Unit
    }

    fun insertGateEvent(gateId: String, from: CommercialProofStatus?, to: CommercialProofStatus, actor: String, reason: String): Unit =
        db.withConnection { c ->
            val event = GateEvent(UUID.randomUUID().toString(), gateId, from, to, actor, reason, Clock.System.now().toString())
            // One id and one timestamp serve both the columns and event_json, so the two always
            // agree. The reason exists only inside event_json, since the table has no column for
            // it.
            c.prepareStatement(
                """INSERT INTO commercial_proof_event(event_id, gate_id, from_status, to_status, actor, occurred_at, event_json)
                   VALUES(?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, event.eventId); ps.setString(2, gateId); ps.setString(3, from?.name); ps.setString(4, to.name)
                ps.setString(5, actor); ps.setString(6, event.occurredAt)
                ps.setString(7, json.encodeToString(GateEvent.serializer(), event))
                ps.executeUpdate()
            }
            Unit
        }
}
