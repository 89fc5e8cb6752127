/*
 * Holds the commercial records: tenant context, payment evidence, and the proof gates together
 * with the fixed registry that seeds them and the summary built from them. It also covers fact
 * classifications, the ROI ledger of costs, value claims and promotion attempts, human and
 * autonomous action records, model workloads and pricing experiments. Gates flow one way:
 * CommercialProofDefinitions.initialRegistry creates them in NOT_STARTED, and stored gates are
 * later passed to CommercialProofSummaryRenderer.build. Only these two objects have behaviour; the
 * rest are serializable records.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The tenant, its commercial customer and the environment a commercial call runs in. */
@Serializable
data class TenantContext(
    val tenantId: String,
    val customerId: String,
    val environment: String,
)

// ---- payment evidence ------------------------------------------------------------------------

/** Kind of evidence offered for a payment. */
@Serializable
enum class PaymentEvidenceKind { SYNTHETIC }

/** Evidence that a payment happened. */
@Serializable
data class PaymentEvidence(
    val evidenceRef: String,
    val kind: PaymentEvidenceKind,
    val verificationAuthority: String,
)

// ---- commercial proof gates -----------------------------------------------------------------

/** Status of a commercial proof gate. */
@Serializable
enum class CommercialProofStatus { NOT_STARTED, IN_PROGRESS, PARTIAL, BLOCKED, FAILED, PROVEN, REVOKED }

/** A commercial proof gate and the evidence that proved it. */
@Serializable
data class CommercialProofGate(
    val gateId: String,
    val description: String,
    val prerequisites: List<String>,
    val requiredEvidence: String,
    val evidenceRefs: List<String>,
    val status: CommercialProofStatus,
    val confidence: Int,
    val verificationAuthority: String?,
    val provenAtEpochMs: Instant?,
    val traceId: String,
    val failureReason: String? = null,
    val revocationReason: String? = null,
)

/** The fixed registry of commercial proof gates, in prerequisite order. */
object CommercialProofDefinitions {
    /** Static definition of one gate. */
    data class Definition(
        val gateId: String,
        val description: String,
        val prerequisites: List<String>,
        val requiredEvidence: String,
    )

    /**
     * The list order is prerequisite order, and each gate names the one before it.
     * COMMERCIAL_IDENTITY has none, PAYMENT_PATH needs COMMERCIAL_IDENTITY, and
     * FIRST_PAID_CUSTOMER needs PAYMENT_PATH. Gate ids must stay unique because definition returns
     * the first match.
     */
    private val definitions = listOf(
        Definition("COMMERCIAL_IDENTITY", "the selling entity and its commercial identity are established", emptyList(),
            "registered entity record and verified sending identity"),
        Definition("PAYMENT_PATH", "a real payment can be taken end to end", listOf("COMMERCIAL_IDENTITY"),
            "a settled payment verified with the payment provider"),
        Definition("FIRST_PAID_CUSTOMER", "an independent customer has paid", listOf("PAYMENT_PATH"),
            "signed agreement and a settled invoice from an independent customer"),
    )

    /** The definition of [gateId]; throws for an unknown id. */
    fun definition(gateId: String): Definition =
        definitions.firstOrNull { it.gateId == gateId } ?: throw IllegalArgumentException("unknown proof gate: $gateId")

    /** Every gate in its initial, unproven state. */
    fun initialRegistry(traceId: String): List<CommercialProofGate> = definitions.map {
        // Each gate is created with no evidence refs, confidence 0, and no verification authority
        // or proven time. Every gate shares the one traceId passed in, and failureReason and
        // revocationReason take their null defaults. The output keeps the definition order.
        CommercialProofGate(
            gateId = it.gateId,
            description = it.description,
            prerequisites = it.prerequisites,
            requiredEvidence = it.requiredEvidence,
            evidenceRefs = emptyList(),
            status = CommercialProofStatus.NOT_STARTED,
            confidence = 0,
            verificationAuthority = null,
            provenAtEpochMs = null,
            traceId = traceId,
        )
    }
}

/** Counts of the proof gates by status at one moment. */
@Serializable
data class CommercialProofSummary(
    val traceId: String,
    val generatedAt: Instant,
    val totalGates: Int,
    val provenGates: Int,
    val byStatus: Map<CommercialProofStatus, Int>,
    val unprovenGateIds: List<String>,
)

/** Builds a [CommercialProofSummary] from the stored gates. */
object CommercialProofSummaryRenderer {
    /**
     * Example: given gates with statuses PROVEN, IN_PROGRESS and NOT_STARTED, build reports
     * totalGates 3 and provenGates 1. byStatus maps each of the three statuses to 1, and
     * unprovenGateIds lists the last two in input order. Statuses with no gates are absent from
     * byStatus rather than mapped to 0. FAILED and REVOKED gates count as unproven. An empty list
     * yields zeros, an empty map and an empty id list.
     */
    fun build(gates: List<CommercialProofGate>, traceId: String, now: Instant): CommercialProofSummary = CommercialProofSummary(
        traceId = traceId,
        generatedAt = now,
        totalGates = gates.size,
        provenGates = gates.count { it.status == CommercialProofStatus.PROVEN },
        byStatus = gates.groupingBy { it.status }.eachCount(),
        unprovenGateIds = gates.filter { it.status != CommercialProofStatus.PROVEN }.map { it.gateId },
    )
}

// ---- company facts and finance ----------------------------------------------------------------

/** How well a fact is established. */
@Serializable
enum class FactClassification { VERIFIED_FACT, INFERRED, UNKNOWN }

/** Where a fact came from. */
@Serializable
enum class FactSourceType { FILE_IMPORT, EXECUTIVE_INFERENCE }

/** Whether a fact is still current. */
@Serializable
enum class FactFreshness { CURRENT, STALE, EXPIRED }

/** Finance domain a fact belongs to. */
@Serializable
enum class FinanceDomain { CASH, BUDGETS, REVENUE, DIRECT_COSTS, EXPENSES, RUNWAY }

// ---- ROI ledger ---------------------------------------------------------------------------------

/** Category of an ROI cost. */
@Serializable
enum class RoiCostCategory { MODEL_COMPUTE }

/** Category of an ROI value claim. */
@Serializable
enum class RoiValueCategory { REVENUE, TIME_SAVING }

/** Evidence rung of a value claim, lowest first; promotion moves one rung at a time. */
@Serializable
enum class ValueClassification { CLAIMED_VALUE, ESTIMATED_VALUE, OBSERVED_VALUE, ATTRIBUTABLE_VALUE }

/** A recorded cost. */
@Serializable
data class RoiCostEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiCostCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val evidenceRef: String?,
    val recordedAt: Instant,
    val traceId: String,
)

/** A recorded value claim at its classification. */
@Serializable
data class RoiValueEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiValueCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val classification: ValueClassification,
    val evidenceRef: String?,
    val attributionEvidenceRef: String?,
    val recordedAt: Instant,
    val traceId: String,
)

/** One attempted promotion of a value claim, accepted or denied. */
@Serializable
data class ValueClassificationTransition(
    val transitionId: String,
    val tenantId: String,
    val valueEntryId: String,
    val from: ValueClassification,
    val to: ValueClassification,
    val success: Boolean,
    val reason: String,
    val evidenceRef: String?,
    val actor: String,
    val occurredAt: Instant,
    val traceId: String,
)

/** Kind of human intervention in an executive's work. */
@Serializable
enum class HumanInterventionKind

/** Time a human spent on an executive's work. */
@Serializable
data class HumanInterventionRecord(
    val recordId: String,
    val tenantId: String,
    val executiveInstanceId: String,
    val kind: HumanInterventionKind,
    val humanMinutes: Long,
    val hiddenRescue: Boolean,
    val occurredAt: Instant,
)

/** An action an executive took without a human. */
@Serializable
data class AutonomousActionRecord(
    val recordId: String,
    val tenantId: String,
    val executiveInstanceId: String,
    val succeeded: Boolean,
    val occurredAt: Instant,
)

/** Quality verdict on one model workload. */
@Serializable
enum class WorkloadQualityResult { FAILED }

/** One model workload and its direct cost. */
@Serializable
data class ModelWorkloadRecord(
    val workloadId: String,
    val tenantId: String,
    val executiveId: String,
    val taskClass: String,
    val provider: String,
    val model: String,
    val qualityResult: WorkloadQualityResult,
    val directCostUsd: Double,
    val occurredAt: Instant,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val retryCostUsd: Double = 0.0,
)

/** A pricing experiment on one offer. */
@Serializable
data class PricingExperiment(
    val experimentId: String,
    val tenantId: String,
    val executiveId: String,
    val offer: String,
    val listPrice: Double,
    val currency: String,
    val createdAt: Instant,
)
