/*
 * Registers four POST handlers for operator kill switches, governance change records and tenant
 * data export. Every handler runs the same gate: resolve the principal, take an audit tenant,
 * check roles, then for lift and governance check fresh step-up, and only then read the body.
 * Failures are written through `audit` and answered with an `ErrorResponse`. Each audit record
 * carries the shared `policyVersion`. Only the two kill-switch handlers change state, through
 * `killSwitchRegistry`. The governance and export handlers write audit entries and answer a status
 * string.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthorityIssuer
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import java.time.Instant
import kotlin.reflect.typeOf

/**
 * Security / Governance REST routes: operator kill switch engage / lift,
 * human governance change recording, and tenant-scoped data export. Every load-bearing action is
 * audited (kill-switch, role/autonomy/mandate changes, data/tenant access).
 *   POST /api/security/kill-switch/engage   — OWNER/OPERATOR; audited KILL_SWITCH
 *   POST /api/security/kill-switch/lift     — OWNER/OPERATOR + fresh step-up; a refused lift answers LIFT_REFUSED
 *   POST /api/security/governance/change    — OWNER/OPERATOR + fresh step-up; audited role/autonomy/mandate change
 *   POST /api/security/data-export          — OWNER/OPERATOR/AUDITOR; tenant-scoped only, audited
 */
fun Routing.securityGovernanceRoutes(
    killSwitchRegistry: KillSwitchRegistry,
    audit: SecurityAuditService,
    policyVersion: String,
    stepUpWindowSeconds: Long = 300,
) {

    // Engaging needs only an OWNER or OPERATOR role and, unlike lifting, no fresh step-up. An
    // unauthenticated attempt is still audited, under tenant "unknown" and with no actor id.
    post("/api/security/kill-switch/engage") {
        val principal = call.securityPrincipal()
        if (principal == null) {
            audit.record(
                SecurityAuditType.SECURITY_EVENT, "unknown", action = "kill_switch.engage",
                result = AuditResult.FAILURE, policyVersion = policyVersion,
                detail = "unauthenticated", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
            return@post
        }
        val human = principal.human
        // This tenant only labels the audit records. A user with memberships ["t1","t2"] is
        // audited under "t1", and one with no memberships under "_default".
        val tenantId = human.tenantMemberships.firstOrNull() ?: "_default"
        // Either role is enough. A user whose only role is AUDITOR is refused here.
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "kill_switch.engage",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "role not permitted to engage kill switch", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR may engage a kill switch"))
            return@post
        }
        // The role check runs before this line, so a refused caller's body is never parsed. A null
        // body is thrown as an exception rather than answered here, so its response comes from the
        // pipeline's exception handling and it gets no audit record.
        val req = call.receiveNullable<EngageKillSwitchRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<EngageKillSwitchRequest>())
        // `KillSwitch.valueOf` throws IllegalArgumentException when `req.switch` does not exactly
        // match a constant name. The same catch also takes any IllegalArgumentException from
        // `engage`, so both cases answer 400 BAD_SWITCH. The converted `now` keeps only
        // millisecond precision.
        val record = try {
            killSwitchRegistry.engage(
                switch = KillSwitch.valueOf(req.switch),
                reason = req.reason,
                initiatedBy = AuthorityIssuer.OPERATOR,
                scopeIds = req.scopeIds,
                now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli()),
            )
        } catch (e: IllegalArgumentException) {
            // The denial keeps the raw, unvalidated switch string as `subjectId`, because no
            // parsed `KillSwitch` exists on this path.
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "kill_switch.engage",
                subjectId = req.switch, result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = e.message, recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("BAD_SWITCH", e.message ?: "unknown kill switch"))
            return@post
        }
        // The success record links both `freezeId` and `traceId`. The `freezeId` returned below is
        // the value a later lift request must send.
        audit.record(
            SecurityAuditType.KILL_SWITCH, tenantId, human.userId, action = "kill_switch.engage",
            subjectId = record.switch.name, result = AuditResult.SUCCESS, policyVersion = policyVersion,
            traceIds = listOf(record.freezeId, record.traceId), detail = "engaged: ${record.reason}",
            recordedAt = Instant.now(),
        )
        call.respond(
            EngageKillSwitchResponse(
                freezeId = record.freezeId,
                switch = record.switch.name,
                status = record.status.name,
            ),
        )
    }

    // The lift handler uses the same principal and role gate as engage. It then adds a step-up
    // check, which runs before the body is read.
    post("/api/security/kill-switch/lift") {
        val principal = call.securityPrincipal()
        if (principal == null) {
            audit.record(
                SecurityAuditType.SECURITY_EVENT, "unknown", action = "kill_switch.lift",
                result = AuditResult.FAILURE, policyVersion = policyVersion,
                detail = "unauthenticated", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
            return@post
        }
        val human = principal.human
        val tenantId = human.tenantMemberships.firstOrNull() ?: "_default"
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "kill_switch.lift",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "role not permitted to lift kill switch", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR may lift a kill switch"))
            return@post
        }
        // The check receives the current time and `stepUpWindowSeconds`, which is 300 unless the
        // caller passes another value. A failure is audited as STEP_UP_AUTH DENIED, not as a
        // policy denial.
        if (!human.hasFreshStepUpAuth(
                kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli()),
                stepUpWindowSeconds,
            )
        ) {
            audit.record(
                SecurityAuditType.STEP_UP_AUTH, tenantId, human.userId, action = "kill_switch.lift",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "fresh step-up auth required to lift a kill switch", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(
                    "STEP_UP_REQUIRED",
                    "fresh step-up auth required to lift a kill switch",
                ),
            )
            return@post
        }
        val req = call.receiveNullable<LiftKillSwitchRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<LiftKillSwitchRequest>())
        val record = try {
            // An IllegalArgumentException from `lift` answers 403 LIFT_REFUSED. Engage maps the
            // same exception type to 400, so the status differs between the two routes.
            killSwitchRegistry.lift(
                freezeId = req.freezeId,
                liftedBy = AuthorityIssuer.OPERATOR,
                reason = req.reason,
                now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli()),
            )
        } catch (e: IllegalArgumentException) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "kill_switch.lift",
                subjectId = req.freezeId, result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = e.message, recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("LIFT_REFUSED", e.message ?: "refused"))
            return@post
        }
        // The step-up success is recorded only after the lift succeeds. For a refused lift the log
        // holds just the POLICY_DENIAL entry, even though step-up had passed.
        audit.record(
            SecurityAuditType.STEP_UP_AUTH, tenantId, human.userId, action = "kill_switch.lift",
            subjectId = record.freezeId, result = AuditResult.SUCCESS, policyVersion = policyVersion,
            detail = "step-up auth satisfied for kill-switch lift", recordedAt = Instant.now(),
        )
        // The detail uses `record.liftReason` from the registry's record, not `req.reason` as sent
        // by the client.
        audit.record(
            SecurityAuditType.KILL_SWITCH, tenantId, human.userId, action = "kill_switch.lift",
            subjectId = record.switch.name, result = AuditResult.SUCCESS, policyVersion = policyVersion,
            traceIds = listOf(record.freezeId, record.traceId), detail = "lifted: ${record.liftReason}",
            recordedAt = Instant.now(),
        )
        call.respond(
            LiftKillSwitchResponse(
                freezeId = record.freezeId,
                switch = record.switch.name,
                status = record.status.name,
            ),
        )
    }

    // The governance route shares the role and step-up gates of lift. Unlike the kill-switch
    // routes, an unauthenticated call here gets 401 with no audit record.
    post("/api/security/governance/change") {
        val principal = call.securityPrincipal()
        if (principal == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
            return@post
        }
        val human = principal.human
        val tenantId = human.tenantMemberships.firstOrNull() ?: "_default"
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "governance.change",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "role not permitted to change governance", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR may change governance"))
            return@post
        }
        if (!human.hasFreshStepUpAuth(
                kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli()),
                stepUpWindowSeconds,
            )
        ) {
            audit.record(
                SecurityAuditType.STEP_UP_AUTH, tenantId, human.userId, action = "governance.change",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "fresh step-up auth required for governance change", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(
                    "STEP_UP_REQUIRED",
                    "fresh step-up auth required for governance change",
                ),
            )
            return@post
        }
        val req = call.receiveNullable<GovernanceChangeRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<GovernanceChangeRequest>())
        // This `when` is used as a value and has no else branch. A new `GovernanceChangeKind`
        // therefore needs its own audit type mapped here before the code compiles.
        val auditType = when (req.kind) {
            GovernanceChangeKind.ROLE -> SecurityAuditType.ROLE_CHANGE
            GovernanceChangeKind.AUTONOMY -> SecurityAuditType.AUTONOMY_CHANGE
            GovernanceChangeKind.MANDATE -> SecurityAuditType.MANDATE_CHANGE
        }
        // The action is derived from the kind, so ROLE becomes "role.change". The change entry is
        // written before the step-up success entry. No other state changes, and the caller only
        // receives "RECORDED".
        audit.record(
            auditType, tenantId, human.userId, action = "${req.kind.name.lowercase()}.change",
            subjectId = req.subject, result = AuditResult.SUCCESS, policyVersion = policyVersion,
            detail = req.summary, recordedAt = Instant.now(),
        )
        audit.record(
            SecurityAuditType.STEP_UP_AUTH, tenantId, human.userId, action = "governance.change",
            subjectId = req.subject, result = AuditResult.SUCCESS, policyVersion = policyVersion,
            detail = "step-up auth satisfied for governance change", recordedAt = Instant.now(),
        )
        call.respond(GovernanceChangeResponse(kind = req.kind.name, subject = req.subject, status = "RECORDED"))
    }

    // Data export also admits AUDITOR and has no step-up check. Its unauthenticated path, like
    // governance, writes no audit record.
    post("/api/security/data-export") {
        val principal = call.securityPrincipal()
        if (principal == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
            return@post
        }
        val human = principal.human
        // This tenant is used only for denial records. The success records below use the requested
        // `req.tenantId` instead.
        val tenantId = human.tenantMemberships.firstOrNull() ?: "_default"
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR) &&
            !human.hasRole(HumanRole.AUDITOR)
        ) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "data.export",
                result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "role not permitted to export data", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR/AUDITOR may export data"))
            return@post
        }
        val req = call.receiveNullable<DataExportRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<DataExportRequest>())
        // Cross-tenant access denied.
        if (!human.isMemberOf(req.tenantId)) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, tenantId, human.userId, action = "data.export",
                subjectId = req.tenantId, result = AuditResult.DENIED, policyVersion = policyVersion,
                detail = "cross-tenant data export denied", recordedAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("CROSS_TENANT", "may only export own tenant data"))
            return@post
        }
        // A granted export writes two entries. DATA_EXPORT takes the scope as its subject, and
        // TENANT_ACCESS takes the tenant as its subject. The response carries only the status
        // "AUTHORIZED" and no exported data.
        audit.record(
            SecurityAuditType.DATA_EXPORT, tenantId = req.tenantId, actorId = human.userId,
            action = "data.export", subjectId = req.scope, result = AuditResult.SUCCESS,
            policyVersion = policyVersion, traceIds = listOf(req.tenantId),
            detail = "data export authorized for tenant ${req.tenantId} scope ${req.scope}",
            recordedAt = Instant.now(),
        )
        audit.record(
            SecurityAuditType.TENANT_ACCESS, tenantId = req.tenantId, actorId = human.userId,
            action = "tenant.access", subjectId = req.tenantId, result = AuditResult.SUCCESS,
            policyVersion = policyVersion, detail = "tenant data read for export",
            recordedAt = Instant.now(),
        )
        call.respond(DataExportResponse(tenantId = req.tenantId, scope = req.scope, status = "AUTHORIZED"))
    }
}
