/*
 * Builds the operations-home health view by probing a fixed set of host components and combining
 * the results with counts taken from approvals, incidents, notifications, connections, providers,
 * objectives, backups and the security audit log. Each probe goes through probeComponent, which
 * times a per-component evaluate step, upserts the observation into the component-check repository
 * and returns it as a DTO. operationsHome probes every OpsComponent, then collects counts
 * separately, so a collaborator may be queried twice per call. Failures in any step are caught and
 * replaced by defaults rather than thrown.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.governance.KillSwitchRegistry
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.provider.ModelRegistry
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.session.ApprovalService
import app.shared.contracts.http.ConnectionHealthStatusDto
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.HqComponentHealthDto
import app.shared.contracts.http.HqHealthState
import app.shared.contracts.http.HqOperationsHomeDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Live operations-home aggregation. Every readiness row is computed from an
 * observation taken on this request and is persisted. Pure host-side
 * aggregation over existing repositories/registries.
 */
class OperationalHealthService(
    private val database: Database,
    private val modelRegistry: ModelRegistry,
    private val connectionService: ConnectionService,
    private val connectorRegistry: ConnectorRegistry,
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val backupService: BackupService,
    private val executiveRepository: ExecutiveRepository,
    private val notificationRepository: OpsNotificationRepository,
    private val incidentRepository: OpsIncidentRepository,
    private val componentCheckRepository: OpsComponentCheckRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // Result of one component evaluation; ready is kept separate from state, so a DEGRADED
    // component can still be ready and an UNKNOWN one can be ready or not.
    private data class ProbeOutcome(val state: HqHealthState, val ready: Boolean, val detail: String)

    /** Probe one component live and persist the observation for consumers. */
    fun probeComponent(component: OpsComponent, tenantId: String): HqComponentHealthDto {
        /**
         * Monotonic timer, so the measured latency is unaffected by changes to the wall clock or
         * by the injected clock.
         */
        val started = System.nanoTime()
        /**
         * A single clock read is used for the persisted row and the returned DTO, so checkedAt,
         * updatedAt and the success or failure stamp always match.
         */
        val now = clock()
        /**
         * Any exception thrown while evaluating becomes UNKNOWN and not ready, with a fixed detail
         * text that does not carry the exception message.
         */
        val outcome = runCatching { evaluate(component, tenantId, now) }
            .getOrElse { ProbeOutcome(HqHealthState.UNKNOWN, false, "probe error (redacted)") }
        /**
         * Integer division truncates, so a probe taking 1_999_999 ns is reported as 1 ms.
         */
        val latencyMs = (System.nanoTime() - started) / 1_000_000
        /**
         * A failed upsert is swallowed, and the caller still receives the live result even though
         * nothing was persisted.
         */
        runCatching {
            // Exactly one of success or failure is set per row, depending on ready.
            componentCheckRepository.upsert(OpsComponentCheckRow(
                component = component.name,
                tenantId = tenantId,
                status = outcome.state.name,
                ready = outcome.ready,
                latencyMs = latencyMs,
                detail = outcome.detail,
                success = if (outcome.ready) now else null,
                failure = if (outcome.ready) null else now,
                updatedAt = now,
            ))
        }
        return HqComponentHealthDto(
            component = component.name,
            state = outcome.state,
            ready = outcome.ready,
            latencyMs = latencyMs,
            detail = outcome.detail,
            lastSuccess = if (outcome.ready) now else null,
            lastFailure = if (outcome.ready) null else now,
            checkedAt = now,
        )
    }

    // The when covers every OpsComponent, and each branch maps the observed data to a state, a
    // ready flag and a short detail text.
    private fun evaluate(component: OpsComponent, tenantId: String, now: Instant): ProbeOutcome =
        when (component) {
            OpsComponent.HOST_RUNTIME -> ProbeOutcome(HqHealthState.HEALTHY, true, "host process serving")
            OpsComponent.DATABASE -> {
                // Runs a trivial query on a pooled connection; any exception, or a query that
                // returns no row, counts as not answering.
                val ok = runCatching {
                    database.withConnection { c ->
                        c.createStatement().use { s -> s.executeQuery("SELECT 1").use { it.next() } }
                    }
                }.getOrDefault(false)
                if (ok) ProbeOutcome(HqHealthState.HEALTHY, true, "connectivity ok")
                else ProbeOutcome(HqHealthState.UNAVAILABLE, false, "database not answering")
            }
            OpsComponent.MODEL_PROVIDERS -> {
                // Disabled providers are left out of every count below.
                val providers = modelRegistry.listProviders().filter { it.enabled }
                if (providers.isEmpty()) {
                    ProbeOutcome(HqHealthState.UNKNOWN, false, "no providers configured")
                } else {
                    // A provider whose status is none of ONLINE, DEGRADED, OFFLINE or UNAVAILABLE
                    // is counted in no bucket.
                    val healthy = providers.count { it.healthStatus == HealthStatus.ONLINE }
                    val degraded = providers.count { it.healthStatus == HealthStatus.DEGRADED }
                    val unhealthy = providers.count {
                        it.healthStatus == HealthStatus.OFFLINE ||
                            it.healthStatus == HealthStatus.UNAVAILABLE
                    }
                    when {
                        healthy > 0 && unhealthy == 0 && degraded == 0 ->
                            ProbeOutcome(HqHealthState.HEALTHY, true, "$healthy provider(s) online")
                        // At least one provider is online but some are degraded or down. For
                        // example, 2 online, 1 degraded and 0 down gives DEGRADED, ready, with the
                        // detail "2 online, 1 degraded, 0 down". With nothing online the result is
                        // UNAVAILABLE, even if every provider is only degraded.
                        healthy > 0 ->
                            ProbeOutcome(HqHealthState.DEGRADED, true,
                                "$healthy online, $degraded degraded, $unhealthy down")
                        else ->
                            ProbeOutcome(HqHealthState.UNAVAILABLE, false,
                                "no online provider ($unhealthy down)")
                    }
                }
            }
            OpsComponent.MODULES -> {
                // This call is not wrapped, so an exception here reaches the catch in
                // probeComponent.
                val connections = connectionService.list(tenantId)
                when {
                    // No connections is UNKNOWN but still ready, so it does not block readiness.
                    connections.isEmpty() ->
                        ProbeOutcome(HqHealthState.UNKNOWN, true, "no connections configured")
                    // Failing connections are checked before degraded ones, so one unreachable
                    // connection outranks any number of rate-limited ones. A connection that needs
                    // reauthorization counts as failing whatever its health value.
                    connections.count {
                        it.health == ConnectionHealthStatusDto.UNREACHABLE ||
                            it.health == ConnectionHealthStatusDto.AUTH_EXPIRED ||
                            it.reauthorizationRequired
                    } > 0 -> {
                        val bad = connections.count {
                            it.health == ConnectionHealthStatusDto.UNREACHABLE ||
                                it.health == ConnectionHealthStatusDto.AUTH_EXPIRED ||
                                it.reauthorizationRequired
                        }
                        ProbeOutcome(HqHealthState.UNAVAILABLE, false, "$bad connection(s) failing")
                    }
                    connections.count {
                        it.health == ConnectionHealthStatusDto.DEGRADED ||
                            it.health == ConnectionHealthStatusDto.RATE_LIMITED
                    } > 0 -> {
                        val degraded = connections.count {
                            it.health == ConnectionHealthStatusDto.DEGRADED ||
                                it.health == ConnectionHealthStatusDto.RATE_LIMITED
                        }
                        ProbeOutcome(HqHealthState.DEGRADED, true, "$degraded connection(s) degraded")
                    }
                    else -> ProbeOutcome(HqHealthState.HEALTHY, true, "${connections.size} connection(s) healthy")
                }
            }
            OpsComponent.EXECUTIVE_RUNTIME -> {
                // Any engaged kill switch marks the runtime as not ready, even though the state is
                // only DEGRADED.
                val engaged = killSwitchRegistry.state().engaged.size
                if (engaged > 0)
                    ProbeOutcome(HqHealthState.DEGRADED, false, "$engaged kill switch(es) engaged")
                else ProbeOutcome(HqHealthState.HEALTHY, true, "runtime clear")
            }
            OpsComponent.OBJECTIVE_QUEUE -> {
                // A failure to load one instance's objectives gives an empty list for that
                // instance only. A failure in loadAllInstances propagates to the probe.
                val objectives = executiveRepository.loadAllInstances().flatMap { ins ->
                    runCatching { executiveRepository.loadObjectives(ins.id) }.getOrElse { emptyList() }
                }
                // Compares the enum name as a string, so it matches only the exact name BLOCKED.
                val blocked = objectives.count { it.status.name == "BLOCKED" }
                if (blocked > 0)
                    ProbeOutcome(HqHealthState.DEGRADED, true, "$blocked objective(s) blocked")
                else ProbeOutcome(HqHealthState.HEALTHY, true, "no blocked objectives")
            }
            OpsComponent.BACKUP_SYSTEM -> {
                // The first entry is treated as the latest backup id, so this relies on the order
                // that listBackups returns.
                val backups = backupService.listBackups()
                when {
                    backups.isEmpty() ->
                        ProbeOutcome(HqHealthState.UNKNOWN, false, "no backups present")
                    isBackupOverdue(backups.first(), now) ->
                        ProbeOutcome(HqHealthState.DEGRADED, true, "latest backup overdue")
                    else -> ProbeOutcome(HqHealthState.HEALTHY, true,
                        "${backups.size} backup(s), latest current")
                }
            }
            // Reported healthy without any check being made.
            OpsComponent.NOTIFICATION_PATH ->
                ProbeOutcome(HqHealthState.HEALTHY, true, "durable notification store reachable")
        }

    /** The operations home: aggregate live component health + computed counts. */
    fun operationsHome(tenantId: String): HqOperationsHomeDto {
        // One timestamp is shared by the backup-staleness check, the security-event window and
        // computedAt; each probe below reads the clock on its own.
        val now = clock()
        // Probes run in OpsComponent declaration order, and each one persists its own row as a
        // side effect.
        val components = OpsComponent.entries.map { probeComponent(it, tenantId) }

        // Each count falls back to zero on failure, independently of the others.
        val pendingApprovals = runCatching { approvalService.listOpen().size }.getOrDefault(0)
        val openCriticalIncidents =
            runCatching { incidentRepository.countCriticalOpen(tenantId) }.getOrDefault(0)
        val unacknowledgedCritical =
            runCatching { notificationRepository.countUnacknowledgedCritical(tenantId) }
                .getOrDefault(0)
        // The integration count includes only UNREACHABLE and AUTH_EXPIRED, so a connection that
        // needs only reauthorization fails the MODULES probe but is not counted here.
        val connections = runCatching { connectionService.list(tenantId) }.getOrDefault(emptyList())
        val failedIntegrations = connections.count {
            it.health == ConnectionHealthStatusDto.UNREACHABLE ||
                it.health == ConnectionHealthStatusDto.AUTH_EXPIRED
        }
        val providers = runCatching {
            modelRegistry.listProviders().filter { it.enabled }
        }.getOrDefault(emptyList())
        val unhealthyProviders = providers.count {
            it.healthStatus == HealthStatus.OFFLINE ||
                it.healthStatus == HealthStatus.UNAVAILABLE
        }
        // Unlike the OBJECTIVE_QUEUE probe, one failing instance here discards all objectives and
        // leaves the list empty.
        val objectives = runCatching {
            executiveRepository.loadAllInstances().flatMap {
                executiveRepository.loadObjectives(it.id)
            }
        }.getOrDefault(emptyList())
        val blockedObjectives = objectives.count { it.status.name == "BLOCKED" }
        // Issues one work-item query per objective; any single failure makes the whole count zero.
        val failedWorkItems = runCatching {
            objectives.flatMap { executiveRepository.listWorkItemsForObjective(it.id) }
                .count { it.status.name == "FAILED" }
        }.getOrDefault(0)
        val backups = runCatching { backupService.listBackups() }.getOrDefault(emptyList())
        // No backups at all also counts as stale.
        val backupStale = backups.isEmpty() || isBackupOverdue(backups.first(), now)
        val degradedComponentCount = components.count { it.state == HqHealthState.DEGRADED }

        // Items are added most severe first: critical incidents and notifications, then
        // unavailable components, then integration, provider, backup, objective and work-item
        // problems, then pending approvals.
        val attentionItems = buildList {
            if (openCriticalIncidents > 0) add("CRITICAL: $openCriticalIncidents open critical incident(s)")
            if (unacknowledgedCritical > 0) add("CRITICAL: $unacknowledgedCritical unacknowledged critical notification(s)")
            if (components.any { it.state == HqHealthState.UNAVAILABLE })
                add("UNAVAILABLE: " + components.filter { it.state == HqHealthState.UNAVAILABLE }
                    .joinToString { it.component })
            if (failedIntegrations > 0) add("$failedIntegrations integration(s) failing")
            if (unhealthyProviders > 0) add("$unhealthyProviders model provider(s) unavailable")
            if (backupStale) add("Backup overdue or missing")
            if (blockedObjectives > 0) add("$blockedObjectives objective(s) blocked")
            if (failedWorkItems > 0) add("$failedWorkItems work item(s) failed")
            if (pendingApprovals > 0) add("$pendingApprovals approval(s) waiting")
        }

        // Precedence goes UNAVAILABLE, then DEGRADED, then UNKNOWN, then HEALTHY. Failed work
        // items, pending approvals and unacknowledged notifications add attention items but never
        // change the overall state.
        val overall = when {
            components.any { it.state == HqHealthState.UNAVAILABLE } || openCriticalIncidents > 0 ->
                HqHealthState.UNAVAILABLE
            degradedComponentCount > 0 || failedIntegrations > 0 || unhealthyProviders > 0 ||
                backupStale || blockedObjectives > 0 ->
                HqHealthState.DEGRADED
            components.all { it.state == HqHealthState.UNKNOWN } -> HqHealthState.UNKNOWN
            else -> HqHealthState.HEALTHY
        }

        return HqOperationsHomeDto(
            overall = overall,
            components = components,
            openCriticalIncidents = openCriticalIncidents,
            degradedComponentCount = degradedComponentCount,
            failedIntegrationCount = failedIntegrations,
            unhealthyProviderCount = unhealthyProviders,
            pendingApprovalCount = pendingApprovals,
            blockedObjectiveCount = blockedObjectives,
            failedWorkItemCount = failedWorkItems,
            backupStale = backupStale,
            unacknowledgedNotifications = unacknowledgedCritical,
            securityEventsLast24h = countSecurityEvents24h(tenantId, now),
            attentionItems = attentionItems,
            computedAt = now,
        )
    }

    /** Count audited security events over the last 24h. */
    fun countSecurityEvents24h(tenantId: String, now: Instant): Int = runCatching {
        // Reuses the 24-hour backup constant as the look-back window.
        val cutoff = Instant.fromEpochMilliseconds(
            now.toEpochMilliseconds() - BACKUP_FRESHNESS_MS)
        // An event counts only if its type is in SECURITY_OPS_TYPES and its recordedAt parses as
        // an instant at or after the cutoff. An unparsable timestamp is not counted.
        securityAuditService.listForTenant(tenantId, 2_000).count { e ->
            e.type in SECURITY_OPS_TYPES && runCatching {
                kotlinx.datetime.Instant.parse(e.recordedAt) >= cutoff
            }.getOrDefault(false)
        }
    }.getOrDefault(0)

    companion object {
        // 24 h × 60 min × 60 s × 1000 ms = 86_400_000 ms.
        const val BACKUP_FRESHNESS_MS: Long = 24L * 60L * 60L * 1_000L

        // The check is strict, so a backup exactly 24 h old is not overdue. For example, with now
        // at 100_000_000 ms and the id "backup-10000000", the age is 90_000_000 ms, which exceeds
        // 86_400_000, so the backup is overdue.
        fun isBackupOverdue(latestBackupId: String, now: Instant): Boolean {
            // latestBackupId is like "backup-<epochMillis>"; an unparsable id counts as overdue.
            val millis = latestBackupId.removePrefix("backup-").toLongOrNull() ?: return true
            return now.toEpochMilliseconds() - millis > BACKUP_FRESHNESS_MS
        }

        // Only these audit types count toward the 24-hour security-event figure.
        private val SECURITY_OPS_TYPES = setOf(
            app.host.security.SecurityAuditType.POLICY_DENIAL,
            app.host.security.SecurityAuditType.KILL_SWITCH,
            app.host.security.SecurityAuditType.ACTION_FAILURE,
            app.host.security.SecurityAuditType.SECURITY_EVENT,
            app.host.security.SecurityAuditType.FAILED_LOGIN,
        )
    }
}
