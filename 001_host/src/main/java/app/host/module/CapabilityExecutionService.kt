/*
 * Routes a caller's capability request through a fixed chain of gates (input validation,
 * idempotency lookup, tenant existence, runtime entitlement gate, module and capability lookup,
 * entitlement, assignment, grant, optional operating mode, connection, connector) and then either
 * parks it behind an approval or runs it through the module's connector. Each operation is tracked
 * as a row in the operation repository. The row is written as GATE_DENIED, PENDING or
 * WAITING_APPROVAL and is later updated through EXECUTING to SUCCEEDED or a failure status, with
 * audit records and realtime events emitted along the way. Requests parked for approval are
 * finished by resumeAfterApproval, which verifies the approval and rechecks authority before
 * handing off to executeApproved. executeApproved rechecks authority once more, resolves the
 * credential only at that point, runs the connector, and stores a sanitised, hashed result as
 * evidence.
 */
package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorExecutionContext
import app.host.module.connector.ConnectorOperationResult
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.CredentialAccessor
import app.host.module.connector.EvidenceCollector
import app.host.module.connector.ModuleConnector
import app.host.module.connector.SafeHttpClient
import app.host.module.connector.UsageCollector
import app.host.module.controlplane.CloudSecretStore
import app.host.persistence.EvidenceRepository
import app.host.persistence.EvidenceRow
import app.host.persistence.ModuleOperationRow
import app.host.persistence.ModuleRepository
import app.host.persistence.OperationRepository
import app.host.session.ApprovalService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.DiscoverableCapabilitiesResponse
import app.shared.contracts.http.DiscoverableCapabilityDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.InvokeAssignedCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityResponse
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.NoOpRuntimeEntitlementGate
import app.shared.contracts.http.OperationRiskDto
import app.shared.contracts.http.OperationStatusDto
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.CloudCredential
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.Id
import app.shared.domain.OperationStatus
import app.shared.domain.ProviderRuntimeContext
import app.shared.domain.ResultPage
import app.shared.domain.TenantId

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * CapabilityExecutionService invokes module capabilities on behalf of callers (API clients, agents).
 *
 * Callers submit intent (what should happen); the service determines the route through
 * authorization, assignment, grant, connection, connector, and provider-auth.
 */
class CapabilityExecutionService(
    private val modules: ModuleRepository,
    private val connections: ConnectionService,
    private val cloudSecrets: CloudSecretStore,
    private val connectorRegistry: ConnectorRegistry,
    private val approvals: ApprovalService,
    val operations: OperationRepository,
    val evidenceRepo: EvidenceRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val safeHttpClient: SafeHttpClient,
    private val authService: ProviderAuthService,
    private val runtimeEntitlementGate: RuntimeEntitlementGate = NoOpRuntimeEntitlementGate(),
    /**
     * Optional executive operating-mode authority check. When provided, it is evaluated as
     * an additional, independent gate after assignment-grant checks, and again after approval.
     * Null means no mode restriction.
     */
    private val operatingModeAuthority: ((tenantId: String, callerId: String, capabilityKey: String, write: Boolean) -> ExecutiveModeDecision)? = null,
    /**
     * Optional entitlement reconciler, invoked with the tenant id before entitlement checks.
     */
    private val reconcileEntitlements: ((tenantId: String) -> Unit)? = null,
) {
    /**
     * Resolves an assignment by id and turns it into a plain invoke request, so tenant, module and
     * agent come from the stored assignment rather than from the caller. The request is rejected
     * when the assignment is missing, not ACTIVE, has no bound connection, or is bound to a
     * different connection than req.connectionId. Such a denial gets a fresh operation id but no
     * row, audit record or broadcast.
     */
    suspend fun invokeAssigned(req: InvokeAssignedCapabilityRequest): InvokeCapabilityResponse {
        val assignment = modules.assignmentById(req.tenantId, req.assignmentId)
        if (assignment == null || assignment.status != AssignmentStatusDto.ACTIVE || assignment.connectionId.isNullOrBlank() || assignment.connectionId != req.connectionId) {
            return toResponse(newOperationId(), req.correlationId, false, OperationStatusDto.GATE_DENIED, CapabilityErrorDto.ASSIGNMENT_DENIED, "active assignment and its bound connection are required in this tenant")
        }
        // The rebuilt request always has caller type AGENT and caller id equal to the assignment's
        // agent, so invoke then looks up the assignment again by tenant, agent and module and
        // applies every gate itself.
        return invoke(InvokeCapabilityRequest(
            assignment.tenantId,
            assignment.moduleId,
            req.connectionId,
            req.capabilityKey,
            CallerTypeDto.AGENT,
            assignment.agentId,
            req.input,
            req.idempotencyKey,
            req.correlationId,
            req.cursor,
        ))
    }

    /** Discover safe, enabled cloud capabilities visible to one caller. */
    suspend fun discover(
        tenantId: String,
        callerId: String,
        callerType: CallerTypeDto,
    ): DiscoverableCapabilitiesResponse {
        // Blank tenant or caller throws here, whereas invoke answers blank fields with an
        // INVALID_INPUT response instead.
        if (tenantId.isBlank() || callerId.isBlank()) throw IllegalArgumentException("tenant and caller are required")
        // An unknown tenant yields an empty capability list rather than an error.
        if (modules.tenantById(tenantId) == null) return DiscoverableCapabilitiesResponse(callerId, callerType, emptyList())
        // Reconciliation runs once per discovery call, before any entitlement is read inside the
        // loop below.
        reconcileEntitlements?.invoke(tenantId)
        val out = ArrayList<DiscoverableCapabilityDto>()
        // The filters mirror invoke's gates, so the list shows a capability only if the caller has
        // an ACTIVE assignment, the module exists with an active entitlement, a connector is
        // registered, and the bound connection belongs to the module and is READY. Assignments
        // with no bound connection are skipped here, although invoke accepts them with any
        // connection that passes its own checks.
        for (assignment in modules.listAssignments(tenantId)) {
            if (assignment.agentId != callerId || assignment.status != AssignmentStatusDto.ACTIVE) continue
            val module = modules.moduleDefinitionById(assignment.moduleId) ?: continue
            if (!hasActiveEntitlement(tenantId, module.id)) continue
            if (connectorRegistry.connectorFor(module.key) == null) continue
            val connectionId = assignment.connectionId ?: continue
            val connection = connections.resolve(tenantId, connectionId)
            if (connection.moduleId != module.id || connection.readiness != ConnectionReadinessDto.READY) continue
            for (capability in module.declaredCapabilities) {
                // A capability is hidden when it has no grant entry, when its grant is DENIED, or
                // when it is a write capability under a READ grant. These are the same grant rules
                // invoke enforces.
                val grant = assignment.grants.firstOrNull { it.capabilityKey == capability.key } ?: continue
                if (grant.grantMode == GrantModeDto.DENIED) continue
                if (capability.write && grant.grantMode == GrantModeDto.READ) continue
                // The operating-mode authority is consulted only when configured. A null authority
                // counts as allowing, because only an explicit allowed == false hides the
                // capability.
                val modeDeniesDiscovery = operatingModeAuthority?.invoke(tenantId, callerId, capability.key, capability.write)?.allowed == false
                if (modeDeniesDiscovery) continue
                // The gate resource is the module id and capability key joined by a colon, the
                // same shape invoke uses. The fourth argument is a synthetic discovery string
                // rather than a correlation id. Example: module m1, capability list and assignment
                // a7 give m1:list and discovery:a7:list.
                val gate = runtimeEntitlementGate.evaluate(tenantId, callerId, "${module.id}:${capability.key}", "discovery:${assignment.id}:${capability.key}")
                if (!gate.allowed) continue
                // Risk tier and idempotency support both follow only the write flag. A read
                // capability is reported as READ and idempotent, and a write capability as WRITE
                // and not idempotent.
                out += DiscoverableCapabilityDto(
                    moduleId = module.id,
                    moduleKey = module.key,
                    moduleName = module.name,
                    connectionId = connectionId,
                    connectionReadiness = connection.readiness.name,
                    capabilityKey = capability.key,
                    capabilityLabel = capability.name,
                    grantMode = grant.grantMode.name,
                    connector = capability.key,
                    riskTier = if (capability.write) OperationRiskDto.WRITE else OperationRiskDto.READ,
                    idempotencySupported = !capability.write,
                    inputSchemaSummary = capability.description,
                )
            }
        }
        // Results are sorted by module key and then by capability key, so the order does not
        // depend on the order in which the repository lists assignments.
        return DiscoverableCapabilitiesResponse(
            callerId = callerId,
            callerType = callerType,
            capabilities = out.sortedWith(compareBy({ it.moduleKey }, { it.capabilityKey })),
        )
    }

    /** Execute a capability request. Full authorization, assignment, grant, connection, connector, provider-auth. */
    suspend fun invoke(req: InvokeCapabilityRequest): InvokeCapabilityResponse {
        // --- Validation ---
        val validationError = validateInput(req)
        // Validation failures are handled before the idempotency lookup, so a malformed retry
        // always gets a new operation id rather than a stored result.
        if (validationError != null) {
            val opId = newOperationId()
            // Tenant-owned execution is only persisted when the request belongs to an
            // existing tenant boundary. Unknown tenants still receive an in-memory denial response
            // and a realtime failure event, but no tenant-owned operation row is created
            // for a client-supplied tenant id.
            if (modules.tenantById(req.tenantId) == null) {
                broadcastFailed(req, opId, validationError.first)
                return toResponse(
                    opId,
                    req.correlationId,
                    false,
                    OperationStatusDto.GATE_DENIED,
                    validationError.first,
                    validationError.second,
                )
            }
            // For a known tenant the denial is stored as a GATE_DENIED row and broadcast. Unlike
            // denyOperation, this path writes no audit record.
            persistDenied(opId, req, OperationStatusDto.GATE_DENIED, validationError.first, validationError.second)
            broadcastFailed(req, opId, validationError.first)
            return toResponse(
                opId,
                req.correlationId,
                false,
                OperationStatusDto.GATE_DENIED,
                validationError.first,
                validationError.second,
            )
        }

        // --- Idempotency check ---
        val existing = operations.findByIdempotencyKey(req.tenantId, req.moduleId, req.idempotencyKey)
        // The lookup takes only tenant, module and idempotency key. A hit returns the stored row
        // as it is, skipping every gate below, with ok true only when that row SUCCEEDED; a row
        // still WAITING_APPROVAL is reported as waiting.
        if (existing != null) return toResponseFromRow(existing)

        // now is captured once and reused as the requestedAt of the rows inserted for this
        // invocation and as the occurredAt of its evidence.
        val opId = newOperationId()
        val now = Clock.System.now()

        // This tenant check repeats the one in the validation branch, because that branch only
        // runs on invalid input. An unknown tenant is reported as ENTITLEMENT_DENIED, and
        // denyOperation again finds no tenant and skips persistence.
        if (modules.tenantById(req.tenantId) == null) {
            return denyOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "no active entitlement")
        }

        // --- Entitlement + module/capability authority gate for every execution path ---
        // The gate runs before assignment, connection, connector, provider, or credential lookups.
        reconcileEntitlements?.invoke(req.tenantId)
        // The runtime gate runs before any assignment, connection or credential lookup. Its
        // resource is moduleId:capabilityKey, and the request's correlation id is passed as the
        // fourth argument.
        val runtimeGate = runtimeEntitlementGate.evaluate(req.tenantId, req.callerId, "${req.moduleId}:${req.capabilityKey}", req.correlationId)
        if (!runtimeGate.allowed) return denyOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "control-plane entitlement gate denied: ${runtimeGate.denialReason}")

        // --- Module existence + capability check ---
        val moduleDef = modules.moduleDefinitionById(req.moduleId) ?: return denyOperation(
            opId,
            req,
            now,
            CapabilityErrorDto.MODULE_NOT_FOUND,
            "module not found",
        )
        // The capability key must match one of the module's declared capabilities exactly. If keys
        // repeat, the first match wins.
        val capabilityDef = moduleDef.declaredCapabilities.firstOrNull { it.key == req.capabilityKey } ?: return denyOperation(
            opId,
            req,
            now,
            CapabilityErrorDto.CAPABILITY_NOT_FOUND,
            "capability ${req.capabilityKey} not declared on module",
        )
        // The stored entitlement is checked after the module lookup, so a missing module reports
        // MODULE_NOT_FOUND even when the tenant also lacks an entitlement.
        if (!hasActiveEntitlement(req.tenantId, req.moduleId)) return denyOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "no active entitlement")

        // --- Assignment check ---
        val assignment = modules.assignment(req.tenantId, req.callerId, req.moduleId)
        // The assignment is looked up by tenant, caller and module, so one caller has at most one
        // assignment per module from this service's point of view.
        if (assignment == null || assignment.status != AssignmentStatusDto.ACTIVE) {
            return denyOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "no active assignment for caller/module")
        }
        // An assignment bound to a connection pins the caller to that connection. An unbound
        // assignment lets the request name any connection, which is then checked below for module
        // ownership and readiness.
        if (assignment.connectionId != null && assignment.connectionId != req.connectionId) {
            return denyOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "connection is not assigned to this caller")
        }

        // --- Grant check ---
        val grant = assignment.grants.find { it.capabilityKey == req.capabilityKey }
        // Grants are opt-in per capability: the first grant whose key matches is used, and a
        // missing grant denies.
        if (grant == null) {
            return denyOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "no grant for capability ${req.capabilityKey}")
        }
        if (grant.grantMode == GrantModeDto.DENIED) {
            return denyOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "grant mode is DENIED")
        }
        // DENIED blocks everything and READ allows only non-write capabilities. Any other grant
        // mode, including APPROVAL_REQUIRED, passes this step for both read and write
        // capabilities.
        if (capabilityDef.write && grant.grantMode == GrantModeDto.READ) {
            return denyOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "grant mode READ cannot execute write capability ${req.capabilityKey}")
        }

        // --- Operating-mode authority (independent of approval/grant) ---
        // Runs after the grant checks and before approval so a mode can never grant more than
        // assignment/grants authorize; it is checked again after approval.
        if (operatingModeAuthority != null) {
            // The write flag passed to the authority comes from the module's capability
            // definition, not from anything in the request.
            val modeDecision = operatingModeAuthority.invoke(req.tenantId, req.callerId, req.capabilityKey, capabilityDef.write)
            if (!modeDecision.allowed) {
                return denyOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "operating mode denied: ${modeDecision.denialReason}")
            }
        }

        // --- Connection readiness check ---
        val connection = connections.resolve(req.tenantId, req.connectionId)
        // Ownership is checked before readiness, so a connection from another module is reported
        // with the ownership reason even when it is also not ready.
        if (connection.moduleId != req.moduleId) {
            return denyOperation(opId, req, now, CapabilityErrorDto.CONNECTION_NOT_READY, "connection ${req.connectionId} does not belong to module ${req.moduleId}")
        }
        if (connection.readiness != ConnectionReadinessDto.READY) {
            return denyOperation(opId, req, now, CapabilityErrorDto.CONNECTION_NOT_READY, "connection readiness is ${connection.readiness}: ${connection.readinessReason}")
        }

        // --- Connector resolution ---
        val connector = connectorRegistry.connectorFor(moduleDef.key)
            ?: return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.CONNECTOR_NOT_FOUND,
                "no connector registered for module ${moduleDef.key}",
            )

        // --- Approval check (MUST HAPPEN BEFORE CREDENTIAL RESOLUTION) ---
        if (grant.grantMode == GrantModeDto.APPROVAL_REQUIRED) {
            // This summary goes with the approval request. The request's kind is MODULE_CAPABILITY
            // and its target is opId, which is exactly what resumeAfterApproval later verifies.
            val summary = "${req.capabilityKey} on ${moduleDef.name} by ${req.callerId}"
            // The approval is requested before any operation row exists, so that its id can be
            // written into the WAITING_APPROVAL row with a single insert.
            val approvalResult = approvals.request("MODULE_CAPABILITY", opId, req.callerId, summary)
            when (approvalResult) {
                is app.host.session.ApprovalService.Result.Failure -> {
                    return failOperation(
                        opId,
                        req,
                        now,
                        CapabilityErrorDto.INTERNAL_ERROR,
                        "could not create approval request: ${approvalResult.message}",
                    )
                }
                is app.host.session.ApprovalService.Result.Ok -> {
                    val approval = approvalResult.value
                    // The waiting row stores the approval id and the serialised input, and the
                    // status is then announced to realtime listeners.
                    persistWaitingApproval(opId, req, now, approval.id)
                    broadcastWaitingApproval(req, opId, approval.id)
                    // The caller gets ok false with APPROVAL_REQUIRED and the approval id.
                    // Execution happens only if resumeAfterApproval is later called and finds a
                    // valid approved decision.
                    return toResponse(
                        opId,
                        req.correlationId,
                        false,
                        OperationStatusDto.WAITING_APPROVAL,
                        CapabilityErrorDto.APPROVAL_REQUIRED,
                        "approval required for capability ${req.capabilityKey}",
                        approvalId = approval.id,
                    )
                }
            }
        }

        // --- Approved/ordinary execution ---
        return executeApproved(opId, req, now, moduleDef, connector)
    }

    /** Resume a capability execution after an approval has been decided. */
    suspend fun resumeAfterApproval(tenantId: String, operationId: String, approved: Boolean? = null): InvokeCapabilityResponse {
        // An unknown operation id yields a FAILED response with an empty correlation id, and
        // nothing is persisted, audited or broadcast.
        val existing = operations.findById(tenantId, operationId) ?: return toResponse(operationId, "", false, OperationStatusDto.FAILED, CapabilityErrorDto.INTERNAL_ERROR, "operation not found")
        // Only WAITING_APPROVAL rows can be resumed. For any other status the stored row is
        // returned, so a repeated resume after the operation has moved on just reports its current
        // state.
        if (existing.status != OperationStatusDto.WAITING_APPROVAL) return toResponseFromRow(existing)
        // The decision is read from the stored approval record linked to the row. A row without an
        // approval id leads to the binding failure below.
        val approval = existing.approvalId?.let { approvals.find(it) }
        val now = Clock.System.now()
        // The approval must be of kind MODULE_CAPABILITY, target this exact operation and have
        // been requested by the operation's caller. Any mismatch fails the operation as
        // AUTHORITY_DENIED.
        if (approval == null || approval.kind != "MODULE_CAPABILITY" || approval.targetId != existing.operationId || approval.requestedBy != existing.callerId) {
            return failOperation(existing.operationId, toReq(existing), now, CapabilityErrorDto.AUTHORITY_DENIED, "approval is not bound to this capability operation")
        }
        val approvalFailure = when {
            // Expiry is checked first, and it is also checked by time: an approval whose expiresAt
            // is at or before now counts as expired even if its state is still REQUESTED or
            // APPROVED. Example: expiresAt 10:00:00 with now 10:00:00 is expired.
            approval.state == ApprovalStateDto.EXPIRED || approval.expiresAt?.let { it <= now } == true -> CapabilityErrorDto.APPROVAL_EXPIRED to "approval expired"
            approval.state == ApprovalStateDto.REJECTED -> CapabilityErrorDto.APPROVAL_REJECTED to "approval rejected"
            else -> null
        }
        if (approvalFailure != null) {
            // The audit record and failure event are emitted only when the repository reports the
            // transition to APPROVAL_REJECTED succeeded. In either case the row is read again and
            // returned.
            if (operations.transitionWaitingApproval(tenantId, operationId, approval.id, OperationStatusDto.APPROVAL_REJECTED, approvalFailure.first, approvalFailure.second)) {
                recordAudit(toReq(existing), "CAPABILITY_APPROVAL_REJECTED", approvalFailure.second)
                broadcastFailed(toReq(existing), operationId, approvalFailure.first)
            }
            // The !! relies on the row found at the start of this call still being present.
            return toResponseFromRow(operations.findById(tenantId, operationId)!!)
        }
        // A decision still pending leaves the row untouched and returns it, so the caller can
        // resume again later.
        if (approval.state == ApprovalStateDto.REQUESTED) return toResponseFromRow(existing)
        // The approval must be APPROVED, carry a non-blank decider other than the requesting
        // caller, and have a decision time. A caller approving their own request therefore fails
        // the operation.
        if (
            approval.state != ApprovalStateDto.APPROVED ||
            approval.decidedBy.isNullOrBlank() ||
            approval.decidedBy == existing.callerId ||
            approval.decidedAt == null
        ) {
            return failOperation(existing.operationId, toReq(existing), now, CapabilityErrorDto.AUTHORITY_DENIED, "an independent approval decision is required")
        }
        // Execution continues only when the repository reports that the WAITING_APPROVAL to
        // PENDING transition succeeded. Otherwise the current stored row is returned and nothing
        // runs.
        if (!operations.transitionWaitingApproval(tenantId, operationId, approval.id, OperationStatusDto.PENDING, null, null)) return toResponseFromRow(operations.findById(tenantId, operationId)!!)
        reconcileEntitlements?.invoke(tenantId)
        val req = toReq(existing)
        // These rechecks use failOperation rather than denyOperation, because the operation row
        // already exists and is updated to FAILED instead of a new row being inserted.
        val moduleDef = modules.moduleDefinitionById(existing.moduleId) ?: return failOperation(existing.operationId, req, now, CapabilityErrorDto.MODULE_NOT_FOUND, "module not found")
        val capabilityDef = moduleDef.declaredCapabilities.firstOrNull { it.key == existing.capabilityKey } ?: return failOperation(existing.operationId, req, now, CapabilityErrorDto.CAPABILITY_NOT_FOUND, "capability ${existing.capabilityKey} not declared")
        if (!hasActiveEntitlement(existing.tenantId, existing.moduleId)) return failOperation(existing.operationId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "no active entitlement")
        val assignment = modules.assignment(existing.tenantId, existing.callerId, existing.moduleId)
        if (assignment == null || assignment.status != AssignmentStatusDto.ACTIVE) return failOperation(existing.operationId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "no active assignment for caller/module")
        if (assignment.connectionId != null && assignment.connectionId != existing.connectionId) return failOperation(existing.operationId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "connection is not assigned to this caller")
        // Unlike invoke, this step does not compare the connection's module id with the
        // operation's module; executeApproved makes that comparison.
        val connection = connections.resolve(existing.tenantId, existing.connectionId)
        if (connection.readiness != ConnectionReadinessDto.READY) return failOperation(existing.operationId, req, now, CapabilityErrorDto.CONNECTION_NOT_READY, "connection readiness is ${connection.readiness}: ${connection.readinessReason}")
        val connector = connectorRegistry.connectorFor(moduleDef.key) ?: return failOperation(existing.operationId, req, now, CapabilityErrorDto.CONNECTOR_NOT_FOUND, "no connector registered for module ${moduleDef.key}")
        // rowAlreadyPersisted stops executeApproved from inserting a second PENDING row for the
        // same operation id.
        return executeApproved(existing.operationId, req, now, moduleDef, connector, rowAlreadyPersisted = true)
    }

    // ==================== Private ====================

    /** Execute a capability after all gates (including approval) have passed. Credential is resolved here. */
    private suspend fun executeApproved(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        moduleDef: ModuleDefinitionDetailDto,
        connector: ModuleConnector,
        rowAlreadyPersisted: Boolean = false,
    ): InvokeCapabilityResponse {
        // On the direct path the PENDING row is inserted only after every gate in invoke has
        // passed, so the rechecks below always have a row they can update to FAILED.
        if (!rowAlreadyPersisted) persistPending(opId, req, now)

        // --- Post-approval revalidation ---
        // Entitlement, grant, and connection-readiness are rechecked here so that authority
        // released, downgraded or revoked while the operation was WAITING_APPROVAL is not exercised.
        reconcileEntitlements?.invoke(req.tenantId)
        // The runtime gate is evaluated again with the same resource and correlation id. On the
        // direct path this repeats checks made moments earlier in invoke.
        val reRuntimeGate = runtimeEntitlementGate.evaluate(req.tenantId, req.callerId, "${req.moduleId}:${req.capabilityKey}", req.correlationId)
        if (!reRuntimeGate.allowed) return failOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "post-approval revalidation denied: ${reRuntimeGate.denialReason}")
        // Re-check the capability entitlement before executing connector work.
        // A module-level assignment can remain valid while the tenant's entitlement window
        // expires or is revoked, so the local assignment grant alone is not sufficient authority.
        if (!hasActiveEntitlement(req.tenantId, req.moduleId)) {
            return failOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "post-approval revalidation: entitlement no longer active")
        }
        // Re-check the active assignment, connection binding, and grant. The capability can remain enabled
        // while an agent assignment is disabled or a grant is changed to DENIED/READ.
        val reAssignment = modules.assignment(req.tenantId, req.callerId, req.moduleId)
        // A disabled assignment fails the operation even if the approval was granted while it was
        // still active.
        if (reAssignment == null || reAssignment.status != AssignmentStatusDto.ACTIVE) {
            return failOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "post-approval revalidation: assignment no longer active")
        }
        if (reAssignment.connectionId != null && reAssignment.connectionId != req.connectionId) {
            return failOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED, "post-approval revalidation: assigned connection changed")
        }
        val reGrant = reAssignment.grants.find { it.capabilityKey == req.capabilityKey }
        if (reGrant == null || reGrant.grantMode == GrantModeDto.DENIED) {
            return failOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "post-approval revalidation: grant revoked or denied")
        }
        // The capability is looked up in the module definition passed in by the caller, not
        // reloaded. A missing definition is treated as read-only for both the READ-grant and
        // operating-mode checks.
        val reCapability = moduleDef.declaredCapabilities.firstOrNull { it.key == req.capabilityKey }
        if (reCapability?.write == true && reGrant.grantMode == GrantModeDto.READ) {
            return failOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "post-approval revalidation: grant downgraded to READ for write capability")
        }
        if (operatingModeAuthority != null) {
            val modeReDecision = operatingModeAuthority.invoke(req.tenantId, req.callerId, req.capabilityKey, reCapability?.write ?: false)
            if (!modeReDecision.allowed) {
                return failOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED, "post-approval revalidation: operating mode denied: ${modeReDecision.denialReason}")
            }
        }
        // Re-check connection readiness
        val reConnection = connections.resolve(req.tenantId, req.connectionId)
        // Here ownership and readiness are checked together and reported with one message, using
        // the freshly resolved connection that the connector context below also uses.
        if (reConnection.moduleId != req.moduleId || reConnection.readiness != ConnectionReadinessDto.READY) {
            return failOperation(opId, req, now, CapabilityErrorDto.CONNECTION_NOT_READY, "post-approval revalidation: connection no longer ready for this module")
        }

        // --- Credential resolution ---
        val resolved = resolveCredential(req, moduleDef) ?: return failOperation(
            opId,
            req,
            now,
            CapabilityErrorDto.PROVIDER_AUTH_EXPIRED,
            "credential could not be resolved",
        )
        // The credential stays local and reaches the connector only through the accessor built
        // below. The provider runtime context from the same blob is passed separately.
        val credential = resolved.credential

        // --- Execution mode ---
        val mode = toDomain(reConnection.executionMode)

        // For CLOUD_MANAGED: verify cloud authority is available
        if (mode == ConnectionExecutionMode.CLOUD_MANAGED && !cloudSecrets.isCloudBacked()) {
            // A CLOUD_MANAGED connection fails when the secret store is not cloud-backed. Other
            // execution modes skip this check.
            return failOperation(opId, req, now, CapabilityErrorDto.CLOUD_AUTHORITY_UNAVAILABLE, "cloud-managed connection requires cloud-backed secret authority")
        }

        // --- Collect connector output ---
        val entityRefs = mutableListOf<String>()
        // resultSummary is a var because the evidence collector overwrites it on each call, so
        // only the last summary the connector records survives.
        var resultSummary = ""
        // Usage reports from the connector accumulate here as pairs of unit type and unit count.
        val usageEvents = mutableListOf<Pair<String, Long>>()

        // The collectors close over these local values, so they belong to this one execution and
        // are read after connector.execute returns.
        val evidenceCollector = object : EvidenceCollector {
            override fun recordProviderEntityRef(ref: String) {
                entityRefs += ref
            }

            override fun recordSummary(summary: String) {
                resultSummary = summary
            }
        }
        // Each usage report from the connector is appended in the order it arrives.
        val usageCollector = UsageCollector { unitType, units -> usageEvents.add(unitType to units) }
        // The accessor hands out the credential only when the connector asks for it, so the
        // context carries an accessor rather than the credential as a field.
        val credentialAccessor = CredentialAccessor { credential }

        // The deadline is 30 seconds from the moment the context is built, not from when the
        // request arrived. operationKey and capabilityKey both carry the key.
        val context = ConnectorExecutionContext(
            tenantId = TenantId(req.tenantId),
            moduleId = Id(req.moduleId),
            connectionId = Id(req.connectionId),
            callerId = req.callerId,
            operationKey = req.capabilityKey,
            capabilityKey = req.capabilityKey,
            correlationId = req.correlationId,
            executionMode = mode,
            deadline = Clock.System.now() + kotlin.time.Duration.parse("30s"),
            credentialAccessor = credentialAccessor,
            httpClient = safeHttpClient,
            evidence = evidenceCollector,
            usageCollector = usageCollector,
            providerIdentity = reConnection.providerIdentity,
            connectionEnvironment = reConnection.environment.name,
            runtimeContext = resolved.runtimeContext,
        )

        // EXECUTING is recorded and the start event sent only after every recheck and the
        // credential resolution have succeeded.
        updateStatus(req.tenantId, opId, OperationStatusDto.EXECUTING)
        broadcastStarted(req, opId)

        // Any Throwable from the connector becomes a FAILED operation with INTERNAL_ERROR, and the
        // exception message goes into the stored message. No usage or evidence is recorded on this
        // path.
        val result = try {
            connector.execute(context, req.input)
        } catch (e: Throwable) {
            return failOperation(opId, req, Clock.System.now(), CapabilityErrorDto.INTERNAL_ERROR, "connector threw: ${e.message}")
        }

        // --- Record results ---
        return if (result.status == OperationStatus.SUCCEEDED) {
            // Strip sensitive fields before evidence
            val sanitisedData = sanitiseResult(result)
            // The hash covers only the sanitised items, so results that differ only in stripped
            // sensitive fields get the same hash.
            val resultHash = hashResult(sanitisedData)

            // Evidence is written before the status update and the completion event because both
            // of them reference its id.
            val evidenceId = recordEvidence(req, now, entityRefs, resultSummary, resultHash)
            // Usage is recorded for successful and unsuccessful connector results alike.
            recordUsage(req, result)
            recordAudit(req, "CAPABILITY_EXECUTED", "capability ${req.capabilityKey} executed: ${resultSummary.ifBlank { "ok" }}")
            updateStatus(
                req.tenantId, opId, OperationStatusDto.SUCCEEDED,
                evidenceId = evidenceId, resultSummary = resultSummary,
            )
            broadcastCompleted(req, opId, evidenceId)

            InvokeCapabilityResponse(
                ok = true,
                operationId = opId,
                status = OperationStatusDto.SUCCEEDED,
                outputSummary = toDto(sanitisedData),
                evidenceId = evidenceId,
                correlationId = req.correlationId,
            )
        } else {
            // An unsuccessful result without an error is reported as INTERNAL_ERROR.
            val errorDto = result.error?.let { toDto(it) } ?: CapabilityErrorDto.INTERNAL_ERROR
            recordUsage(req, result)
            recordAudit(req, "CAPABILITY_FAILED", "capability ${req.capabilityKey} failed: ${result.message}")
            // The stored status is the connector's own status converted to the DTO, so it is not
            // necessarily FAILED. retryAfterMillis is kept on the row and in the response for the
            // caller.
            updateStatus(
                req.tenantId, opId, toDto(result.status), errorDto,
                result.message,
                retryAfterMillis = result.retryAfterMillis,
            )
            broadcastFailed(req, opId, errorDto)

            toResponse(
                opId, req.correlationId, false, toDto(result.status),
                errorCode = errorDto,
                errorMessage = result.message,
                retryAfterMillis = result.retryAfterMillis,
            )
        }
    }

    /**
     * An entitlement counts only when its status is ACTIVE and validUntil is either null, meaning
     * open-ended, or still in the future. A missing entitlement counts as inactive. Example:
     * validUntil equal to the current instant is already inactive because the comparison is
     * strict.
     */
    private fun hasActiveEntitlement(tenantId: String, moduleId: String): Boolean = modules.entitlement(tenantId, moduleId)?.let {
            it.status == EntitlementStatusDto.ACTIVE && it.validUntil.let { validUntil -> validUntil == null || Clock.System.now() < validUntil }
        } == true

    // --- Validation ---

    private fun validateInput(req: InvokeCapabilityRequest): Pair<CapabilityErrorDto, String>? {
        // Fields are checked in a fixed order and the first blank one is reported, so a request
        // blank in both tenantId and callerId names only tenantId.
        if (req.tenantId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "tenantId is blank"
        if (req.moduleId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "moduleId is blank"
        if (req.connectionId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "connectionId is blank"
        if (req.capabilityKey.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "capabilityKey is blank"
        if (req.callerId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "callerId is blank"
        if (req.idempotencyKey.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "idempotencyKey is blank"
        if (req.correlationId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "correlationId is blank"
        // Reject secret refs, auth headers and provider URLs supplied in the input
        val forbiddenKeys = setOf("secretRef", "secret_ref", "authHeader", "authorization", "providerUrl", "provider_url")
        // The check is an exact, case-sensitive match against top-level input keys only, and every
        // forbidden key present is listed in the message.
        val hasForbidden = req.input.keys.filter { it in forbiddenKeys }
        if (hasForbidden.isNotEmpty()) {
            return CapabilityErrorDto.INVALID_INPUT to "input contains forbidden keys: $hasForbidden"
        }
        // A null result means the request passed every check.
        return null
    }

    // --- Credential resolution ---

    /**
     * Resolve a cloud credential for a trusted-runtime caller through the connection service.
     *
     * The raw credential is handed to the connector only via a [CredentialAccessor]
     * bound to the execution scope.
     */
    private fun resolveCredential(
        req: InvokeCapabilityRequest,
        moduleDef: ModuleDefinitionDetailDto,
    ): ResolvedCredential? {
        // The connection service is asked with the module id from the definition and the request's
        // connection. A null result propagates, and executeApproved reports it as
        // PROVIDER_AUTH_EXPIRED.
        val secretRef = connections.resolveCredentialForTrustedRuntime(req.tenantId, moduleDef.id, req.connectionId) ?: return null
        return parseCredentialBlob(secretRef)
    }

    /** Parse the stored secret blob into a CloudCredential; a non-JSON blob is treated as an API key. */
    private fun parseCredentialBlob(blob: String): ResolvedCredential {
        // A blob is treated as JSON only when its very first character is an opening brace. A blob
        // with leading whitespace is taken as an API key.
        if (blob.startsWith("{")) {
            // Each field tries the camelCase key first and then the snake_case spelling. For
            // example, {"access_token":"x"} sets accessToken to x when no accessToken key exists.
            val cred = CloudCredential(
                accessToken = extractString(blob, "accessToken") ?: extractString(blob, "access_token"),
                refreshToken = extractString(blob, "refreshToken") ?: extractString(blob, "refresh_token"),
                apiKey = extractString(blob, "apiKey"),
                bearerToken = extractString(blob, "bearerToken"),
                expiresAtEpochMillis = extractLong(blob, "expiresAtEpochMillis") ?: extractLong(blob, "expires_at"),
            )
            // The provider account id comes from the first present key in a fixed alias list,
            // tried in the order written. Instance URL and scopes likewise each fall back to an
            // alternative spelling.
            return ResolvedCredential(cred, ProviderRuntimeContext(instanceUrl = extractString(blob, "instanceUrl") ?: extractString(blob, "instance_url"), providerAccountId = extractString(blob, "providerAccountId") ?: extractString(blob, "hub_id") ?: extractString(blob, "hubId") ?: extractString(blob, "org_id") ?: extractString(blob, "orgId") ?: extractString(blob, "cloudId") ?: extractString(blob, "cloudid"), scopeList = extractScopeList(blob)))
        }
        // A non-JSON blob becomes the API key verbatim, paired with an empty runtime context.
        return ResolvedCredential(CloudCredential(apiKey = blob), ProviderRuntimeContext())
    }

    /**
     * Scopes come from scope, or from scopes if scope is absent. The value is split on spaces and
     * commas, trimmed, and empty parts are dropped: "a b,,c" gives [a, b, c]. No scope key gives
     * an empty list.
     */
    private fun extractScopeList(json: String): List<String> = (extractString(json, "scope") ?: extractString(json, "scopes"))
            ?.split(' ', ',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    private fun extractString(json: String, key: String): String? {
        // Matching uses a regular expression, not a JSON parser. It returns the first quoted
        // string value whose key appears anywhere in the blob, including inside nested objects,
        // and captures characters up to the next double quote.
        val regex = """"$key"\s*:\s*"([^"]*)"""".toRegex()
        return regex.find(json)?.groupValues?.get(1)
    }

    private fun extractLong(json: String, key: String): Long? {
        // Only an unquoted run of digits matches. For example, "expires_at": 1700 yields 1700,
        // while a quoted number yields null.
        val regex = """"$key"\s*:\s*(\d+)""".toRegex()
        return regex.find(json)?.groupValues?.get(1)?.toLongOrNull()
    }

    // --- Result sanitisation ---

    /** Sanitise connector output before durable storage in evidence/operation records. */
    private fun sanitiseResult(result: ConnectorOperationResult): ResultPage {
        // Keys are removed, not masked, when they contain secret, token, auth or password in any
        // letter case. For example, accessToken and Author are both dropped, while values are
        // never inspected.
        val data = result.page
        // Strip any keys that look like they carry sensitive data
        val sanitised = data.items.map { item ->
            item.filterKeys { key ->
                !key.contains("secret", ignoreCase = true) &&
                    !key.contains("token", ignoreCase = true) &&
                    !key.contains("auth", ignoreCase = true) &&
                    !key.contains("password", ignoreCase = true)
            }
        }
        // Only the items are filtered; every other field of the page is carried over unchanged by
        // copy.
        return data.copy(items = sanitised)
    }

    /** Compute a deterministic hash of the sanitised result for evidence integrity. */
    private fun hashResult(page: ResultPage): String {
        // Within each row the entries are sorted by key and joined as k=v with commas, and rows
        // are joined with |. Key order inside a row therefore does not affect the hash, but row
        // order does. Example: a row {b=2, a=1} becomes the string a=1,b=2.
        val canonical = page.items.joinToString("|") { row ->
            row.entries.sortedBy { it.key }.joinToString(",") { (k, v) -> "$k=$v" }
        }
        // toByteArray encodes as UTF-8 by default, and each digest byte is rendered as two
        // lowercase hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    // --- Evidence, usage, audit ---

    private fun recordEvidence(
        req: InvokeCapabilityRequest,
        now: Instant,
        entityRefs: List<String>,
        summary: String,
        resultHash: String,
    ): String {
        // A blank connector summary is replaced with a generic executed message, so every evidence
        // row carries summary text. The returned id links the operation row and the completion
        // event to this record.
        val evidenceId = newEvidenceId()
        val evidence = EvidenceRow(
            evidenceId = evidenceId,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            connectionId = req.connectionId,
            operationKey = req.capabilityKey,
            capabilityKey = req.capabilityKey,
            correlationId = req.correlationId,
            callerId = req.callerId,
            providerEntityRefs = entityRefs,
            resultSummary = summary.ifBlank { "capability ${req.capabilityKey} executed" },
            resultHash = resultHash,
            occurredAt = now,
        )
        evidenceRepo.insert(evidence)
        return evidenceId
    }

    private fun recordUsage(req: InvokeCapabilityRequest, result: ConnectorOperationResult) {
        // Each call writes one PER_OPERATION usage record whose units are the result's item count
        // with a floor of 1, so an empty result still bills one unit. The id keeps the first 12
        // characters of a random UUID string, first hyphen included, for example
        // usage-1b4e28ba-2fa.
        modules.recordUsage(
            id = "usage-${UUID.randomUUID().toString().take(12)}",
            tenantId = req.tenantId,
            connectionId = req.connectionId,
            agentId = req.callerId,
            operationKey = req.capabilityKey,
            billingMetric = "PER_OPERATION",
            units = maxOf(result.itemCount, 1),
        )
    }

    private fun recordAudit(
        req: InvokeCapabilityRequest,
        action: String,
        summary: String,
    ) {
        // Audit ids use the same 12-character UUID prefix, and the actor is always the request's
        // caller.
        modules.recordAudit(
            id = "audit-${UUID.randomUUID().toString().take(12)}",
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            action = action,
            actor = req.callerId,
            summary = summary,
        )
    }

    // --- Operation lifecycle ---

    private fun denyOperation(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        error: CapabilityErrorDto,
        message: String,
    ): InvokeCapabilityResponse {
        // For an unknown tenant nothing is persisted or audited, so no tenant-owned row is created
        // for a tenant id that only the client supplied. A known tenant gets an inserted
        // GATE_DENIED row plus an audit record. Both cases broadcast the failure and return the
        // same response.
        if (modules.tenantById(req.tenantId) == null) {
            broadcastFailed(req, opId, error)
            return toResponse(opId, req.correlationId, false, OperationStatusDto.GATE_DENIED, errorCode = error, errorMessage = message)
        }
        persistDenied(opId, req, OperationStatusDto.GATE_DENIED, error, message)
        recordAudit(req, "CAPABILITY_GATE_DENIED", "gate denied: $message")
        broadcastFailed(req, opId, error)
        return toResponse(opId, req.correlationId, false, OperationStatusDto.GATE_DENIED, errorCode = error, errorMessage = message)
    }

    private fun failOperation(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        error: CapabilityErrorDto,
        message: String,
    ): InvokeCapabilityResponse {
        // Updates the row for opId to FAILED rather than inserting one, then writes an audit
        // record and sends a failure event.
        updateStatus(req.tenantId, opId, OperationStatusDto.FAILED, error, message)
        recordAudit(req, "CAPABILITY_FAILED", message)
        broadcastFailed(req, opId, error)
        return toResponse(opId, req.correlationId, false, OperationStatusDto.FAILED, errorCode = error, errorMessage = message)
    }

    private fun persistPending(opId: String, req: InvokeCapabilityRequest, now: Instant) {
        // The PENDING row stores the serialised request input. Approval, evidence and result
        // fields start as null and are filled in later through updateStatus.
        operations.insert(
            ModuleOperationRow(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityId = req.capabilityKey,
                capabilityKey = req.capabilityKey,
                callerId = req.callerId,
                callerType = req.callerType.name,
                status = OperationStatusDto.PENDING,
                error = null,
                errorMessage = null,
                idempotencyKey = req.idempotencyKey,
                correlationId = req.correlationId,
                approvalId = null,
                evidenceId = null,
                retryAfterMillis = null,
                resultSummary = null,
                requestJason = serialiseInput(req.input),
                requestedAt = now,
                updatedAt = now,
            ),
        )
    }

    private fun persistDenied(
        opId: String,
        req: InvokeCapabilityRequest,
        status: OperationStatusDto,
        error: CapabilityErrorDto,
        message: String,
    ) {
        // A denied row is stamped with its own clock reading rather than the invocation's now, and
        // it carries the error and message from the moment of insert.
        val now = Clock.System.now()
        operations.insert(
            ModuleOperationRow(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityId = req.capabilityKey,
                capabilityKey = req.capabilityKey,
                callerId = req.callerId,
                callerType = req.callerType.name,
                status = status,
                error = error,
                errorMessage = message,
                idempotencyKey = req.idempotencyKey,
                correlationId = req.correlationId,
                approvalId = null,
                evidenceId = null,
                retryAfterMillis = null,
                resultSummary = null,
                requestedAt = now,
                updatedAt = now,
            ),
        )
    }

    /**
     * The waiting row records APPROVAL_REQUIRED as its error together with the approval id, which
     * resumeAfterApproval uses to find and verify the approval.
     */
    private fun persistWaitingApproval(opId: String, req: InvokeCapabilityRequest, now: Instant, approvalId: String) {
        operations.insert(
            ModuleOperationRow(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityId = req.capabilityKey,
                capabilityKey = req.capabilityKey,
                callerId = req.callerId,
                callerType = req.callerType.name,
                status = OperationStatusDto.WAITING_APPROVAL,
                error = CapabilityErrorDto.APPROVAL_REQUIRED,
                errorMessage = "waiting for approval",
                idempotencyKey = req.idempotencyKey,
                correlationId = req.correlationId,
                approvalId = approvalId,
                evidenceId = null,
                retryAfterMillis = null,
                resultSummary = null,
                requestJason = serialiseInput(req.input),
                requestedAt = now,
                updatedAt = now,
            ),
        )
    }

    /**
     * Every field other than status defaults to null, and all are handed to the repository as they
     * are.
     */
    private fun updateStatus(
        tenantId: String,
        opId: String,
        status: OperationStatusDto,
        error: CapabilityErrorDto? = null,
        errorMessage: String? = null,
        approvalId: String? = null,
        evidenceId: String? = null,
        retryAfterMillis: Long? = null,
        resultSummary: String? = null,
    ) {
        operations.updateStatus(
            tenantId = tenantId,
            operationId = opId,
            status = status,
            error = error,
            errorMessage = errorMessage,
            approvalId = approvalId,
            evidenceId = evidenceId,
            retryAfterMillis = retryAfterMillis,
            resultSummary = resultSummary,
        )
    }

    // --- Realtime broadcasts ---

    private fun broadcastStarted(req: InvokeCapabilityRequest, opId: String) {
        // Each event takes occurredAt from the clock at send time, not from the invocation's now.
        broadcaster.broadcast(
            EventEnvelope(
                type = EventType.MODULE_OPERATION_STARTED,
                occurredAt = Clock.System.now(),
                payload = EventPayload.ModuleOperationStarted(
                    operationId = opId,
                    tenantId = req.tenantId,
                    moduleId = req.moduleId,
                    connectionId = req.connectionId,
                    capabilityId = req.capabilityKey,
                    capabilityKey = req.capabilityKey,
                    callerId = req.callerId,
                    callerType = req.callerType.name,
                    correlationId = req.correlationId,
                ),
            ),
        )
    }

    /**
     * The waiting-approval event carries the approval id so that listeners can link the operation
     * to its approval.
     */
    private fun broadcastWaitingApproval(req: InvokeCapabilityRequest, opId: String, approvalId: String) {
        broadcaster.broadcast(
            EventEnvelope(
                type = EventType.MODULE_OPERATION_WAITING_APPROVAL,
                occurredAt = Clock.System.now(),
                payload = EventPayload.ModuleOperationWaitingApproval(
                    operationId = opId,
                    tenantId = req.tenantId,
                    moduleId = req.moduleId,
                    connectionId = req.connectionId,
                    capabilityId = req.capabilityKey,
                    callerId = req.callerId,
                    approvalId = approvalId,
                    correlationId = req.correlationId,
                ),
            ),
        )
    }

    /**
     * The completion event carries the id of the evidence row written just before it.
     */
    private fun broadcastCompleted(req: InvokeCapabilityRequest, opId: String, evidenceId: String) {
        broadcaster.broadcast(
            EventEnvelope(
                type = EventType.MODULE_OPERATION_COMPLETED,
                occurredAt = Clock.System.now(),
                payload = EventPayload.ModuleOperationCompleted(
                    operationId = opId,
                    tenantId = req.tenantId,
                    moduleId = req.moduleId,
                    connectionId = req.connectionId,
                    capabilityId = req.capabilityKey,
                    capabilityKey = req.capabilityKey,
                    callerId = req.callerId,
                    evidenceId = evidenceId,
                    correlationId = req.correlationId,
                ),
            ),
        )
    }

    /**
     * Failure events carry only the error code's name, never the message text.
     */
    private fun broadcastFailed(req: InvokeCapabilityRequest, opId: String, error: CapabilityErrorDto) {
        broadcaster.broadcast(
            EventEnvelope(
                type = EventType.MODULE_OPERATION_FAILED,
                occurredAt = Clock.System.now(),
                payload = EventPayload.ModuleOperationFailed(
                    operationId = opId,
                    tenantId = req.tenantId,
                    moduleId = req.moduleId,
                    connectionId = req.connectionId,
                    capabilityId = req.capabilityKey,
                    callerId = req.callerId,
                    errorCode = error.name,
                    correlationId = req.correlationId,
                ),
            ),
        )
    }

    // --- Response factories ---

    private fun toResponse(
        operationId: String,
        correlationId: String,
        ok: Boolean,
        status: OperationStatusDto,
        errorCode: CapabilityErrorDto? = null,
        errorMessage: String? = null,
        approvalId: String? = null,
        evidenceId: String? = null,
        retryAfterMillis: Long? = null,
    ): InvokeCapabilityResponse = InvokeCapabilityResponse(
        ok = ok,
        operationId = operationId,
        status = status,
        errorCode = errorCode,
        errorMessage = errorMessage,
        evidenceId = evidenceId,
        correlationId = correlationId,
        retryAfterMillis = retryAfterMillis,
        approvalId = approvalId,
    )

    /**
     * ok is true only for SUCCEEDED rows, so a replayed waiting or failed operation reports ok
     * false along with its stored error, approval and retry fields.
     */
    private fun toResponseFromRow(row: ModuleOperationRow): InvokeCapabilityResponse {
        val isTerminal = row.status == OperationStatusDto.SUCCEEDED
        return InvokeCapabilityResponse(
            ok = isTerminal,
            operationId = row.operationId,
            status = row.status,
            errorCode = row.error,
            errorMessage = row.errorMessage,
            evidenceId = row.evidenceId,
            correlationId = row.correlationId,
            retryAfterMillis = row.retryAfterMillis,
            approvalId = row.approvalId,
        )
    }

    /**
     * Operation ids keep the first 16 characters of a random UUID string, for example
     * op-1b4e28ba-2fa1-11.
     */
    private fun newOperationId(): String = "op-${UUID.randomUUID().toString().take(16)}"

    /**
     * Evidence ids use the same 16-character UUID prefix with an ev- marker.
     */
    private fun newEvidenceId(): String = "ev-${UUID.randomUUID().toString().take(16)}"

    /**
     * Resolved credential with provider runtime context.
     *
     * The [runtimeContext] carries provider-specific identity (e.g. Jira cloudid)
     * extracted from the connection credential blob.
     * @property credential The parsed cloud credential for connector use.
     * @property runtimeContext Provider-specific runtime metadata (cloudid, scopeList, etc.).
     */
    private data class ResolvedCredential(
        val credential: CloudCredential,
        val runtimeContext: ProviderRuntimeContext,
    )
}
