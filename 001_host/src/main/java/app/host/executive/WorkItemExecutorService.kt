/*
 * Runs one work item through an ordered chain of gates: operating mode, human approval, entry into
 * IN_PROGRESS, tenant entitlement, model adapter lookup, mandate, model call, usage metering and
 * completion. Each gate that says no moves the item to its status through the state service and
 * returns the matching result, so later gates and the model never run. Approval bindings live in
 * the optional store, where a valid grant is marked consumed. Every transition in one call is
 * stamped with the same `now`.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.ExecutiveRepository
import app.host.security.ApprovalBindingStore
import app.shared.contracts.http.NoOpRuntimeEntitlementGate
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.Id
import app.shared.domain.StepUpAuthStatus
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Executes a [WorkItem] and reports how the run resolved.
 *
 *  - WorkItem state flows through [ExecutionStateService].
 *  - A [ModelAdapter] is resolved from the in-progress item's model id and invoked.
 *  - High-risk / external-side-effect work requires a GRANTED, fresh approval binding; without it
 *    the item parks at AWAITING_APPROVAL.
 *  - Every entitlement decision is tenant-scoped.
 *  - Each invocation is correlated and usage-metered.
 */
class WorkItemExecutorService(
    private val stateService: ExecutionStateService,
    private val executiveRepository: ExecutiveRepository,
    private val approvalStore: ApprovalBindingStore?,
    private val modelAdapterProvider: (modelId: String) -> ModelAdapter?,
    private val entitlementGate: RuntimeEntitlementGate = NoOpRuntimeEntitlementGate(),
    /** Optional predicate: returns a denial reason if the engagement mandate is exceeded. */
    private val mandateVerifier: ((WorkItem, tenantId: String) -> String?)? = null,
    /** Optional operating-mode check; a denied decision blocks the item. */
    private val operatingModeAuthority: ((WorkItem, tenantId: String) -> ExecutiveModeDecision)? = null,
) {
    /**
     * The four outcomes of one call. Only Completed carries a worker run id and model output; the
     * others carry the item id plus a reason or pending approval id.
     */
    sealed class ExecutionResult {
        data class Completed(val workerRunId: Id, val output: String) : ExecutionResult()
        data class AwaitingApproval(val approvalId: String, val workItemId: Id) : ExecutionResult()
        data class Blocked(val workItemId: Id, val reason: String) : ExecutionResult()
        data class Failed(val workItemId: Id, val reason: String) : ExecutionResult()
    }

    /**
     * Execute a single work item. Returns how the run resolved.
     *
     * @param grantedApprovalId a GRANTED approval to consume, if the caller already has one
     *   (consumed-once). When it is missing or not valid and the item needs approval, the item is parked.
     */
    fun execute(
        workItemId: Id,
        tenantId: String,
        userId: String,
        grantedApprovalId: String? = null,
        now: Instant = Clock.System.now(),
    ): ExecutionResult {
        // An unknown id returns Blocked without any state transition, because there is no item to
        // move.
        val item = executiveRepository.loadWorkItem(workItemId)
            ?: return ExecutionResult.Blocked(workItemId, "work item not found")

        // Runs before the approval gate, so a denied mode blocks the item without consuming any
        // approval passed in. A null authority skips this check.
        operatingModeAuthority?.invoke(item, tenantId)?.let { decision ->
            if (!decision.allowed) {
                stateService.transition(
                    workItemId = workItemId,
                    toStatus = WorkItemStatus.BLOCKED,
                    transitionTimestamp = now,
                    reason = "operating mode denied: ${decision.denialReason}",
                )
                return ExecutionResult.Blocked(workItemId, "operating mode denied: ${decision.denialReason}")
            }
        }

        // Human-approval gate: high-risk or external-side-effect work must not execute silently.
        val needsApproval = approvalRequiredFor(item)
        if (needsApproval) {
            val granted = grantedApprovalId?.let { approvalStore?.find(it) }
            // All four conditions must hold; a grant for another tenant or item, an expired grant
            // or one not yet GRANTED counts as no grant. With a null store, `granted` is always
            // null, so items that need approval always park.
            val valid = granted != null && granted.state == ApprovalBindingState.GRANTED &&
                granted.tenantId == tenantId && granted.isFresh(now) &&
                granted.target == item.id.toString()
            if (!valid) {
                stateService.transition(workItemId, WorkItemStatus.AWAITING_APPROVAL, now)
                // With a store, a new REQUESTED binding is saved under a random id and expires 24
                // hours after `now`, e.g. epochSeconds 1000 gives 87400. Without a store nothing
                // is saved and the id is built from the item id, so repeated calls return the same
                // id.
                val pendingId = if (approvalStore != null) {
                    val id = "appr-${UUID.randomUUID()}"
                    approvalStore.store(
                        ApprovalBinding(
                            approvalId = id,
                            tenantId = tenantId,
                            humanId = userId,
                            executiveId = item.executiveId,
                            actionType = "work-item-execute:${item.kind}",
                            target = item.id.toString(),
                            actionHash = item.id.toString(),
                            contentHash = item.title,
                            policyVersion = "reel-04-v1",
                            grantedAt = now,
                            expiresAt = Instant.fromEpochSeconds(now.epochSeconds + 24 * 60 * 60),
                            nonce = UUID.randomUUID().toString(),
                            requiredRiskClass = if (item.highRisk) ActionRiskClass.HIGH_IMPACT else ActionRiskClass.LOW_RISK_INTERNAL,
                            stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
                            state = ApprovalBindingState.REQUESTED,
                        ),
                    )
                    id
                } else "appr-pending-${item.id}"
                return ExecutionResult.AwaitingApproval(pendingId, workItemId)
            }
            // Consume the granted approval once.
            if (approvalStore != null) {
                // Looks the binding up again and saves a CONSUMED copy tied to this item id; `!!`
                // cannot fail because `valid` implied a non-null id. Consumption happens before
                // the entitlement, adapter and mandate gates, so a later block in this call still
                // leaves the approval used.
                approvalStore.find(grantedApprovalId!!)?.let {
                    approvalStore.store(it.copy(
                        state = ApprovalBindingState.CONSUMED,
                        consumedAt = now,
                        consumedRunId = item.id.toString(),
                    ))
                }
            }
        }

        // Start a worker run; the in-progress item carries the resolved model id.
        val workerRunId = Id("run-${UUID.randomUUID()}")
        // The transition returns the updated item; its resolvedModelId picks the adapter, and the
        // prompt is built from this copy, not from the loaded item.
        val inProgress = stateService.transition(workItemId, WorkItemStatus.IN_PROGRESS, now, workerRunId = workerRunId)

        // Entitlement gate: tenant-scoped decision on the executive path.
        val correlationId = "gate-${item.id}-${now.epochSeconds}"
        // The same correlation id, made from the item id and epoch seconds, is passed to both
        // evaluate and recordUsage so the decision and its metered usage can be matched.
        val gate = entitlementGate.evaluate(
            tenantId = tenantId,
            userId = userId,
            executiveId = item.executiveId,
            correlationId = correlationId,
        )
        if (!gate.allowed) {
            stateService.transition(workItemId, WorkItemStatus.BLOCKED, now, reason = "entitlement denied: ${gate.denialReason}")
            return ExecutionResult.Blocked(workItemId, "entitlement denied: ${gate.denialReason}")
        }

        // Resolve the model adapter for the in-progress item's model.
        val adapter = modelAdapterProvider(inProgress.resolvedModelId)
        // The item is already IN_PROGRESS here, so a missing adapter moves it from IN_PROGRESS to
        // BLOCKED.
        if (adapter == null) {
            stateService.transition(workItemId, WorkItemStatus.BLOCKED, now, reason = "no model adapter registered for ${inProgress.resolvedModelId}")
            return ExecutionResult.Blocked(workItemId, "no model adapter registered for ${inProgress.resolvedModelId}")
        }

        // The engagement mandate must authorize this work before it executes.
        mandateVerifier?.let { verify ->
            val mandateReason = verify(item, tenantId)
            // A non-null reason from the verifier means denial. This check runs only after an
            // adapter exists, just before the model is called.
            if (mandateReason != null) {
                stateService.transition(workItemId, WorkItemStatus.BLOCKED, now, reason = "mandate denied: $mandateReason")
                return ExecutionResult.Blocked(workItemId, "mandate denied: $mandateReason")
            }
        }

        // Invoke the model with the executive's mandate + work item.
        val prompt = buildPrompt(inProgress)
        // Any Exception from the adapter marks the item FAILED; the exception message, or a fixed
        // text when it is null, becomes both the transition reason and the result reason.
        val output = try {
            adapter.generate(prompt)
        } catch (e: Exception) {
            stateService.transition(workItemId, WorkItemStatus.FAILED, now, reason = e.message ?: "model invocation failed")
            return ExecutionResult.Failed(workItemId, e.message ?: "model invocation failed")
        }

        // Meter usage for the invocation; metering failures do not fail the run.
        runCatching {
            // Charges one budget unit per model call; runCatching swallows any error here, so the
            // run still completes.
            entitlementGate.recordUsage(
                tenantId = tenantId,
                userId = userId,
                action = "MODEL_CALL",
                budgetUnits = 1.0,
                executiveId = item.executiveId,
                correlationId = correlationId,
            )
        }

        // Completion reuses the worker run id set when the item went IN_PROGRESS, linking both
        // transitions to the returned run.
        stateService.transition(workItemId, WorkItemStatus.COMPLETED, now, workerRunId = workerRunId)
        return ExecutionResult.Completed(workerRunId, output)
    }

    /**
     * Any one of three rules forces approval: the highRisk flag, a kind in the set below, or an
     * allowed tool whose name contains one of the listed words. The tool test is a plain substring
     * match, so "rewrite" matches "write".
     */
    fun approvalRequiredFor(item: WorkItem): Boolean {
        if (item.highRisk) return true
        val externalKinds = setOf(
            WorkItemKind.IMPLEMENTATION,
            WorkItemKind.EVIDENCE_PUBLICATION,
            WorkItemKind.OBSIDIAN_PUBLICATION,
            WorkItemKind.SKILL_PROPOSAL,
        )
        if (item.kind in externalKinds) return true
        return item.toolPermissions.allowedTools.any { tool ->
            tool.contains("publish") || tool.contains("write") || tool.contains("approval") || tool.contains("propose")
        }
    }

    /**
     * One labelled line per field, with each acceptance criterion as an indented bullet. An empty
     * criteria list leaves only its header, and the fixed instruction line always comes last.
     */
    private fun buildPrompt(item: WorkItem): String = buildString {
        appendLine("Executive: ${item.executiveId}")
        appendLine("Work item: ${item.title}")
        appendLine("Kind: ${item.kind}")
        appendLine("Objective: ${item.objectiveId}")
        appendLine("High risk: ${item.highRisk}")
        appendLine("Acceptance criteria:")
        item.acceptanceCriteria.forEach { appendLine(" - $it") }
        appendLine()
        appendLine("Description: ${item.description}")
        appendLine()
        appendLine("Produce the deliverable for this work item. Respect your mandate. Do not cross tenant boundaries. Publish evidence when complete.")
    }
}
