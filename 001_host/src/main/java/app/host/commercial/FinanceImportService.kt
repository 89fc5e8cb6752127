/*
 * Imports an operator's finance CSV into per-tenant tables, then records each accepted row as a
 * fact and writes an audit entry. importCsv first loads the tenant's stored source refs so the
 * adapter can reject repeats. It then writes each parsed row and one summary record under a shared
 * import id and timestamp, registers one fact per row, and writes the audit. The import id ties
 * the row table, the summary record and the audit subject together, and rows reads the stored rows
 * back by decoding their JSON.
 */
package app.host.commercial

import app.host.commercial.integration.CsvFinanceImportAdapter
import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Operator CSV import into the finance engine, with provenance
 * back to original rows, file/row-level rejection, import audit, duplicate
 * protection, threat tagging, and Company Reality registration.
 *
 * Posture:
 *   - CSV only.
 *   - Every imported row is registered as a verified_fact keyed on
 *     "csv:<file_hash>#<source_ref>" — that provenance string is the
 *     operator's anchor back to the original CSV row.
 *   - Threat-tagged rows are still stored as raw rows, with their threats
 *     recorded by name.
 *   - Source_refs already imported for the tenant are handed to the parser
 *     so duplicates are rejected at parse time.
 */
class FinanceImportService(
    private val db: Database,
    private val commercialRepo: CommercialRepository,
    private val facts: CompanyRealityFinanceService,
    private val adapter: CsvFinanceImportAdapter = CsvFinanceImportAdapter(),
) {
    /**
     * ignoreUnknownKeys lets stored row JSON still decode if it carries fields that StoredRow does
     * not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Figures returned to the caller. duplicates comes from the adapter's list of source refs that
     * matched earlier imports and is reported as its own figure next to rejected.
     */
    data class ImportOutcome(
        val importId: String,
        val imported: Int,
        val rejected: Int,
        val duplicates: Int,
        val threatRows: Int,
        val fileHash: String,
    )

    /** Stable schema for one persisted row. */
    @Serializable
    data class StoredRow(
        val recordType: String,
        val date: String,
        val period: String,
        val account: String,
        val category: String,
        val description: String,
        val amount: String,
        val currency: String,
        val sourceRef: String,
        val lineNumber: Int,
        val threats: List<String>,
    )

    /**
     * Existing refs must be read before parsing, because the adapter uses them to spot duplicates.
     * Facts and the audit entry are written only after both database blocks finish.
     */
    fun importCsv(ctx: TenantContext, file: File): ImportOutcome {
        /**
         * Collects every source_ref this tenant has stored across all earlier imports.
         */
        val existing = db.withConnection { c ->
            val out = mutableSetOf<String>()
            c.prepareStatement("SELECT source_ref FROM finance_import_row WHERE tenant_id = ?").use { ps ->
                ps.setString(1, ctx.tenantId)
                ps.executeQuery().use { rs ->
                    while (rs.next()) out += rs.getString(1)
                }
            }
            out
        }
        val parsed = adapter.parse(ctx, file, existing)
        /**
         * A fresh random id is made on each call, so re-importing the same file still creates a
         * new summary record, even when every row is rejected as a duplicate.
         */
        val importId = UUID.randomUUID().toString()
        /**
         * Captured once, so every row and the summary record of this import share the same
         * imported_at. Because of that, rows() falls back on source_ref to order rows within one
         * import.
         */
        val nowIso = Clock.System.now().toString()

        db.withConnection { c ->
            for (r in parsed.rows) {
                c.prepareStatement(
                    """INSERT INTO finance_import_row(tenant_id, source_ref, import_id, row_hash, imported_at, row_json)
                       VALUES(?, ?, ?, ?, ?, ?)""",
                ).use { ps ->
                    ps.setString(1, ctx.tenantId)
                    ps.setString(2, r.sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, r.rowHash)
                    ps.setString(5, nowIso)
                    // The row JSON stores threats by name and the amount as a plain decimal
                    // string, both produced by stored().
                    ps.setString(6, json.encodeToString(StoredRow.serializer(), r.stored()))
                    ps.executeUpdate()
                }
            }
            c.prepareStatement(
                """INSERT INTO finance_import(import_id, tenant_id, file_name, file_hash, imported_rows,
                   rejected_rows, threat_rows, imported_at, import_json)
                   VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, ctx.tenantId)
                ps.setString(3, parsed.fileName)
                ps.setString(4, parsed.fileHash)
                ps.setInt(5, parsed.rows.size)
                ps.setInt(6, parsed.rejected.size)
                ps.setInt(7, parsed.threatCount)
                ps.setString(8, nowIso)
                // Only integers are interpolated here, so no escaping is needed, unlike the audit
                // JSON below.
                ps.setString(9, """{"rejected":${parsed.rejected.size},"duplicates":${parsed.duplicateSourceRefs.size}}""")
                ps.executeUpdate()
            }
        }

        // Register each imported row as a verified_fact in Company Reality.
        for (r in parsed.rows) {
            // domainFor picks the fact's domain from the record type and, for transactions, the
            // category prefix.
            val domain = domainFor(r)
            facts.registerFact(
                ctx,
                domain = domain,
                statement = "${r.recordType} ${r.category} ${r.amount} ${r.currency} (${r.period})",
                classification = FactClassification.VERIFIED_FACT,
                localSourceRef = "${parsed.fileName}#L${r.lineNumber}",
                sourceType = FactSourceType.FILE_IMPORT,
                connectorId = "runtime-proof-operator",
                ingestionReference = "csv:${parsed.fileHash}#${r.sourceRef}",
                confidence = 100,
                validFrom = kotlinx.datetime.Clock.System.now(),
                validTo = null,
                createdBy = "runtime-proof-operator",
            )
        }

        /**
         * The file name goes through esc, so a quote or backslash in it keeps diffJson valid JSON.
         */
        commercialRepo.insertCommercialAudit(
            tenantId = ctx.tenantId,
            category = "FINANCE_IMPORT",
            actor = "finance-import",
            subject = importId,
            diffJson = """{"file":"${esc(parsed.fileName)}","imported":${parsed.rows.size},"rejected":${parsed.rejected.size},"duplicates":${parsed.duplicateSourceRefs.size},"threats":${parsed.threatCount}}""",
        )

        return ImportOutcome(importId, parsed.rows.size, parsed.rejected.size, parsed.duplicateSourceRefs.size, parsed.threatCount, parsed.fileHash)
    }

    /**
     * Returns the tenant's stored rows with the oldest import first. Rows that share an
     * imported_at are ordered by source_ref.
     */
    fun rows(ctx: TenantContext): List<StoredRow> = db.withConnection { c ->
        val out = mutableListOf<StoredRow>()
        c.prepareStatement("SELECT row_json FROM finance_import_row WHERE tenant_id = ? ORDER BY imported_at ASC, source_ref ASC").use { ps ->
            ps.setString(1, ctx.tenantId)
            ps.executeQuery().use { rs ->
                while (rs.next()) out += json.decodeFromString(StoredRow.serializer(), rs.getString(1))
            }
        }
        out
    }

    /**
     * Flattens a parsed row into the persisted schema: enums become their names, and toPlainString
     * avoids exponent notation, so 1E+3 is stored as "1000".
     */
    private fun CsvFinanceImportAdapter.FinanceRow.stored(): StoredRow = StoredRow(
        recordType = recordType.name,
        date = date,
        period = period,
        account = account,
        category = category,
        description = description,
        amount = amount.toPlainString(),
        currency = currency,
        sourceRef = sourceRef,
        lineNumber = lineNumber,
        threats = threats.map { it.name },
    )

    /**
     * BALANCE maps to CASH and BUDGET to BUDGETS. Transactions split by a case-sensitive category
     * prefix: "revenue-sales" goes to REVENUE, "direct-cost-parts" to DIRECT_COSTS, and "Revenue"
     * or "rent" to EXPENSES.
     */
    private fun domainFor(r: CsvFinanceImportAdapter.FinanceRow): FinanceDomain = when (r.recordType) {
        CsvFinanceImportAdapter.RecordType.BALANCE -> FinanceDomain.CASH
        CsvFinanceImportAdapter.RecordType.BUDGET -> FinanceDomain.BUDGETS
        CsvFinanceImportAdapter.RecordType.TRANSACTION -> when {
            r.category.startsWith("revenue") -> FinanceDomain.REVENUE
            r.category.startsWith("direct-cost") -> FinanceDomain.DIRECT_COSTS
            else -> FinanceDomain.EXPENSES
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
     * for a quote would itself be doubled. For example, a"b\c becomes a\"b\\c.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
