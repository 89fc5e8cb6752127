/*
 * Keeps a per-tenant ROI ledger, writing cost and value entries to CommercialLedgerRepository and
 * value events to the commercial audit trail through CommercialRepository. Each value entry
 * carries a ValueClassification. recordValue checks the evidence for the starting classification.
 * promoteValue loads the stored entry, moves it forward one ordinal, persists the change and
 * writes a transition row for both granted and denied attempts. All reads and writes are keyed by
 * the tenant id from TenantContext, and totals aggregates stored entries by currency.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueCategory
import app.shared.domain.RoiValueEntry
import app.shared.domain.TenantContext
import app.shared.domain.ValueClassification
import app.shared.domain.ValueClassificationTransition

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * ROI ledger of cost and value entries. Costs and value claims are kept
 * separate; a value claim is posted against its classification. Promotion is
 * guarded: one rung per step, by an identified actor and with matching
 * evidence. Promotion only occurs through this explicit guarded method, and
 * every transition (denials included) is recorded.
 */
class RoiLedgerService(
    private val ledger: CommercialLedgerRepository,
    private val commercialRepo: CommercialRepository,
) {
    fun recordCost(
        ctx: TenantContext,
        category: RoiCostCategory,
        amount: Double,
        currency: String,
        description: String,
        evidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiCostEntry {
        // Stamps the entry with a fresh id and the current instant; traceId defaults to a new
        // random id when the caller omits it. Unlike value recording, no audit row is written for
        // costs.
        val entry = RoiCostEntry(newId(), ctx.tenantId, category, amount, currency,
            description, evidenceRef, Clock.System.now(), traceId)
        ledger.insertCostEntry(entry)
        return entry
    }

    /**
     * Records a value claim at an explicit [classification]. OBSERVED requires
     * observation evidence; ATTRIBUTABLE requires attribution evidence — both
     * supplied up front.
     */
    fun recordValue(
        ctx: TenantContext,
        category: RoiValueCategory,
        amount: Double,
        currency: String,
        description: String,
        classification: ValueClassification,
        evidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiValueEntry {
        // Runs before anything is built or stored, so a claim missing its evidence throws
        // IllegalArgumentException and leaves neither a ledger row nor an audit row.
        validateEvidenceFor(classification, evidenceRef, attributionEvidenceRef)
        val entry = RoiValueEntry(newId(), ctx.tenantId, category, amount, currency,
            description, classification, evidenceRef, attributionEvidenceRef,
            Clock.System.now(), traceId)
        ledger.insertValueEntry(entry)
        // The payload is built by string interpolation of the two enum names only; amount and
        // description are not included.
        audit(ctx.tenantId, entry.entryId, "VALUE_RECORDED", """{"category":"$category","classification":"$classification"}""")
        return entry
    }

    /**
     * Guarded promotion: advances the classification by exactly one rung with
     * an identified actor and evidence where required. Double jumps and
     * evidence-less promotion are denied — and denials are recorded.
     */
    fun promoteValue(
        ctx: TenantContext,
        valueEntryId: String,
        to: ValueClassification,
        actor: String,
        evidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiValueEntry {
        // Checked before the entry is loaded, so a blank actor, like an unknown entry id, throws
        // without writing any transition or audit row.
        require(actor.isNotBlank()) { "value promotion requires an identified actor" }
        val entry = ledger.loadValueEntry(ctx.tenantId, valueEntryId)
            ?: throw UnknownCommercialRecord("value entry", valueEntryId)
        val from = entry.classification
        // Conditions are tested in order, so the rung check wins: a jump from ordinal 0 to ordinal
        // 2 is reported as a rung denial even when evidence is also missing. Any target whose
        // ordinal is not from.ordinal + 1 is denied, including a step backwards or staying put.
        val denial: String? = when {
            to.ordinal != from.ordinal + 1 ->
                "promotion must advance exactly one rung ($from -> $to denied)"
            to == ValueClassification.OBSERVED_VALUE && evidenceRef.isNullOrBlank() ->
                "OBSERVED_VALUE requires observation evidence"
            to == ValueClassification.ATTRIBUTABLE_VALUE && attributionEvidenceRef.isNullOrBlank() ->
                "ATTRIBUTABLE_VALUE requires defined attribution evidence"
            else -> null
        }
        if (denial != null) {
            // The denied attempt is persisted with success = false and the reason text before the
            // exception, so the record exists by the time the caller sees ValuePromotionException.
            ledger.insertClassificationTransition(ValueClassificationTransition(
                newId(), ctx.tenantId, valueEntryId, from, to, success = false,
                reason = denial, evidenceRef = evidenceRef, actor = actor,
                occurredAt = Clock.System.now(), traceId = traceId))
            audit(ctx.tenantId, valueEntryId, "VALUE_PROMOTION_DENIED", """{"from":"$from","to":"$to"}""")
            throw ValuePromotionException(denial)
        }
        // A null evidence argument keeps the entry's earlier reference, so a promotion that passes
        // only attributionEvidenceRef retains the observation evidence already stored.
        val updated = entry.copy(
            classification = to,
            evidenceRef = evidenceRef ?: entry.evidenceRef,
            attributionEvidenceRef = attributionEvidenceRef ?: entry.attributionEvidenceRef,
        )
        // The classification is updated first, then the successful transition and the audit event
        // are written; the transition carries the caller's traceId.
        ledger.updateValueEntryClassification(updated)
        ledger.insertClassificationTransition(ValueClassificationTransition(
            newId(), ctx.tenantId, valueEntryId, from, to, success = true,
            reason = "guarded promotion", evidenceRef = evidenceRef, actor = actor,
            occurredAt = Clock.System.now(), traceId = traceId))
        audit(ctx.tenantId, valueEntryId, "VALUE_PROMOTED", """{"from":"$from","to":"$to"}""")
        return updated
    }

    fun costs(ctx: TenantContext): List<RoiCostEntry> = ledger.loadCostEntries(ctx.tenantId)

    fun values(ctx: TenantContext): List<RoiValueEntry> = ledger.loadValueEntries(ctx.tenantId)

    /** Per-currency totals: summed costs and summed value for each currency. */
    fun totals(ctx: TenantContext): Map<String, Pair<Double, Double>> {
        val costs = costs(ctx).groupBy { it.currency }.mapValues { (_, e) -> e.sumOf { it.amount } }
        val values = values(ctx).groupBy { it.currency }.mapValues { (_, e) -> e.sumOf { it.amount } }
        // Uses the union of both key sets, so a currency with only costs or only values still
        // appears with 0.0 on the missing side. The first of each pair is cost and the second is
        // value. For example, USD costs of 100 and 50 plus an EUR value of 20 give USD to (150.0,
        // 0.0) and EUR to (0.0, 20.0).
        return (costs.keys + values.keys).associateWith { c ->
            (costs[c] ?: 0.0) to (values[c] ?: 0.0)
        }
    }

    private fun validateEvidenceFor(
        classification: ValueClassification,
        evidenceRef: String?,
        attributionEvidenceRef: String?,
    ) {
        // CLAIMED_VALUE and ESTIMATED_VALUE need no evidence at creation; the two higher rungs
        // each require their own kind of reference.
        when (classification) {
            ValueClassification.CLAIMED_VALUE, ValueClassification.ESTIMATED_VALUE -> Unit
            ValueClassification.OBSERVED_VALUE ->
                require(!evidenceRef.isNullOrBlank()) { "OBSERVED_VALUE requires observation evidence at creation" }
            ValueClassification.ATTRIBUTABLE_VALUE ->
                require(!attributionEvidenceRef.isNullOrBlank()) { "ATTRIBUTABLE_VALUE requires attribution evidence at creation" }
        }
    }

    private fun audit(tenantId: String, aggregateId: String, eventType: String, payload: String) {
        // Every audit row uses the fixed source "roi-ledger" and the value entry id as its
        // aggregate id.
        commercialRepo.insertCommercialAudit(tenantId, eventType, "roi-ledger", aggregateId, payload)
    }

    /**
     * Random UUID text, used for entry ids, transition ids and default trace ids.
     */
    private fun newId(): String = java.util.UUID.randomUUID().toString()
}
