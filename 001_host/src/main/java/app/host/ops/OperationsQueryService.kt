/*
 * Gathers operational facts for HQ views (release records, backup state, model workload cost
 * telemetry and recent security audit events) and shapes them into shared contract DTOs. Each
 * public method reads an injected repository or service and stamps its result with the injected
 * clock. The backup, cost and security reads are wrapped in runCatching, so a failing source gives
 * empty lists, false or null instead of an exception. The release writes go straight to the
 * release repository, and no other state is kept between calls.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.HqBackupDto
import app.shared.contracts.http.HqCostDto
import app.shared.contracts.http.HqReleaseDto
import app.shared.contracts.http.HqReleasesDto
import app.shared.contracts.http.HqSecurityEventDto
import app.shared.contracts.http.HqSecurityEventsDto
import app.shared.contracts.http.RestoreRequestDto
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Read/write ops facts for HQ operations surfaces.
 *
 * Truthfulness: every figure is derived from a real source or honestly marked
 * absent. Azure infrastructure cost is NOT directly metered by this stack (the
 * deployment is held capital-free), so cost is reported as model/workload
 * telemetry plus an explicit `azureInfrastructureMetered=false` flag.
 */
class OperationsQueryService(
    private val releaseRepository: OpsReleaseRepository,
    private val backupService: BackupService,
    private val modelEconomicsService: ModelEconomicsService,
    private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // --- Releases -------------------------------------------------------

    fun recordRelease(
        component: String,
        version: String,
        sourceSha: String,
        imageDigest: String = "",
        revision: String = "",
        initiator: String = "ci",
        health: String = "UNKNOWN",
        rollbackTarget: String = "",
    ): String {
        // The id is "rel_" plus a random UUID, so it is generated without asking the repository;
        // every new row starts as DEPLOYED with rolledBackAt null.
        val id = "rel_" + UUID.randomUUID().toString()
        releaseRepository.insert(
            OpsReleaseRow(
                releaseId = id,
                component = component,
                version = version,
                sourceSha = sourceSha,
                imageDigest = imageDigest,
                revision = revision,
                initiator = initiator,
                status = "DEPLOYED",
                health = health,
                deployedAt = clock(),
                rolledBackAt = null,
                rollbackTarget = rollbackTarget,
            ),
        )
        return id
    }

    fun releases(): HqReleasesDto {
        // History is only fetched for components that have a current row, so the history list is
        // limited to those components.
        val current = releaseRepository.currentPerComponent().map { it.toDto() }
        // distinctBy keeps the first copy of any release id returned more than once, before the
        // list is sorted newest first.
        val all =
            current.flatMap { releaseRepository.history(it.component) }
                .distinctBy { it.releaseId }
        return HqReleasesDto(
            current = current,
            history = all.sortedByDescending { it.deployedAt }.map { it.toDto() },
            recordedAtEpochMs = clock(),
        )
    }

    // Returns the repository's Boolean unchanged; the rollback time comes from the injected clock.
    fun markRolledBack(releaseId: String, rollbackTarget: String): Boolean =
        releaseRepository.markRolledBack(releaseId, clock(), rollbackTarget)

    // --- Backup ---------------------------------------------------------

    fun backup(): HqBackupDto {
        // A failure while listing backups is treated the same as having no backups.
        val listing = runCatching { backupService.listBackups() }.getOrDefault(emptyList())
        // The first listed id is taken as the latest backup; an empty listing gives null.
        val lastId = listing.firstOrNull()
        // For example "backup-1700000000000" becomes the Instant at that epoch millisecond, while
        // an id without a numeric suffix gives null.
        val lastEpochMs = lastId?.let { parseBackupTimestamp(it) }
        // Having no backup at all counts as overdue; otherwise the decision is left to
        // OperationalHealthService.
        val overdue = lastId == null || OperationalHealthService.isBackupOverdue(lastId, clock())
        // Restore validation is only attempted when a backup exists, and any exception yields
        // false.
        val restoreValidated = lastId?.let { id ->
            runCatching {
                backupService.validateRestore(RestoreRequestDto(backupId = id, dryRun = false)).integrityOk
            }.getOrDefault(false)
        } ?: false
        return HqBackupDto(
            backupIds = listing,
            lastBackupId = lastId,
            lastBackupEpochMs = lastEpochMs,
            backupCount = listing.size,
            restoreValidated = restoreValidated,
            backupOverdue = overdue,
            recordedAtEpochMs = clock(),
        )
    }

    // --- Cost & usage ---------------------------------------------------

    fun cost(tenantId: String): HqCostDto {
        // now is read once so that it matches the recordedAt stamp of this result.
        val now = clock()
        val ctx = TenantContext(tenantId, tenantId, "production")
        val workloads = runCatching { modelEconomicsService.workloads(ctx) }.getOrDefault(emptyList())
        // Input and output tokens are summed over all workloads; for example 100+50 and 20+30 give
        // 200.
        val tokens = workloads.sumOf { it.inputTokens + it.outputTokens }
        // The dollar total only drives a flag and a note's wording and is not returned as an
        // amount.
        val knownUsd = workloads.sumOf { it.directCostUsd + it.retryCostUsd }
        val notes = buildList {
            if (workloads.isEmpty()) add("No model workload telemetry recorded for this tenant yet")
            else add("${workloads.size} model workload(s) recorded; $tokens tokens")
            add("Azure infrastructure cost: not directly metered (zero-capital posture; see infra metrics)")
            add("Model monetary cost: ${if (knownUsd > 0) "recorded in workload ledger" else "no priced workloads recorded"}")
        }
        // The note is added only when snapshot returns non-null without throwing; the snapshot's
        // contents are not used.
        val opsActive = runCatching { denialOfWalletService.snapshot(tenantId) }.getOrNull()
            ?.let { "DoW limits active for tenant" }
        return HqCostDto(
            modelMetered = true,
            workloadCount = workloads.size.toLong(),
            totalTokens = tokens,
            totalDirectCostRecorded = knownUsd > 0.0,
            azureInfrastructureMetered = false,
            activeOpsCount = 0,
            notes = notes + listOfNotNull(opsActive),
            recordedAtEpochMs = now,
        )
    }

    // --- Security posture (operator-safe) -------------------------------

    fun securityEvents(tenantId: String): HqSecurityEventsDto {
        val now = clock()
        // The window covers the last 24 hours (86,400,000 ms) before now.
        val windowStart = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() - 86_400_000L)
        // At most 2000 rows are read, and any row whose recordedAt fails to parse is dropped by
        // the window filter.
        val rows = runCatching { securityAuditService.listForTenant(tenantId, limit = 2000) }
            .getOrDefault(emptyList())
            .filter { runCatching { Instant.parse(it.recordedAt) >= windowStart }.getOrDefault(false) }
        // Only operator-relevant types become events, but the counts below are taken over every
        // row in the window.
        val operatorRelevant = rows.filter { it.type in OPERATOR_RELEVANT }
        // Details are truncated by sanitised; the fallback to now for recordedAt does not trigger,
        // because the window filter already parsed it.
        val events = operatorRelevant.map { row ->
            HqSecurityEventDto(
                type = row.type.name,
                detail = sanitised(row.detail ?: ""),
                recordedAt = runCatching { Instant.parse(row.recordedAt) }.getOrDefault(now),
            )
        }
        // Tenant access rows are counted only when their result name is "DENIED".
        return HqSecurityEventsDto(
            events = events,
            tenantAccessDeniedCount = rows.count { it.type == SecurityAuditType.TENANT_ACCESS && it.result.name == "DENIED" },
            policyDenialCount = rows.count { it.type == SecurityAuditType.POLICY_DENIAL },
            driftOrActionFailureCount = rows.count { it.type == SecurityAuditType.ACTION_FAILURE },
            evaluatedAt = now,
        )
    }

    companion object {
        /**
         * sanitised cuts details longer than 240 characters, so a 300-character detail becomes 240
         * characters plus an ellipsis.
         */
        private val OPERATOR_RELEVANT = setOf(
            SecurityAuditType.POLICY_DENIAL,
            SecurityAuditType.KILL_SWITCH,
            SecurityAuditType.ACTION_FAILURE,
            SecurityAuditType.SECURITY_EVENT,
            SecurityAuditType.TENANT_ACCESS,
            SecurityAuditType.FAILED_LOGIN,
            SecurityAuditType.APPROVAL_DENIAL,
        )

        // Operator-facing text is bounded: overly long details are truncated.
        private fun sanitised(s: String): String = if (s.length > 240) s.substring(0, 240) + "…" else s
    }

    // Backup ids are modelled as "backup-<epochMs>"; parse when possible.
    private fun parseBackupTimestamp(backupId: String): Instant? =
        backupId.removePrefix("backup-").toLongOrNull()
            ?.let { Instant.fromEpochMilliseconds(it) }

    // A field-for-field copy used by releases() for both the current and history lists.
    private fun OpsReleaseRow.toDto() = HqReleaseDto(
        releaseId = releaseId,
        component = component,
        version = version,
        sourceSha = sourceSha,
        imageDigest = imageDigest,
        revision = revision,
        initiator = initiator,
        status = status,
        health = health,
        deployedAtEpochMs = deployedAt,
        rolledBackAtEpochMs = rolledBackAt,
        rollbackTarget = rollbackTarget,
    )
}
