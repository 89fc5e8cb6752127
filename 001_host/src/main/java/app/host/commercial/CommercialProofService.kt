package app.host.commercial

import app.host.persistence.CommercialProofRepository
import app.shared.domain.CommercialProofDefinitions
import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import app.shared.domain.CommercialProofSummary
import app.shared.domain.CommercialProofSummaryRenderer

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The commercial proof-gate registry as a durable authority plus the "no proof without
 * evidence" enforcement.
 *
 * A gate is `PROVEN` only when (1) its prerequisite gates are all `PROVEN`, (2) evidence is
 * attached, (3) the evidence is not synthetic/test-only, and (4) a verification authority is
 * recorded. Forcing a label is impossible through this API; a revoked gate cannot be re-proven
 * without a fresh evidence chain (the `prove` path on a REVOKED row is rejected).
 */
public class CommercialProofService(
    private val repo: CommercialProofRepository,
) {
    /** Inserts every missing registry gate (never overwrites an existing gate). Idempotent. */
    public fun initialiseRegistry(traceId: String = newId()): List<CommercialProofGate> {
        val existing = repo.loadAllGates().associateBy { it.gateId }
        // Existing ids are read once before the loop, so stored gates keep their current status
        // and evidence.
        CommercialProofDefinitions.initialRegistry(traceId).forEach { g ->
            if (g.gateId !in existing) repo.upsertGate(g)
        }
        return repo.loadAllGates()
    }

    public fun gate(gateId: String): CommercialProofGate =
        repo.loadGate(gateId) ?: throw UnknownProofGate(gateId)

    public fun allGates(): List<CommercialProofGate> = repo.loadAllGates()

    public fun summary(traceId: String = newId(), now: Instant = Clock.System.now()): CommercialProofSummary =
        CommercialProofSummaryRenderer.build(repo.loadAllGates(), traceId, now)

    /** Moves a gate to a working (non-PROVEN) state with an audited reason. Cannot set PROVEN/REVOKED. */
    public fun markWorking(
        gateId: String,
        status: CommercialProofStatus,
        actor: String,
        reason: String,
        traceId: String = newId(),
    ): CommercialProofGate {
        require(status in WORKING_STATES) { "markWorking supports only $WORKING_STATES" }
        require(actor.isNotBlank() && reason.isNotBlank()) { "gate changes require an actor and reason" }
        val current = gate(gateId)
        if (current.status == CommercialProofStatus.PROVEN || current.status == CommercialProofStatus.REVOKED) {
            throw ProofGateException("gate $gateId is ${current.status}; use revoke() to change a decided gate")
        }
        val updated = current.copy(
            status = status,
            failureReason = if (status == CommercialProofStatus.FAILED) reason else current.failureReason,
        )
        repo.upsertGate(updated)
        repo.insertGateEvent(gateId, current.status, status, actor, reason)
        return updated
    }

    /**
     * Attempts to prove a gate. Throws [ProofGateException] if any "no proof" rule is broken, recording
     * an audited denial for unmet prerequisites or synthetic evidence. Returns the PROVEN gate on success.
     */
    public fun prove(
        gateId: String,
        evidenceRefs: List<String>,
        verificationAuthority: String,
        confidence: Int,
        traceId: String = newId(),
    ): CommercialProofGate {
        require(verificationAuthority.isNotBlank()) { "a verification authority is required" }
        val definition = CommercialProofDefinitions.definition(gateId)
        val current = gate(gateId)
        // This check runs before the prerequisite check, so a REVOKED gate never gets a
        // PROOF_DENIED event. Together with markWorking's guard, REVOKED has no exit through this
        // class.
        if (current.status == CommercialProofStatus.REVOKED) {
            throw ProofGateException("gate $gateId is REVOKED; re-verification requires a new evidence chain")
        }
        // Each prerequisite is loaded through gate(), so an unregistered prerequisite throws
        // UnknownProofGate instead of being listed as unmet.
        val unmet = definition.prerequisites.filterNot { gate(it).status == CommercialProofStatus.PROVEN }
        if (unmet.isNotEmpty()) {
            // The denial event records the same status as from and to, because the gate is left
            // unchanged.
            repo.insertGateEvent(gateId, current.status, current.status, verificationAuthority,
                "PROOF_DENIED prerequisites unmet: $unmet")
            throw ProofGateException("gate $gateId prerequisites not PROVEN: $unmet")
        }
        // Empty evidence throws without an audit event, unlike the prerequisite and synthetic
        // denials.
        if (evidenceRefs.isEmpty()) {
            throw ProofGateException("gate $gateId requires evidence: ${definition.requiredEvidence}")
        }
        // A single flagged ref rejects the whole list. For example, ["bank:1", "test:2"] is
        // denied. "controlled-runtime:" refs are refused here in every environment, including
        // RUNTIME_PROOF.
        val synthetic = evidenceRefs.filter {
            it.startsWith("synthetic:") || it.startsWith("test:") || it.startsWith("controlled-runtime:")
        }
        if (synthetic.isNotEmpty()) {
            repo.insertGateEvent(gateId, current.status, current.status, verificationAuthority,
                "PROOF_DENIED synthetic evidence rejected")
            throw ProofGateException("synthetic/test evidence cannot prove a commercial gate: $synthetic")
        }
        // An already PROVEN gate is not rejected. Proving it again replaces its evidence,
        // confidence and timestamp. The row is rebuilt from the current definition rather than
        // copied from the stored gate.
        val updated = CommercialProofGate(
            gateId = definition.gateId,
            description = definition.description,
            prerequisites = definition.prerequisites,
            requiredEvidence = definition.requiredEvidence,
            evidenceRefs = evidenceRefs,
            status = CommercialProofStatus.PROVEN,
            confidence = confidence,
            verificationAuthority = verificationAuthority,
            provenAtEpochMs = Clock.System.now(),
            traceId = traceId,
        )
        repo.upsertGate(updated)
        repo.insertGateEvent(gateId, current.status, CommercialProofStatus.PROVEN, verificationAuthority,
            "proven with ${evidenceRefs.size} evidence refs")
        return updated
    }

    /** Explicitly revokes a gate (the only way PROVEN disappears). Requires a reason. */
    public fun revoke(
        gateId: String,
        actor: String,
        reason: String,
        traceId: String = newId(),
    ): CommercialProofGate {
        // Unlike markWorking, a blank actor is accepted here. Any status can be revoked, including
        // an already REVOKED gate.
        require(reason.isNotBlank()) { "revocation requires a reason" }
        val current = gate(gateId)
        val updated = current.copy(status = CommercialProofStatus.REVOKED, revocationReason = reason)
        repo.upsertGate(updated)
        repo.insertGateEvent(gateId, current.status, CommercialProofStatus.REVOKED, actor, reason)
        return updated
    }

    private fun newId() = UUID.randomUUID().toString()

    public companion object {
        private val WORKING_STATES = setOf(
            CommercialProofStatus.IN_PROGRESS, CommercialProofStatus.PARTIAL,
            CommercialProofStatus.BLOCKED, CommercialProofStatus.FAILED,
        )
    }
}
