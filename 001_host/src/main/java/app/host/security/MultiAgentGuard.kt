/*
 * Runs its checks in a fixed order and returns at the first one that fails. A tenant mismatch is
 * refused outright; an action without approval is decided by comparing autonomy levels. An action
 * that needs approval must name an approval found in its tenant and bound to the same hash, or to
 * the same executive and action type, and is then handed to the policy engine to consume. Only
 * enough autonomy or an engine Bound result allows the action.
 */
package app.host.security

import app.shared.domain.ApprovalConsumption
import app.shared.domain.AutoLevel
import app.shared.domain.ClassifiedAction

/**
 * Re-authorises an executive's action at the moment it runs: the executive must act inside the
 * action's tenant; an action that needs approval consumes its single-use, hash-bound approval
 * through the policy engine (freezes, mutation, expiry and reuse are refused there); any other
 * action must lie within the executive's autonomy level.
 */
class MultiAgentGuard(
    private val policyEngine: DeterministicPolicyEngine,
    private val approvalStore: ApprovalBindingStore,
) {
    /** The acting executive and the tenant it acts for. */
    data class AgentRef(val executiveId: String, val tenantId: String)

    /** Outcome; on denial [denialCode] and [denialReason] say why. */
    data class Decision(val allowed: Boolean, val denialCode: String? = null, val denialReason: String? = null)

    fun reauthorizeAtExecution(
        actor: AgentRef,
        action: ClassifiedAction,
        executiveAutonomy: AutoLevel,
        approvalId: String?,
        actionRunId: String,
    ): Decision {
        /**
         * Checked first, so a cross-tenant actor is refused before autonomy or approvals are
         * looked at.
         */
        if (actor.tenantId != action.tenantId) {
            return Decision(false, "CROSS_TENANT", "executive acts for ${actor.tenantId}, action is in ${action.tenantId}")
        }
        if (!action.requiresApproval) {
            // Compares by AutoLevel's ordering; equal levels allow.
            return if (executiveAutonomy >= action.requiredAutonomy) {
                Decision(true)
            } else {
                Decision(false, "AUTONOMY_EXCEEDED", "${action.riskClass} needs ${action.requiredAutonomy}, executive has $executiveAutonomy")
            }
        }
        /**
         * The approval path is taken only when requiresApproval is set, so autonomy plays no part
         * here.
         */
        if (approvalId == null) return Decision(false, "APPROVAL_REQUIRED", "${action.riskClass} needs a human approval")
        /**
         * An approval stored under another tenant is reported as NOT_FOUND, the same as a missing
         * one.
         */
        val named = approvalStore.find(approvalId)?.takeIf { it.tenantId == action.tenantId }
            ?: return Decision(false, "NOT_FOUND", "no approval $approvalId in tenant ${action.tenantId}")
        // An approval of the same intent goes on to the engine, which names what changed since.
        if (named.actionHash != action.actionHash &&
            (named.executiveId != action.executiveId || named.actionType != action.actionType)
        ) {
            // Refused only when the hash differs and the executive or action type differs as well;
            // a matching hash always reaches the engine.
            return Decision(false, "APPROVAL_MISMATCH", "approval $approvalId is bound to another action")
        }
        /**
         * The engine receives the action and run id, not approvalId, so it decides which binding
         * is consumed.
         */
        return when (val consumed = policyEngine.consumeApproval(action, actionRunId)) {
            is ApprovalConsumption.Rejected -> Decision(false, consumed.reason.name, consumed.detail)
            is ApprovalConsumption.Bound -> Decision(true)
        }
    }
}
