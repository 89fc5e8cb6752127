/*
 * Stores and reads capability evidence records in the module_operation_evidence table, with each
 * call running inside db.withConnection. insert writes one EvidenceRow. findById and listByTenant
 * read rows back and turn them into EvidenceRow through the private toRow mapper. toDto copies a
 * row into the shared CapabilityEvidenceDto. Two fields are saved as text and rebuilt on read: the
 * provider entity refs as one comma-joined string, and occurredAt as Instant text.
 */
package app.host.persistence

import app.shared.contracts.http.CapabilityEvidenceDto
import java.sql.ResultSet
import kotlinx.datetime.Instant

class EvidenceRepository(private val db: Database) {

    fun insert(row: EvidenceRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """
INSERT INTO module_operation_evidence(
    evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
    correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
    occurred_at
) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, row.evidenceId)
            ps.setString(2, row.tenantId)
            ps.setString(3, row.moduleId)
            ps.setString(4, row.connectionId)
            ps.setString(5, row.capabilityKey)
            ps.setString(6, row.operationKey)
            ps.setString(7, row.correlationId)
            ps.setString(8, row.callerId)
            // The list is stored as one comma-joined string, so ["a","b"] becomes "a,b" and an
            // empty list becomes "". toRow splits on commas, so a ref that itself contains a comma
            // comes back as two refs.
            ps.setString(9, row.providerEntityRefs.joinToString(","))
            ps.setString(10, row.resultSummary)
            ps.setString(11, row.resultHash)
            // Instant.toString gives ISO-8601 text, which toRow reads back with Instant.parse.
            ps.setString(12, row.occurredAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Both the tenant and the id must match, so an id that belongs to another tenant gives null.
     * Only the first matching row is read.
     */
    fun findById(tenantId: String, evidenceId: String): EvidenceRow? {
        return db.withConnection { c ->
            c.prepareStatement(
                """
SELECT evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
       correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
       occurred_at
FROM module_operation_evidence
WHERE tenant_id = ? AND evidence_id = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, evidenceId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.toRow() else null
                }
            }
        }
    }

    /**
     * Returns at most limit rows, newest occurred_at first. When moduleId is given, only that
     * module's rows are returned.
     */
    fun listByTenant(tenantId: String, moduleId: String? = null, limit: Int = 50): List<EvidenceRow> {
        return db.withConnection { c ->
            val sql = """
                SELECT evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
                       correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
                       occurred_at
                FROM module_operation_evidence
                WHERE tenant_id = ? ${if (moduleId != null) "AND module_id = ?" else ""}
                ORDER BY occurred_at DESC
                LIMIT ?
            """.trimIndent()
            c.prepareStatement(sql).use { ps ->
                ps.setString(1, tenantId)
                if (moduleId != null) ps.setString(2, moduleId)
                // Example: with no module filter, the tenant binds at 1 and the limit at 2. With a
                // filter, the module binds at 2 and the limit at 3.
                ps.setInt(if (moduleId != null) 3 else 2, limit)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(rs.toRow()) }
                }
            }
        }
    }

    /**
     * Copies the fields one to one and does not touch the database.
     */
    fun toDto(row: EvidenceRow): CapabilityEvidenceDto {
        return CapabilityEvidenceDto(
            evidenceId = row.evidenceId,
            tenantId = row.tenantId,
            moduleId = row.moduleId,
            connectionId = row.connectionId,
            capabilityKey = row.capabilityKey,
            operationKey = row.operationKey,
            correlationId = row.correlationId,
            occurredAt = row.occurredAt,
            providerEntityRefs = row.providerEntityRefs,
            resultSummary = row.resultSummary,
            resultHash = row.resultHash,
            callerId = row.callerId
        )
    }

    private fun ResultSet.toRow(): EvidenceRow {
        val refsStr = getString("provider_entity_refs")
        // A NULL column gives an empty list, and blank pieces are dropped, so "" becomes [] and
        // "a,,b" becomes [a, b].
        val refs = refsStr?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        return EvidenceRow(
            evidenceId = getString("evidence_id"),
            tenantId = getString("tenant_id"),
            moduleId = getString("module_id"),
            connectionId = getString("connection_id"),
            capabilityKey = getString("capability_key"),
            operationKey = getString("operation_key"),
            correlationId = getString("correlation_id"),
            callerId = getString("caller_id"),
            providerEntityRefs = refs,
            resultSummary = getString("result_summary"),
            resultHash = getString("result_hash"),
            occurredAt = Instant.parse(getString("occurred_at"))
        )
    }
}

/** One evidence row (table module_operation_evidence). */
data class EvidenceRow(
    val evidenceId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String,
    val correlationId: String,
    val callerId: String,
    val providerEntityRefs: List<String>,
    val resultSummary: String,
    val resultHash: String,
    val occurredAt: Instant,
)
