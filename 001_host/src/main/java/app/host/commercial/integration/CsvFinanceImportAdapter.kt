/*
 * Turns one finance CSV into checked rows for a tenant without storing anything. parse reads the
 * whole file into memory and checks the header for required columns. It then walks the records,
 * rejecting a row at its first failed check, setting aside repeated source_refs and tagging risky
 * text. A set seeded from existingSourceRefs grows as rows pass, so duplicates are caught against
 * earlier imports and within the file alike. The result carries the file's SHA-256 and a hash per
 * row.
 */
package app.host.commercial.integration

import app.shared.domain.TenantContext

import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest

import kotlinx.datetime.LocalDate

import org.apache.commons.csv.CSVFormat

/**
 * Parses an operator's finance CSV. Columns (header row, any order): record_type (BALANCE, BUDGET
 * or TRANSACTION), date (ISO yyyy-mm-dd), period (yyyy-mm; defaults to the date's month),
 * account, category, description, amount (decimal), currency (ISO 4217), source_ref (unique per
 * tenant). A row that breaks these rules is rejected with its reason; a row whose source_ref was
 * imported before, or appears earlier in the same file, is a duplicate; text cells that look like
 * spreadsheet formulas or carry control characters are tagged as threats and kept.
 */
class CsvFinanceImportAdapter {

    enum class RecordType { BALANCE, BUDGET, TRANSACTION }

    enum class Threat { FORMULA_INJECTION, CONTROL_CHARACTERS }

    data class FinanceRow(
        val recordType: RecordType,
        val date: String,
        val period: String,
        val account: String,
        val category: String,
        val description: String,
        val amount: BigDecimal,
        val currency: String,
        val sourceRef: String,
        val lineNumber: Int,
        val threats: List<Threat>,
        val rowHash: String,
    )

    data class RejectedRow(val lineNumber: Int, val reason: String)

    data class ParseResult(
        val fileName: String,
        val fileHash: String,
        val rows: List<FinanceRow>,
        val rejected: List<RejectedRow>,
        val duplicateSourceRefs: List<String>,
        val threatCount: Int,
    )

    /**
     * Checks run in this order: record_type, date, period, amount, currency, source_ref, then
     * duplicate. A repeated source_ref on an otherwise invalid row is therefore listed as
     * rejected, not as a duplicate.
     */
    fun parse(ctx: TenantContext, file: File, existingSourceRefs: Set<String>): ParseResult {
        val bytes = file.readBytes()
        val rows = mutableListOf<FinanceRow>()
        val rejected = mutableListOf<RejectedRow>()
        val duplicates = mutableListOf<String>()
        /**
         * The set is copied, so the caller's set is never changed.
         */
        val seen = existingSourceRefs.toMutableSet()
        val format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setTrim(true).setIgnoreEmptyLines(true).get()
        format.parse(bytes.toString(Charsets.UTF_8).reader()).use { parser ->
            val headers = parser.headerNames.map { it.lowercase() }.toSet()
            val missing = REQUIRED.filterNot { it in headers }
            if (missing.isNotEmpty()) {
                rejected += RejectedRow(1, "file rejected for tenant ${ctx.tenantId}: missing columns $missing")
                return ParseResult(file.name, sha256(bytes), emptyList(), rejected, emptyList(), 0)
            }
            for (record in parser) {
                // The header is line 1, so the first data record is line 2.
                val line = record.recordNumber.toInt() + 1
                // Looks a column up without regard to case. A column absent from the header, or
                // unset in a short record, reads as an empty string.
                fun cell(name: String): String = parser.headerNames.firstOrNull { it.equals(name, ignoreCase = true) }
                    ?.let { if (record.isSet(it)) record.get(it) else "" }.orEmpty()
                val type = RecordType.entries.firstOrNull { it.name.equals(cell("record_type"), ignoreCase = true) }
                    ?: run { rejected += RejectedRow(line, "unknown record_type '${cell("record_type")}'"); continue }
                val date = cell("date")
                if (runCatching { LocalDate.parse(date) }.isFailure) { rejected += RejectedRow(line, "invalid date '$date'"); continue }
                // A blank period falls back to the date's first seven characters, its yyyy-mm
                // part, which must still match PERIOD.
                val period = cell("period").ifBlank { date.take(7) }
                if (!PERIOD.matches(period)) { rejected += RejectedRow(line, "invalid period '$period'"); continue }
                val amount = cell("amount").toBigDecimalOrNull()
                    ?: run { rejected += RejectedRow(line, "invalid amount '${cell("amount")}'"); continue }
                // The value is uppercased before matching, so eur passes as EUR while EURO or E1R
                // fails; the rejection quotes the cell as written.
                val currency = cell("currency").uppercase()
                if (!CURRENCY.matches(currency)) { rejected += RejectedRow(line, "invalid currency '${cell("currency")}'"); continue }
                val sourceRef = cell("source_ref")
                if (sourceRef.isBlank()) { rejected += RejectedRow(line, "source_ref is required"); continue }
                // add returns false for a source_ref already seen, so the first occurrence is kept
                // and later ones are only listed.
                if (!seen.add(sourceRef)) { duplicates += sourceRef; continue }
                val account = cell("account")
                val category = cell("category")
                val description = cell("description")
                // Only account, category and description are scanned. A set keeps each threat once
                // per row, even when several cells trigger it.
                val threats = buildSet {
                    for (text in listOf(account, category, description)) {
                        if (text.isNotEmpty() && text[0] in FORMULA_PREFIXES) add(Threat.FORMULA_INJECTION)
                        if (text.any { it.isISOControl() }) add(Threat.CONTROL_CHARACTERS)
                    }
                }.toList()
                // rowHash covers the normalised fields joined by the unit separator, without line
                // number or threats. The amount goes through toPlainString, so 1E+3 and 1000 hash
                // alike but 1000.00 does not.
                rows += FinanceRow(
                    type, date, period, account, category, description, amount, currency, sourceRef, line, threats,
                    sha256(listOf(type.name, date, period, account, category, description, amount.toPlainString(), currency, sourceRef)
                        .joinToString("\u001f").toByteArray()),
                )
            }
        }
        /**
         * threatCount counts rows with at least one threat, not the total number of threats.
         */
        return ParseResult(file.name, sha256(bytes), rows, rejected, duplicates, rows.count { it.threats.isNotEmpty() })
    }

    /**
     * Gives lowercase hex with two digits per byte, 64 characters in all.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        val REQUIRED = listOf("record_type", "date", "amount", "currency", "source_ref")
        val PERIOD = Regex("""\d{4}-\d{2}""")
        val CURRENCY = Regex("[A-Z]{3}")
        val FORMULA_PREFIXES = setOf('=', '+', '-', '@')
    }
}
