package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Health of one tenant module connection as last observed. */
@Serializable
enum class ConnectionHealthStatusDto { HEALTHY, DEGRADED, RATE_LIMITED, AUTH_EXPIRED, UNREACHABLE }

/** Health state of an HQ operations component or of the operations home overall. */
@Serializable
enum class HqHealthState { HEALTHY, DEGRADED, UNAVAILABLE, UNKNOWN }

/** One live component probe. */
@Serializable
data class HqComponentHealthDto(
    val component: String,
    val state: HqHealthState,
    val ready: Boolean,
    val latencyMs: Long,
    val detail: String,
    val lastSuccess: Instant?,
    val lastFailure: Instant?,
    val checkedAt: Instant,
)

/** The HQ operations home: every component probe plus the computed counts. */
@Serializable
data class HqOperationsHomeDto(
    val overall: HqHealthState,
    val components: List<HqComponentHealthDto>,
    val openCriticalIncidents: Int,
    val degradedComponentCount: Int,
    val failedIntegrationCount: Int,
    val unhealthyProviderCount: Int,
    val pendingApprovalCount: Int,
    val blockedObjectiveCount: Int,
    val failedWorkItemCount: Int,
    val backupStale: Boolean,
    val unacknowledgedNotifications: Int,
    val securityEventsLast24h: Int,
    val attentionItems: List<String>,
    val computedAt: Instant,
)

/** One recorded release of a component. */
@Serializable
data class HqReleaseDto(
    val releaseId: String,
    val component: String,
    val version: String,
    val sourceSha: String,
    val imageDigest: String,
    val revision: String,
    val initiator: String,
    val status: String,
    val health: String,
    val deployedAtEpochMs: Instant,
    val rolledBackAtEpochMs: Instant?,
    val rollbackTarget: String,
)

/** Current release per component plus those components' history, newest first. */
@Serializable
data class HqReleasesDto(
    val current: List<HqReleaseDto>,
    val history: List<HqReleaseDto>,
    val recordedAtEpochMs: Instant,
)

/** Request to check a restore of one backup; the check runs on a copy and never restores. */
@Serializable
data class RestoreRequestDto(
    val backupId: String,
    val dryRun: Boolean = true,
)

/** Backup posture: ids newest first, freshness and whether the last one validates. */
@Serializable
data class HqBackupDto(
    val backupIds: List<String>,
    val lastBackupId: String?,
    val lastBackupEpochMs: Instant?,
    val backupCount: Int,
    val restoreValidated: Boolean,
    val backupOverdue: Boolean,
    val recordedAtEpochMs: Instant,
)

/** Cost and usage view: model workload telemetry; Azure infrastructure is not metered. */
@Serializable
data class HqCostDto(
    val modelMetered: Boolean,
    val workloadCount: Long,
    val totalTokens: Long,
    val totalDirectCostRecorded: Boolean,
    val azureInfrastructureMetered: Boolean,
    val activeOpsCount: Int,
    val notes: List<String>,
    val recordedAtEpochMs: Instant,
)

/** One operator-relevant audited security event. */
@Serializable
data class HqSecurityEventDto(
    val type: String,
    val detail: String,
    val recordedAt: Instant,
)

/** Security events of the last 24 hours with the operator counts. */
@Serializable
data class HqSecurityEventsDto(
    val events: List<HqSecurityEventDto>,
    val tenantAccessDeniedCount: Int,
    val policyDenialCount: Int,
    val driftOrActionFailureCount: Int,
    val evaluatedAt: Instant,
)
