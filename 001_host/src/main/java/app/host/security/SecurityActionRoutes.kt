/*
 * Registers three authenticated POST endpoints that carry an action through the policy layer in
 * order: classify a proposed action, bind a human approval to the classified result, then
 * re-authorize it when it runs. Each handler follows the same path: it rejects calls without a
 * security principal, parses the body, resolves the action tenant through
 * resolveAuthoritativeTenant, and checks the human's membership only when no resolver is wired.
 * Only after those checks does it build the action and call the policy engine or the guard. Every
 * denial and every outcome is written to the SecurityAuditService before the response is sent, so
 * each 403 has a matching audit record. Where the engine's version is needed before
 * classification, the policyVersion extension classifies a throwaway read-only probe action to
 * obtain it.
 */
package app.host.security

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.ClassifiedAction
import app.shared.domain.ProposedAction
import app.shared.domain.TenantContextResolution

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.time.Instant

import kotlinx.datetime.Clock

/**
 * Security & policy action endpoints. These wire the deterministic policy
 * layer into the server. The acting human is always taken from the
 * authenticated principal.
 */
fun Routing.securityActionRoutes(
    policyEngine: DeterministicPolicyEngine,
    guard: MultiAgentGuard,
    audit: SecurityAuditService,
    /**
     * Optional authoritative [ProductionTenantResolver]. When wired, the action
     * tenant is resolved through it instead of being picked from the human's
     * memberships. When null, the route falls back to the caller-supplied tenant
     * (defaulting to the human's first membership), validated against the
     * human's memberships.
     */
    tenantResolver: ProductionTenantResolver? = null,
) {
    // All three endpoints share this prefix and the same wiring, so an engine, guard, audit
    // service or resolver swapped here affects every step of the classify, grant and execute flow
    // together.
    route("/api/security") {
        /** POST /api/security/actions/classify — classify a proposed action. */
        post("actions/classify") {
            // The human identity comes from the authenticated principal, NOT a
            // spoofable request body field. A request without an authenticated
            // principal is rejected.
            val principal = securityPrincipal(call)
                ?: run {
                    // The status is set before respond, so the ErrorResponse body goes out as 401
                    // and not the default 200.
                    call.response.status(HttpStatusCode.Unauthorized)
                    call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
                    // Returning from the post lambda ends the handler here, so no body is parsed
                    // and nothing is audited for an unauthenticated call.
                    return@post
                }
            // The human taken from the principal is the only identity used for membership checks,
            // audit records and the tenant resolver.
            val human = principal.human
            // The body is parsed only after authentication succeeds, so malformed bodies from
            // anonymous callers never reach deserialization.
            val req = call.receive<ClassifyActionRequest>()
            // Resolve the action tenant: through the resolver when one is wired,
            // otherwise from the request or the human's first membership.
            val resolvedTenantId = resolveAuthoritativeTenant(
                tenantResolver, human, req.tenantId, audit, req.actionType, req.target,
                req.executiveId, policyEngine.policyVersion(),
            ) ?: run {
                // A null from resolveAuthoritativeTenant has already been audited inside that
                // function, so this branch only sends the 403.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("NO_TENANT", "tenant required to classify"))
                return@post
            }
            // Without a resolver, the human must be a member of the tenant the
            // action references.
            if (tenantResolver == null && !human.isMemberOf(resolvedTenantId)) {
                // The executive id is passed as null here because classification has not yet tied
                // the action to an approval. The policy version comes from the probe-based
                // policyVersion extension.
                audit.record(
                    SecurityAuditType.POLICY_DENIAL, resolvedTenantId, human.userId, null,
                    req.actionType, req.target, policyEngine.policyVersion(), AuditResult.DENIED, null,
                    "human is not a member of action tenant", Instant.now(),
                )
                // The 403 is sent only after the audit record is written, so a rejected
                // cross-tenant attempt always leaves a trace.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("WRONG_TENANT", "human is not a member of tenant $resolvedTenantId"))
                return@post
            }
            // The tenant is the resolved one, never req.tenantId directly. For example, a blank
            // request tenant for a human whose first membership is "t1" yields a proposal scoped
            // to "t1".
            val proposed = ProposedAction(
                executiveId = req.executiveId,
                tenantId = resolvedTenantId,
                actionType = req.actionType,
                target = req.target,
                contentHash = req.contentHash,
                estimatedCostUsd = req.estimatedCostUsd,
                purpose = req.purpose,
                supportingDecisionRef = req.supportingDecisionRef,
                evidenceRefs = req.evidenceRefs,
                downstreamEffect = req.downstreamEffect,
                reversible = req.reversible,
                requestedRiskClass = req.requestedRiskClass,
                proposedAt = Clock.System.now(),
            )
            // The engine returns a ClassifiedAction carrying the final risk class, the policy
            // version, the autonomy and approval flags and the actionHash that later steps rebuild
            // and compare.
            val classified = policyEngine.classify(proposed)
            // The audit message records both the requested and the classified risk class, so a
            // downgrade or upgrade by the engine is visible. It uses classified.policyVersion, not
            // the probe-derived version.
            audit.record(
                SecurityAuditType.ACTION_PROPOSAL, resolvedTenantId, human.userId, req.executiveId,
                req.actionType, req.target, classified.policyVersion, AuditResult.INFO, null,
                "classified as ${classified.riskClass} (requested ${proposed.requestedRiskClass}); " +
                    "requiresApproval=${classified.requiresApproval}, stepUp=${classified.requiresStepUpAuth}",
                Instant.now(),
            )
            // The response echoes every ClassifiedAction field except classifiedAt. These are the
            // same fields approvals/grant and actions/execute read from their bodies to rebuild a
            // ClassifiedAction.
            call.respond(
                ClassifyActionResponse(
                    executiveId = classified.executiveId,
                    tenantId = classified.tenantId,
                    actionType = classified.actionType,
                    target = classified.target,
                    contentHash = classified.contentHash,
                    riskClass = classified.riskClass,
                    policyVersion = classified.policyVersion,
                    requiredAutonomy = classified.requiredAutonomy,
                    requiresApproval = classified.requiresApproval,
                    requiresStepUpAuth = classified.requiresStepUpAuth,
                    actionHash = classified.actionHash,
                ),
            )
        }

        /** POST /api/security/approvals/grant — bind an approval to an exact artifact. */
        post("approvals/grant") {
            // The approving human is the authenticated principal — never a
            // self-asserted request-body identity.
            val principal = securityPrincipal(call)
                ?: run {
                    // Same unauthenticated handling as classification: a 401 with no body parsing
                    // and no audit record.
                    call.response.status(HttpStatusCode.Unauthorized)
                    call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
                    return@post
                }
            // The approver is always this principal's human. The request body carries no identity
            // field that reaches grantApproval.
            val human = principal.human
            // Tenant resolution below uses req.policyVersion, so a denial audit reflects the
            // version the client supplied.
            val req = call.receive<GrantApprovalRequest>()
            // Resolve the action tenant the same way classification does, so an
            // approval can only be bound within a tenant the human belongs to.
            val resolvedTenantId = resolveAuthoritativeTenant(
                tenantResolver, human, req.tenantId, audit, req.actionType, req.target,
                req.executiveId, req.policyVersion,
            ) ?: run {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("NO_TENANT", "tenant required to approve"))
                return@post
            }
            // This is the same membership rule as classification, but the denial is audited as
            // APPROVAL_DENIAL and includes the executive id.
            if (tenantResolver == null && !human.isMemberOf(resolvedTenantId)) {
                audit.record(
                    SecurityAuditType.APPROVAL_DENIAL, resolvedTenantId, human.userId, req.executiveId,
                    req.actionType, req.target, req.policyVersion, AuditResult.DENIED, null,
                    "human is not a member of action tenant", Instant.now(),
                )
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("WRONG_TENANT", "human is not a member of tenant $resolvedTenantId"))
                return@post
            }
            // requiredAutonomy, requiresApproval and requiresStepUpAuth are derived from
            // req.riskClass, so the three flags always agree with the supplied risk class.
            // classifiedAt is the time of this request.
            val classified = ClassifiedAction(
                executiveId = req.executiveId,
                tenantId = resolvedTenantId,
                actionType = req.actionType,
                target = req.target,
                contentHash = req.contentHash,
                riskClass = req.riskClass,
                policyVersion = req.policyVersion,
                requiredAutonomy = req.riskClass.requiredAutonomy,
                requiresApproval = req.riskClass.requiresHumanApproval,
                requiresStepUpAuth = req.riskClass.requiresStepUpAuth,
                actionHash = req.actionHash,
                classifiedAt = Clock.System.now(),
            )
            // The engine receives the rebuilt action and the authenticated human, and answers with
            // either a Granted approval or a Rejected reason and detail.
            val result = policyEngine.grantApproval(classified, human, Clock.System.now())
            // Both outcomes write an audit record before responding. Only Granted returns a body
            // with the approval id, state and expiry.
            when (result) {
                is ApprovalGrantResult.Granted -> {
                    // The approval id goes into the audit record's id list, linking this grant to
                    // the later ACTION_EXECUTION record that lists the same id.
                    audit.record(
                        SecurityAuditType.APPROVAL_GRANT, classified.tenantId, human.userId,
                        classified.executiveId, classified.actionType, classified.target,
                        classified.policyVersion, AuditResult.SUCCESS, listOf(result.approval.approvalId),
                        "approval bound; risk=${classified.riskClass}; stepUp=${result.approval.stepUpAuthStatus}; " +
                            "expiry=${result.approval.expiry}", Instant.now(),
                    )
                    call.respond(
                        GrantApprovalResponse(
                            approvalId = result.approval.approvalId,
                            state = result.approval.state,
                            expiry = result.approval.expiry,
                        ),
                    )
                }
                is ApprovalGrantResult.Rejected -> {
                    // The denial text combines the engine's reason and detail, and the same pair
                    // is returned to the client in the error message.
                    audit.record(
                        SecurityAuditType.APPROVAL_DENIAL, classified.tenantId, human.userId,
                        classified.executiveId, classified.actionType, classified.target,
                        classified.policyVersion, AuditResult.DENIED, null,
                        "grant rejected: ${result.reason} — ${result.detail}", Instant.now(),
                    )
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ErrorResponse("APPROVAL_DENIED", "${result.reason}: ${result.detail}"))
                }
            }
        }

        /** POST /api/security/actions/execute — re-authorize an approved action at execution. */
        post("actions/execute") {
            // The executing human is the authenticated principal; the guard
            // re-authorizes the action against the approval before it runs.
            val principal = securityPrincipal(call)
                ?: run {
                    // Same unauthenticated handling as the other endpoints.
                    call.response.status(HttpStatusCode.Unauthorized)
                    call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
                    return@post
                }
            val human = principal.human
            // The execute body repeats the classification fields plus the approval id, the action
            // run id, the executive's autonomy and an optional actor tenant.
            val req = call.receive<ExecuteActionRequest>()
            // Resolve the action tenant the same way classification does, so an
            // action can only be executed within a tenant the human belongs to.
            val resolvedTenantId = resolveAuthoritativeTenant(
                tenantResolver, human, req.tenantId, audit, req.actionType, req.target,
                req.executiveId, req.policyVersion,
            ) ?: run {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("NO_TENANT", "tenant required to execute"))
                return@post
            }
            // This membership check guards the human who triggers execution. The guard separately
            // checks the executive acting as agent.
            if (tenantResolver == null && !human.isMemberOf(resolvedTenantId)) {
                audit.record(
                    SecurityAuditType.POLICY_DENIAL, resolvedTenantId, human.userId, req.executiveId,
                    req.actionType, req.target, req.policyVersion, AuditResult.DENIED, null,
                    "human is not a member of action tenant", Instant.now(),
                )
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("WRONG_TENANT", "human is not a member of tenant $resolvedTenantId"))
                return@post
            }
            // The action is rebuilt exactly as in the grant handler, so the guard compares it
            // against the approval using the same fields and derived flags.
            val classified = ClassifiedAction(
                executiveId = req.executiveId,
                tenantId = resolvedTenantId,
                actionType = req.actionType,
                target = req.target,
                contentHash = req.contentHash,
                riskClass = req.riskClass,
                policyVersion = req.policyVersion,
                requiredAutonomy = req.riskClass.requiredAutonomy,
                requiresApproval = req.riskClass.requiresHumanApproval,
                requiresStepUpAuth = req.riskClass.requiresStepUpAuth,
                actionHash = req.actionHash,
                classifiedAt = Clock.System.now(),
            )
            // The actor's tenant defaults to the action tenant when not given.
            val actorTenant = req.actorTenantId.ifBlank { resolvedTenantId }
            // When actorTenantId is blank, the actor tenant falls back to the resolved tenant. For
            // example, "" with a resolved "t1" gives AgentRef(executiveId, "t1").
            val actor = MultiAgentGuard.AgentRef(req.executiveId, actorTenant)
            // The guard's result carries allowed plus, when denied, a denialCode and denialReason.
            // Only allowed decides the response.
            val result = guard.reauthorizeAtExecution(actor, classified, req.executiveAutonomy, req.approvalId, req.actionRunId)
            if (result.allowed) {
                // listOfNotNull yields an empty id list when approvalId is null. Otherwise the
                // approval id links this record to its APPROVAL_GRANT record.
                audit.record(
                    SecurityAuditType.ACTION_EXECUTION, resolvedTenantId, human.userId, req.executiveId,
                    req.actionType, req.target, req.policyVersion, AuditResult.SUCCESS,
                    listOfNotNull(req.approvalId), "consequential action re-authorized and approval consumed (single-use)",
                    Instant.now(),
                )
                // executedAt is stamped here at response time and not taken from the guard result.
                call.respond(
                    ExecuteActionResponse(allowed = true, approvalId = req.approvalId, actionRunId = req.actionRunId, executedAt = Clock.System.now()),
                )
            } else {
                // Guard denials are audited as POLICY_DENIAL, with the guard's code and reason
                // copied into both the audit detail and the 403 body.
                audit.record(
                    SecurityAuditType.POLICY_DENIAL, resolvedTenantId, human.userId, req.executiveId,
                    req.actionType, req.target, req.policyVersion, AuditResult.DENIED, null,
                    "execution re-authorization denied: ${result.denialCode} — ${result.denialReason}", Instant.now(),
                )
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("REAUTH_DENIED", "${result.denialCode}: ${result.denialReason}"))
            }
        }
    }
}

/**
 * Resolve the action tenant for the security-action routes.
 *
 * When a [ProductionTenantResolver] is wired, the requested tenant (or none) is
 * passed to the resolver together with the human's first membership; a denied
 * resolution is audited.
 *
 * When no resolver is wired, the requested tenant is used, defaulting to the
 * human's first membership; membership is re-checked by the caller. A missing
 * tenant is audited.
 *
 * Returns the resolved tenant id, or null when no tenant could be resolved.
 */
private fun resolveAuthoritativeTenant(
    tenantResolver: ProductionTenantResolver?,
    human: AuthenticatedHuman,
    requestedTenantId: String,
    audit: SecurityAuditService,
    actionType: String,
    target: String,
    executiveId: String?,
    policyVersion: String,
): String? {
    // Without a resolver, this function only picks a tenant id. The caller then enforces
    // membership with isMemberOf.
    if (tenantResolver == null) {
        // No resolver: the requested tenant, defaulting to the human's first membership.
        val resolved = requestedTenantId.takeUnless { it.isBlank() } ?: human.tenantMemberships.firstOrNull().orEmpty()
        // A blank request tenant and an empty membership list both end here. For example, "" with
        // no memberships gives orEmpty() → "", so the result is null after a POLICY_DENIAL audited
        // under tenant "unknown".
        if (resolved.isBlank()) {
            audit.record(
                SecurityAuditType.POLICY_DENIAL, "unknown", human.userId, null, actionType, target,
                policyVersion, AuditResult.DENIED, null, "no tenant for action (no resolver wired)",
                Instant.now(),
            )
            return null
        }
        // A non-blank requested tenant is returned even when the human is not a member of it,
        // which is why every caller checks membership afterwards.
        return resolved
    }
    // Resolver path: the resolver decides the tenant; the human's first
    // membership is passed along as the Entra tenant id.
    val entraTenantId = human.tenantMemberships.firstOrNull().orEmpty()
    // A blank requested tenant becomes null, so the resolver gets no selection instead of an empty
    // id.
    val selectedTenant = requestedTenantId.takeUnless { it.isBlank() }
    // The resolver alone decides the tenant on this path, using the human id, the first membership
    // as the Entra tenant id, the optional selection and the current time.
    val resolution = tenantResolver.resolve(
        humanId = human.userId,
        entraTenantId = entraTenantId,
        selectedTenantExternalId = selectedTenant,
        evaluatedAt = Clock.System.now(),
    )
    // A Resolved result yields the context's tenantExternalId, which may differ from the requested
    // one. Callers skip their own membership check on this path.
    return when (resolution) {
        is TenantContextResolution.Resolved -> resolution.context.tenantExternalId
        is TenantContextResolution.Denied -> {
            // When no tenant was requested, the denial is audited under "unresolved", because no
            // tenant id exists to file it under.
            audit.record(
                SecurityAuditType.POLICY_DENIAL, selectedTenant ?: "unresolved", human.userId, executiveId,
                actionType, target, policyVersion, AuditResult.DENIED, null,
                "tenant resolution denied: ${resolution.reason} — ${resolution.detail}",
                Instant.now(),
            )
            // Returning null makes every caller respond 403 NO_TENANT without writing a second
            // audit record.
            null
        }
    }
}

/** The policy version the deterministic engine reports, taken by classifying a read-only probe action. */
fun DeterministicPolicyEngine.policyVersion(): String =
    classify(
        ProposedAction(
            executiveId = "probe", tenantId = "probe", actionType = "probe", target = "probe",
            contentHash = "probe", purpose = "probe", reversible = true, requestedRiskClass = ActionRiskClass.READ_ONLY,
            proposedAt = Clock.System.now(),
        ),
    ).policyVersion
