/*
 * Declares the policy engine's supporting types: a freeze check over kill switches, the result of
 * granting an approval, and a store of approval bindings with an in-memory version. The in-memory
 * store keeps one map by approval id, and its lookups by action hash or by intent scan every value
 * and pick the newest by grant time.
 */
package app.host.security

import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.KillSwitch
import java.util.concurrent.ConcurrentHashMap

/** The freezes the policy engine checks are the operator kill switches. */
typealias KillSwitchFreeze = KillSwitch

/** Tells whether a freeze is engaged, for every scope or for [scopeId]. */
interface FreezeChecker {
    fun isEngaged(freeze: KillSwitchFreeze, scopeId: String? = null): Boolean
}

/** Outcome of [DeterministicPolicyEngine.grantApproval]. */
sealed class ApprovalGrantResult {
    data class Granted(val approval: ApprovalBinding) : ApprovalGrantResult()
    data class Rejected(val reason: ApprovalRejectionReason, val detail: String) : ApprovalGrantResult()
}

/** Where approval bindings are kept; storing a binding with a known id replaces it. */
interface ApprovalBindingStore {
    fun store(binding: ApprovalBinding)
    fun find(approvalId: String): ApprovalBinding?
    fun findByAction(tenantId: String, actionHash: String): ApprovalBinding?
    fun findLatestForIntent(tenantId: String, executiveId: String, actionType: String): ApprovalBinding?
}

/** Process-local [ApprovalBindingStore]; approvals live minutes (TTL), so they need no disk. */
class InMemoryApprovalBindingStore : ApprovalBindingStore {
    /**
     * No method removes entries, so expired or consumed bindings stay and can be returned by
     * lookups.
     */
    private val byId = ConcurrentHashMap<String, ApprovalBinding>()

    override fun store(binding: ApprovalBinding) {
        // Storing under an existing id overwrites it, so a re-stored binding replaces its earlier
        // state.
        byId[binding.approvalId] = binding
    }

    override fun find(approvalId: String): ApprovalBinding? = byId[approvalId]

    /**
     * Linear scan over all bindings; the latest grantedAt among those matching tenant and hash
     * wins, and no match gives null.
     */
    override fun findByAction(tenantId: String, actionHash: String): ApprovalBinding? =
        byId.values.filter { it.tenantId == tenantId && it.actionHash == actionHash }.maxByOrNull { it.grantedAt }

    /**
     * Same scan by tenant, executive and action type; the newest binding for that intent wins,
     * whatever its hash.
     */
    override fun findLatestForIntent(tenantId: String, executiveId: String, actionType: String): ApprovalBinding? =
        byId.values
            .filter { it.tenantId == tenantId && it.executiveId == executiveId && it.actionType == actionType }
            .maxByOrNull { it.grantedAt }
}
