/*
 * Persists capability operations in module_operation, and every read and update filters by tenant.
 * An operation is inserted once, looked up by its idempotency key or id, and then moved along by
 * updateStatus or, while waiting on approval, by the guarded transitionWaitingApproval. Timestamps
 * are stored as ISO-8601 text and parsed back into Instant, and enums by name, so renaming an enum
 * constant breaks reading existing rows.
 */
package app.host.persistence

import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.OperationStatusDto

import java.sql.ResultSet

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One capability operation row (table module_operation). [capabilityId] is stored in
 * operation_key and [requestJason] in input_json.
 */
@Serializable
data class ModuleOperationRow(
    val operationId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityId: String,
    val capabilityKey: String,
    val callerId: String,
    val callerType: String,
    val status: OperationStatusDto,
    val error: CapabilityErrorDto?,
    val errorMessage: String?,
    val idempotencyKey: String,
    val correlationId: String,
    val approvalId: String?,
    val evidenceId: String?,
    val retryAfterMillis: Long?,
    val resultSummary: String?,
    val requestJason: String? = null,
    val requestedAt: Instant,
    val updatedAt: Instant,
)

/** Tenant-scoped persistence of capability operations. */
class OperationRepository(private val db: Database) {

    /**
     * created_at comes from row.requestedAt and updated_at from row.updatedAt; neither is taken
     * from the clock here.
     */
    fun insert(row: ModuleOperationRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO module_operation(operation_id, tenant_id, module_id, connection_id, capability_key,
               operation_key, caller_id, caller_type, status, error, error_message, idempotency_key, correlation_id,
               approval_id, evidence_id, retry_after_millis, result_summary, input_json, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, row.operationId); ps.setString(2, row.tenantId); ps.setString(3, row.moduleId)
            // capabilityKey fills capability_key while capabilityId fills operation_key, which is
            // how toRow reads them back.
            ps.setString(4, row.connectionId); ps.setString(5, row.capabilityKey); ps.setString(6, row.capabilityId)
            ps.setString(7, row.callerId); ps.setString(8, row.callerType); ps.setString(9, row.status.name)
            // error is stored by enum name and parsed back with valueOf; null stays null.
            ps.setString(10, row.error?.name); ps.setString(11, row.errorMessage); ps.setString(12, row.idempotencyKey)
            ps.setString(13, row.correlationId); ps.setString(14, row.approvalId); ps.setString(15, row.evidenceId)
            // A null retry delay is bound as an INTEGER NULL, since setLong cannot take null.
            if (row.retryAfterMillis != null) ps.setLong(16, row.retryAfterMillis) else ps.setNull(16, java.sql.Types.INTEGER)
            ps.setString(17, row.resultSummary); ps.setString(18, row.requestJason)
            ps.setString(19, row.requestedAt.toString()); ps.setString(20, row.updatedAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * The lookup is scoped to tenant and module, so the same key under another module is a
     * different operation. If several rows match, the first one returned wins.
     */
    fun findByIdempotencyKey(tenantId: String, moduleId: String, idempotencyKey: String): ModuleOperationRow? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM module_operation WHERE tenant_id=? AND module_id=? AND idempotency_key=?",
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, moduleId); ps.setString(3, idempotencyKey)
                ps.executeQuery().use { rs -> if (rs.next()) rs.toRow() else null }
            }
        }

    /**
     * Scoped to the tenant, so an id that belongs to another tenant returns null.
     */
    fun findById(tenantId: String, operationId: String): ModuleOperationRow? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_operation WHERE tenant_id=? AND operation_id=?").use { ps ->
            ps.setString(1, tenantId); ps.setString(2, operationId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toRow() else null }
        }
    }

    /** Sets the status and outcome fields of one operation; null fields are stored as null. */
    fun updateStatus(
        tenantId: String,
        operationId: String,
        status: OperationStatusDto,
        error: CapabilityErrorDto?,
        errorMessage: String?,
        approvalId: String?,
        evidenceId: String?,
        retryAfterMillis: Long?,
        resultSummary: String?,
    ): Unit = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE module_operation SET status=?, error=?, error_message=?, approval_id=COALESCE(?, approval_id),
               evidence_id=?, retry_after_millis=?, result_summary=?, updated_at=?
               WHERE tenant_id=? AND operation_id=?""",
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, error?.name); ps.setString(3, errorMessage)
            // approval_id is the exception to storing nulls: COALESCE keeps the current approval
            // when approvalId is null.
            ps.setString(4, approvalId); ps.setString(5, evidenceId)
            if (retryAfterMillis != null) ps.setLong(6, retryAfterMillis) else ps.setNull(6, java.sql.Types.INTEGER)
            ps.setString(7, resultSummary); ps.setString(8, Clock.System.now().toString())
            // No row count is checked, so an unknown tenant or operation updates nothing and
            // raises no error.
            ps.setString(9, tenantId); ps.setString(10, operationId)
            ps.executeUpdate()
        }
        Unit
    }

    /**
     * Moves a WAITING_APPROVAL operation bound to [approvalId] to [newStatus] in one statement.
     * Returns false when the row is no longer waiting on that approval, so only one caller wins.
     */
    fun transitionWaitingApproval(
        tenantId: String,
        operationId: String,
        approvalId: String,
        newStatus: OperationStatusDto,
        error: CapabilityErrorDto?,
        errorMessage: String?,
    ): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE module_operation SET status=?, error=?, error_message=?, updated_at=?
               WHERE tenant_id=? AND operation_id=? AND approval_id=? AND status=?""",
        ).use { ps ->
            ps.setString(1, newStatus.name); ps.setString(2, error?.name); ps.setString(3, errorMessage)
            ps.setString(4, Clock.System.now().toString())
            ps.setString(5, tenantId); ps.setString(6, operationId); ps.setString(7, approvalId)
            // The status and approval checks in the WHERE clause make this a compare-and-set. For
            // example, two callers resolving the same approval both send the UPDATE: the first
            // flips WAITING_APPROVAL and gets 1, the second matches no row and gets false.
            ps.setString(8, OperationStatusDto.WAITING_APPROVAL.name)
            ps.executeUpdate() == 1
        }
    }

    /**
     * Decodes a SELECT * row. A null operation_key falls back to capability_key, so such rows
     * still get a capabilityId. getLong returns 0 for SQL NULL, so wasNull turns that back into a
     * null retryAfterMillis.
     */
    private fun ResultSet.toRow(): ModuleOperationRow = ModuleOperationRow(
        operationId = getString("operation_id"),
        tenantId = getString("tenant_id"),
        moduleId = getString("module_id"),
        connectionId = getString("connection_id"),
        capabilityId = getString("operation_key") ?: getString("capability_key"),
        capabilityKey = getString("capability_key"),
        callerId = getString("caller_id"),
        callerType = getString("caller_type"),
        status = OperationStatusDto.valueOf(getString("status")),
        error = getString("error")?.let { CapabilityErrorDto.valueOf(it) },
        errorMessage = getString("error_message"),
        idempotencyKey = getString("idempotency_key"),
        correlationId = getString("correlation_id"),
        approvalId = getString("approval_id"),
        evidenceId = getString("evidence_id"),
        retryAfterMillis = getLong("retry_after_millis").takeUnless { wasNull() },
        resultSummary = getString("result_summary"),
        requestJason = getString("input_json"),
        requestedAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )
}
