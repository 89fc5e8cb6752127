package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBindingState
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Body of POST /api/security/actions/classify; a blank tenantId means the caller's tenant. */
@Serializable
data class ClassifyActionRequest(
    val executiveId: String,
    val tenantId: String = "",
    val actionType: String,
    val target: String,
    val contentHash: String,
    val estimatedCostUsd: Double? = null,
    val purpose: String,
    val supportingDecisionRef: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val downstreamEffect: String? = null,
    val reversible: Boolean,
    val requestedRiskClass: ActionRiskClass,
)

/** Answer of POST /api/security/approvals/grant. */
@Serializable
data class GrantApprovalResponse(val approvalId: String, val state: ApprovalBindingState, val expiry: Instant)

/** Answer of POST /api/security/actions/execute. */
@Serializable
data class ExecuteActionResponse(
    val allowed: Boolean,
    val approvalId: String?,
    val actionRunId: String,
    val executedAt: Instant,
)

/** Body of POST /api/security/kill-switch/engage; empty scopeIds means every scope. */
@Serializable
data class EngageKillSwitchRequest(val switch: String, val reason: String, val scopeIds: List<String> = emptyList())

/** Answer of POST /api/security/kill-switch/engage. */
@Serializable
data class EngageKillSwitchResponse(val freezeId: String, val switch: String, val status: String)

/** Body of POST /api/security/kill-switch/lift. */
@Serializable
data class LiftKillSwitchRequest(val freezeId: String, val reason: String)

/** Answer of POST /api/security/kill-switch/lift. */
@Serializable
data class LiftKillSwitchResponse(val freezeId: String, val switch: String, val status: String)

/** What a governance change touches. */
@Serializable
enum class GovernanceChangeKind { ROLE, AUTONOMY, MANDATE }

/** Body of POST /api/security/governance/change. */
@Serializable
data class GovernanceChangeRequest(val kind: GovernanceChangeKind, val subject: String, val summary: String? = null)

/** Answer of POST /api/security/governance/change. */
@Serializable
data class GovernanceChangeResponse(val kind: String, val subject: String, val status: String)

/** Body of POST /api/security/data-export. */
@Serializable
data class DataExportRequest(val tenantId: String, val scope: String)

/** Answer of POST /api/security/data-export. */
@Serializable
data class DataExportResponse(val tenantId: String, val scope: String, val status: String)
