package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ApprovalConsumption
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.ClassifiedAction
import app.shared.domain.HumanRole
import app.shared.domain.ProposedAction
import app.shared.domain.StepUpAuthStatus

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Deterministic compiled-policy classifier and approval binder.
 *
 * The runtime risk class is the **maximum** of the caller-declared and the
 * rule-derived class — declaring a low class cannot downgrade. Every
 * consequential decision binds the full action identity: mutated tenant /
 * executive / type / target / content / policyVersion invalidates an approval.
 */
class DeterministicPolicyEngine(
    private val approvalStore: ApprovalBindingStore,
    private val policyVersion: String,
    private val stepUpAuthWindowSeconds: Long = 300,
    private val approvalTtlSeconds: Long = 600,
    /**
     * Optional freeze state; when engaged, actions are blockaded before any
     * approval logic can run. Null = freeze enforcement not wired.
     */
    private val freezeChecker: FreezeChecker? = null,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    /** Freeze blockade by action class. Returns a reason string, or null if clear. */
    private fun freezeBlockade(action: ClassifiedAction): String? {
        // With no checker wired, nothing is ever blockaded. Otherwise tenant and executive freezes
        // apply to every action and are checked first, so their reason wins over class-specific
        // freezes.
        val fc = freezeChecker ?: return null
        if (fc.isEngaged(KillSwitchFreeze.TENANT_FREEZE, action.tenantId))
            return "tenant freeze engaged for ${action.tenantId}"
        if (fc.isEngaged(KillSwitchFreeze.EXECUTIVE_FREEZE, action.executiveId))
            return "executive freeze engaged for ${action.executiveId}"
        // External covers the EXTERNAL_REVERSIBLE class, an external. prefix, or any type or
        // target that the external rule of inferRisk matches (email., publish, outreach., ...).
        // These are matched against the lowercased actionType and target, as inferRisk does.
        val t = action.actionType.lowercase()
        val isExternal = action.riskClass == ActionRiskClass.EXTERNAL_REVERSIBLE ||
            t.startsWith("external.") || isExternalAction(t, action.target.lowercase())
        if (isExternal) {
            if (fc.isEngaged(KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE))
                return "global external action freeze engaged"
            if (fc.isEngaged(KillSwitchFreeze.OUTREACH_FREEZE, action.tenantId))
                return "outreach freeze engaged for ${action.tenantId}"
        }
        // Money freezes check the action type only, whatever the risk class, so a payment action blocks
        // under PAYMENT_FREEZE even when declared at a lower class. The money rule of inferRisk
        // already covers money. and any transfer.
        val isMoney = t.startsWith("payment.") || t.startsWith("refund.") || isMoneyMovement(t)
        if (isMoney && fc.isEngaged(KillSwitchFreeze.PAYMENT_FREEZE, action.tenantId))
            return "payment freeze engaged for ${action.tenantId}"
        return null
    }

    /**
     * Deterministically classify a proposed action.
     *
     * Closed rule set (first match wins):
     * - reserved-authority (self-modification / policy changes) → IRREVERSIBLE_RESERVED_AUTHORITY
     * - money / legal / security-admin / data-deletion → HIGH_IMPACT
     * - external communication / publishing / outreach / third-party → EXTERNAL_REVERSIBLE
     * - material internal (mandate / strategy / budget commitment) → MATERIAL_INTERNAL
     * - low-risk internal drafts / updates → LOW_RISK_INTERNAL
     * - otherwise → READ_ONLY
     *
     * The result is floored by the caller-declared class and raised to at
     * least HIGH_IMPACT when the action is not reversible.
     */
    fun classify(proposed: ProposedAction): ClassifiedAction {
        val risk = enforceRiskFloor(proposed)
        // requiredAutonomy and the approval and step-up flags all come from the floored class, not
        // from the declared one.
        val autonomy = risk.requiredAutonomy
        // The hash uses the floored risk, so the same proposal classified under a different
        // policyVersion yields a different hash.
        val actionHash = actionHashOf(proposed, risk)
        return ClassifiedAction(
            executiveId = proposed.executiveId,
            tenantId = proposed.tenantId,
            actionType = proposed.actionType,
            target = proposed.target,
            contentHash = proposed.contentHash,
            riskClass = risk,
            policyVersion = policyVersion,
            requiredAutonomy = autonomy,
            requiresApproval = risk.requiresHumanApproval,
            requiresStepUpAuth = risk.requiresStepUpAuth,
            actionHash = actionHash,
            classifiedAt = clock(),
        )
    }

    /**
     * Record a human approval over the classified action. Rejects engaged
     * freezes, wrong tenant, stale session, missing role authority, or unmet
     * step-up auth. On grant, binds the approval to the action hash with a TTL.
     */
    fun grantApproval(
        action: ClassifiedAction,
        human: AuthenticatedHuman,
        now: Instant = clock(),
    ): ApprovalGrantResult {
        // Freeze blockade first — fail closed on any engaged kill switch.
        freezeBlockade(action)?.let { reason ->
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.KILL_SWITCH_ENGAGED, reason)
        }
        if (!human.isSessionAlive(now)) {
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.EXPIRED, "session expired")
        }
        if (!human.isMemberOf(action.tenantId)) {
            return ApprovalGrantResult.Rejected(
                ApprovalRejectionReason.WRONG_TENANT,
                "human is not a member of action tenant",
            )
        }
        // Role authority for this risk class.
        val authorized = mayRoleApprove(human.roleMemberships, action.riskClass)
        if (!authorized) {
            return ApprovalGrantResult.Rejected(
                ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET,
                "no role with authority to approve ${action.riskClass}",
            )
        }
        // NONE_REQUIRED counts as met here. Step-up must fall within stepUpAuthWindowSeconds of
        // now, 300 seconds by default.
        val stepUp = stepUpStatusFor(action, human, now)
        if (!stepUp.isMet()) {
            return ApprovalGrantResult.Rejected(
                ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET,
                "step-up auth required for ${action.riskClass}",
            )
        }
        val binding = ApprovalBinding(
            approvalId = "appr-" + UUID.randomUUID(),
            tenantId = action.tenantId,
            humanId = human.userId,
            executiveId = action.executiveId,
            actionType = action.actionType,
            target = action.target,
            actionHash = action.actionHash,
            contentHash = action.contentHash,
            policyVersion = action.policyVersion,
            grantedAt = now,
            expiresAt = Instant.fromEpochMilliseconds(
                now.toEpochMilliseconds() + (approvalTtlSeconds * 1000),
            ),
            nonce = UUID.randomUUID().toString(),
            requiredRiskClass = action.riskClass,
            stepUpAuthStatus = stepUp,
            state = ApprovalBindingState.GRANTED,
        )
        // The binding is stored under the action hash computed at classify time, which is what
        // consumeApproval looks up.
        approvalStore.store(binding)
        return ApprovalGrantResult.Granted(binding)
    }

    /**
     * Bind-on-execution: re-verify the classification identity against the
     * stored approval. Any mutation → rejection with the matching reason.
     * Fresh, single-use approvals only.
     */
    fun consumeApproval(
        action: ClassifiedAction,
        actionRunId: String,
        now: Instant = clock(),
    ): ApprovalConsumption {
        // Freeze blockade checked before any approval logic — engaged freeze = hard stop.
        freezeBlockade(action)?.let { reason ->
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.KILL_SWITCH_ENGAGED, reason)
        }
        // The lookup is by hash, and the hash covers executive, tenant, type, target, content,
        // risk class and policyVersion. Changing any of them misses here and falls through to the
        // intent lookup.
        val binding = approvalStore.findByAction(action.tenantId, action.actionHash)
            ?: run {
                // If the intent exists under a different hash, identify WHICH
                // element changed so the rejection reason is precise.
                val prior = approvalStore.findLatestForIntent(
                    action.tenantId, action.executiveId, action.actionType,
                )
                if (prior != null) {
                    // The first matching branch wins. If both content and target changed, the
                    // result is ACTION_CHANGED, not CONTENT_CHANGED. A policy version change is
                    // reported only when content and target are unchanged.
                    val reason = when {
                        prior.contentHash != action.contentHash && prior.target != action.target ->
                            ApprovalRejectionReason.ACTION_CHANGED
                        prior.contentHash != action.contentHash -> ApprovalRejectionReason.CONTENT_CHANGED
                        prior.target != action.target -> ApprovalRejectionReason.ACTION_CHANGED
                        prior.policyVersion != action.policyVersion -> ApprovalRejectionReason.STALE_POLICY_VERSION
                        else -> ApprovalRejectionReason.NOT_FOUND
                    }
                    // The message always shows prior and current target, even when only content or
                    // policy version differs.
                    return ApprovalConsumption.Rejected(
                        reason,
                        "action mutated since approval: ${prior.target} -> ${action.target}",
                    )
                }
                return ApprovalConsumption.Rejected(
                    ApprovalRejectionReason.NOT_FOUND,
                    "no approval bound to action",
                )
            }
        if (binding.tenantId != action.tenantId) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.WRONG_TENANT, "approval tenant mismatch")
        }
        if (binding.actionHash != action.actionHash) {
            return ApprovalConsumption.Rejected(
                ApprovalRejectionReason.ACTION_CHANGED,
                "action hash changed since approval",
            )
        }
        if (binding.contentHash != action.contentHash) {
            return ApprovalConsumption.Rejected(
                ApprovalRejectionReason.CONTENT_CHANGED,
                "content hash changed since approval",
            )
        }
        if (binding.policyVersion != action.policyVersion) {
            return ApprovalConsumption.Rejected(
                ApprovalRejectionReason.STALE_POLICY_VERSION,
                "policy version changed since approval",
            )
        }
        return when {
            // DENIED is checked before CONSUMED and freshness, so a denied approval reports DENIED
            // even when it is also expired.
            binding.state == ApprovalBindingState.DENIED ->
                ApprovalConsumption.Rejected(ApprovalRejectionReason.DENIED, "approval was denied")
            // Either signal counts as consumed, so a binding with consumedAt set but a stale state
            // is still refused.
            binding.state == ApprovalBindingState.CONSUMED || binding.consumedAt != null ->
                ApprovalConsumption.Rejected(
                    ApprovalRejectionReason.ALREADY_CONSUMED,
                    "approval already consumed (single-use)",
                )
            !binding.isFresh(now) ->
                ApprovalConsumption.Rejected(ApprovalRejectionReason.EXPIRED, "approval expired")
            else -> {
                // Mark consumed
                val consumed = binding.copy(
                    state = ApprovalBindingState.CONSUMED,
                    consumedAt = now,
                    consumedRunId = actionRunId,
                )
                // Storing the CONSUMED copy makes single use hold. A second call finds the same
                // hash and stops at the ALREADY_CONSUMED branch.
                approvalStore.store(consumed)
                ApprovalConsumption.Bound(consumed)
            }
        }
    }

    // ── risk derivation & floor ────────────────────────────────────────

    private fun enforceRiskFloor(proposed: ProposedAction): ActionRiskClass {
        val declared = proposed.requestedRiskClass
        val derived = inferRisk(proposed)
        // This is the maximum by rank, so a declared class can raise the result but never lower
        // it. Example: declared LOW_RISK_INTERNAL with derived HIGH_IMPACT gives HIGH_IMPACT.
        val floor = if (derived.rank > declared.rank) derived else declared
        // Hard rule: a non-reversible action must be at least HIGH_IMPACT —
        // unless it is already reserved-authority (stronger rule), so the
        // non-reversibility alone cannot move reserved-authority down.
        return if (!proposed.reversible && floor != ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY) {
            // Example: declared READ_ONLY, derived LOW_RISK_INTERNAL and reversible = false gives
            // HIGH_IMPACT. A floor already at or above HIGH_IMPACT is kept.
            if (floor.rank >= ActionRiskClass.HIGH_IMPACT.rank) floor else ActionRiskClass.HIGH_IMPACT
        } else {
            floor
        }
    }

    private fun inferRisk(proposed: ProposedAction): ActionRiskClass {
        val t = proposed.actionType.lowercase()
        val target = proposed.target.lowercase()
        // Order matters, because "first match wins": a type matching both a money rule and an
        // external rule classifies as HIGH_IMPACT.
        return when {
            isReservedAuthority(t, target) -> ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY
            isMoneyMovement(t) -> ActionRiskClass.HIGH_IMPACT
            isLegalAcceptance(t) -> ActionRiskClass.HIGH_IMPACT
            isSecurityAdmin(t) -> ActionRiskClass.HIGH_IMPACT
            isDataDeletion(t) -> ActionRiskClass.HIGH_IMPACT
            isExternalAction(t, target) -> ActionRiskClass.EXTERNAL_REVERSIBLE
            isMaterialInternal(t) -> ActionRiskClass.MATERIAL_INTERNAL
            isLowRiskInternal(t) -> ActionRiskClass.LOW_RISK_INTERNAL
            else -> ActionRiskClass.READ_ONLY
        }
    }

    // && binds tighter than ||, so "kill-switch" counts only together with disable, remove or
    // lift. A bare kill-switch type is not reserved.
    private fun isReservedAuthority(t: String, target: String): Boolean =
        t.contains("policy-version") ||
            t.contains("constitutional") ||
            t.contains("tenant-boundary") ||
            t.contains("kill-switch") && (t.contains("disable") || t.contains("remove") || t.contains("lift")) ||
            t.contains("external-outreach-enable")

    // "transfer" matches anywhere in the lowercased type, not only as a prefix.
    private fun isMoneyMovement(t: String): Boolean =
        t.startsWith("money.") ||
            t.contains("payment.send") ||
            t.contains("refund.issue") ||
            t.contains("transfer")

    private fun isLegalAcceptance(t: String): Boolean =
        t.contains("legal.accept") ||
            t.contains("contract.sign") ||
            t.contains("contract.accept")

    private fun isSecurityAdmin(t: String): Boolean =
        t.startsWith("iam.") ||
            t.contains("security.admin") ||
            t.contains("role.change") ||
            t.contains("autonomy.change") && (t.contains("l3") || t.contains("l4"))

    private fun isDataDeletion(t: String): Boolean =
        t.contains("data.delete") ||
            t.contains("customer.delete") ||
            t.contains("tenant.delete")

    // && binds tighter than ||, so a crm. type needs "write" to count. The external: target prefix
    // makes an otherwise internal type external.
    private fun isExternalAction(t: String, target: String): Boolean =
        t.startsWith("email.") ||
            t.startsWith("outreach.") ||
            t.contains("publish") ||
            t.contains("crm.") && t.contains("write") ||
            target.startsWith("external:") ||
            t.contains("third-party")

    private fun isMaterialInternal(t: String): Boolean =
        t.contains("mandate.change") ||
            t.contains("strategy.change") ||
            t.contains("budget.commit") ||
            t.contains("spend.change") && t.contains("material")

    private fun isLowRiskInternal(t: String): Boolean =
        t.startsWith("draft.") ||
            t.startsWith("internal.update") ||
            t.contains("note.create")

    private fun mayRoleApprove(roles: List<HumanRole>, risk: ActionRiskClass): Boolean {
        // Classes that need no human approval pass with any roles, including an empty list.
        if (!risk.requiresHumanApproval) return true // no role gate when no human approval is required
        return roles.any { it.mayApproveConsequential }
    }

    private fun stepUpStatusFor(
        action: ClassifiedAction,
        human: AuthenticatedHuman,
        now: Instant,
    ): StepUpAuthStatus = when {
        !action.requiresStepUpAuth -> StepUpAuthStatus.NONE_REQUIRED
        human.hasFreshStepUpAuth(now, stepUpAuthWindowSeconds) -> StepUpAuthStatus.VERIFIED
        else -> StepUpAuthStatus.REQUIRED_NOT_MET
    }

    private fun actionHashOf(proposed: ProposedAction, risk: ActionRiskClass): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Fields are joined with "|" in a fixed order. Reordering them changes every hash and
        // orphans stored approvals.
        val canon = listOf(
            proposed.executiveId,
            proposed.tenantId,
            proposed.actionType,
            proposed.target,
            proposed.contentHash,
            risk.name,
            policyVersion,
        ).joinToString("|")
        // Lowercase hex of the 32-byte SHA-256 digest, always 64 characters.
        return md.digest(canon.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
