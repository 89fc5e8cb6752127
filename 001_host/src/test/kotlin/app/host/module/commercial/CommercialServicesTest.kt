/*
 * Exercises the commercial services over one temporary database: proof gates with prerequisites
 * and revocation, the payment-evidence environment rule, finance CSV import feeding the baseline
 * analysis, and the value-classification ladder of the ROI ledger. Each test builds its services
 * over the shared db, so rows one service writes are read back by another. Assertions check both
 * returned objects and the rows written, using count for raw SQL checks. The tenant context is a
 * production environment, which is what the synthetic-evidence rule turns on.
 */
package app.host.module.commercial

import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CommercialEnvironmentPolicy
import app.host.commercial.CommercialProofService
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.FinanceImportService
import app.host.commercial.PaymentEvidencePolicyException
import app.host.commercial.ProofGateException
import app.host.commercial.RoiLedgerService
import app.host.commercial.ValuePromotionException
import app.host.module.count
import app.host.module.tempDb
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialProofRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.CommercialProofStatus
import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiValueCategory
import app.shared.domain.TenantContext
import app.shared.domain.ValueClassification

import java.io.File
import java.nio.file.Files

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CommercialServicesTest {
    private val db = tempDb()
    /**
     * Tenant and workspace are both t1 and the environment is production; the synthetic-evidence
     * test copies this context with only the environment changed.
     */
    private val ctx = TenantContext("t1", "t1", "production")

    @Test
    fun `a proof gate is proven only on real evidence after its prerequisites, and revoked gates stay revoked`() {
        val proofs = CommercialProofService(CommercialProofRepository(db))
        assertEquals(3, proofs.initialiseRegistry().size)
        // Refused because nothing is proven yet, so this gate's prerequisites are unmet; this is
        // one of the two denial events counted below.
        assertFailsWith<ProofGateException> { proofs.prove("PAYMENT_PATH", listOf("bank:1"), "auditor", 90) }
        // Empty evidence is refused, yet the expected count of two PROOF_DENIED events shows this
        // refusal is not among them.
        assertFailsWith<ProofGateException> { proofs.prove("COMMERCIAL_IDENTITY", emptyList(), "auditor", 90) }
        // One synthetic reference spoils the whole list, even beside a real registry reference.
        assertFailsWith<ProofGateException> { proofs.prove("COMMERCIAL_IDENTITY", listOf("registry:1", "synthetic:x"), "auditor", 90) }
        // A single registry reference proves the gate, and the returned gate carries the time it
        // was proven.
        val proven = proofs.prove("COMMERCIAL_IDENTITY", listOf("registry:1"), "auditor", 90)
        assertEquals(CommercialProofStatus.PROVEN, proofs.gate("COMMERCIAL_IDENTITY").status)
        assertNotNull(proven.provenAtEpochMs)
        assertEquals(1, proofs.summary().provenGates)
        // Two PROOF_DENIED events (prerequisites, synthetic), then the proof itself.
        assertEquals(2, db.count("SELECT COUNT(*) FROM commercial_proof_event WHERE event_json LIKE '%PROOF_DENIED%'"))

        // Revocation is final: afterwards neither fresh evidence nor moving the gate back to
        // IN_PROGRESS is accepted.
        proofs.revoke("COMMERCIAL_IDENTITY", "auditor", "registry record withdrawn")
        assertFailsWith<ProofGateException> { proofs.prove("COMMERCIAL_IDENTITY", listOf("registry:2"), "auditor", 90) }
        assertFailsWith<ProofGateException> { proofs.markWorking("COMMERCIAL_IDENTITY", CommercialProofStatus.IN_PROGRESS, "a", "retry") }
    }

    @Test
    fun `synthetic payment evidence counts only in the runtime-proof environment`() {
        val synthetic = PaymentEvidence("controlled-runtime:1", PaymentEvidenceKind.SYNTHETIC, "stripe")
        // Refused under the production context.
        assertFailsWith<PaymentEvidencePolicyException> { CommercialEnvironmentPolicy.requireVerifiablePaymentEvidence(ctx, synthetic) }
        // Passing without an exception is the assertion: the same evidence is accepted once the
        // environment is RUNTIME_PROOF.
        CommercialEnvironmentPolicy.requireVerifiablePaymentEvidence(ctx.copy(environment = "RUNTIME_PROOF"), synthetic)
    }

    @Test
    fun `a finance CSV is imported once with provenance and the baseline computes runway from it`() {
        val facts = CompanyRealityFinanceService(db)
        val imports = FinanceImportService(db, CommercialRepository(db), facts)
        // Seven data rows: a balance, three transactions and a budget that are well formed, one
        // transaction whose description starts with = and whose amount is -0, and one with an
        // unparsable date.
        val csv = File(Files.createTempDirectory("csv").toFile(), "books.csv").apply {
            writeText(
                """
                record_type,date,period,account,category,description,amount,currency,source_ref
                BALANCE,2026-02-28,2026-02,bank,cash,Closing balance,12000,GBP,b-1
                TRANSACTION,2026-01-15,2026-01,sales,revenue-sales,Invoices,1000,GBP,t-1
                TRANSACTION,2026-01-20,2026-01,cogs,direct-cost-hosting,Hosting,-400,GBP,t-2
                TRANSACTION,2026-01-25,2026-01,ops,salaries,Payroll,-2600,GBP,t-3
                BUDGET,2026-01-01,2026-01,ops,salaries,Budget,2500,GBP,u-1
                TRANSACTION,2026-01-26,2026-01,ops,misc,=SUM(A1),-0,GBP,t-4
                TRANSACTION,not-a-date,2026-01,ops,misc,Bad,10,GBP,t-5
                """.trimIndent(),
            )
        }
        val outcome = imports.importCsv(ctx, csv)
        // Six are imported, every row but the not-a-date one, which is the single rejection; the
        // formula-like row is both imported and counted as a threat row.
        assertEquals(listOf(6, 1, 0, 1), listOf(outcome.imported, outcome.rejected, outcome.duplicates, outcome.threatRows))
        // Each stored fact is a VERIFIED_FACT whose JSON holds a csv:<fileHash># reference, tying
        // it back to the exact file.
        assertEquals(6, db.count("SELECT COUNT(*) FROM company_fact WHERE classification='VERIFIED_FACT' AND fact_json LIKE '%csv:${outcome.fileHash}#%'"))
        // A second import of the same file stores nothing new.
        assertEquals(6, imports.importCsv(ctx, csv).duplicates)
        assertEquals(6, imports.rows(ctx).size)

        // Cash is the closing balance 12000; the January transactions net 1000 − 400 − 2600 − 0 =
        // −2000, a monthly burn of 2000; runway is 12000 / 2000 = 6 months; salaries spent 2600
        // against a 2500 budget, a variance of 100.
        val baseline = CalderBaselineAnalysisService(imports, facts).analyze(ctx)
        assertEquals("12000.00", baseline.cash.value)
        assertEquals("2000.00", baseline.netMonthlyBurn.value)
        assertEquals("6.00", baseline.runwayMonths.value)
        assertEquals("100.00", baseline.budgetVariances.single().variance)
        // The runway figure is also written back as one INFERRED fact in the RUNWAY domain, apart
        // from the VERIFIED_FACT rows of the import.
        assertEquals(1, db.count("SELECT COUNT(*) FROM company_fact WHERE domain='RUNWAY' AND classification='INFERRED'"))
    }

    @Test
    fun `value claims climb one evidenced rung at a time and denials are recorded`() {
        val roi = RoiLedgerService(CommercialLedgerRepository(db), CommercialRepository(db))
        roi.recordCost(ctx, RoiCostCategory.MODEL_COMPUTE, 40.0, "USD", "tokens")
        // A value cannot enter the ledger as OBSERVED_VALUE; it has to start lower, here as
        // CLAIMED_VALUE.
        assertFailsWith<IllegalArgumentException> {
            roi.recordValue(ctx, RoiValueCategory.TIME_SAVING, 100.0, "USD", "hours", ValueClassification.OBSERVED_VALUE)
        }
        val claim = roi.recordValue(ctx, RoiValueCategory.TIME_SAVING, 100.0, "USD", "hours", ValueClassification.CLAIMED_VALUE)
        // Jumping from CLAIMED straight to OBSERVED is refused even with evidence; this is the
        // first of the two rejected transitions counted below.
        assertFailsWith<ValuePromotionException> { roi.promoteValue(ctx, claim.entryId, ValueClassification.OBSERVED_VALUE, "cfo", evidenceRef = "log:1") }
        // Claimed to estimated needs no evidence reference.
        roi.promoteValue(ctx, claim.entryId, ValueClassification.ESTIMATED_VALUE, "cfo")
        // Estimated to observed without an evidence reference is refused, the second rejected
        // transition.
        assertFailsWith<ValuePromotionException> { roi.promoteValue(ctx, claim.entryId, ValueClassification.OBSERVED_VALUE, "cfo") }
        val observed = roi.promoteValue(ctx, claim.entryId, ValueClassification.OBSERVED_VALUE, "cfo", evidenceRef = "log:1")
        assertEquals(ValueClassification.OBSERVED_VALUE, observed.classification)
        assertEquals(2, db.count("SELECT COUNT(*) FROM value_classification_transition WHERE accepted=0"))
        // Totals are keyed by currency as a (cost, value) pair: 40 of compute against 100 of time
        // saving, the refused recording adding nothing.
        assertEquals(mapOf("USD" to (40.0 to 100.0)), roi.totals(ctx))
    }
}
