/*
 * Decides whether an authenticated human may enter Founder HQ and records granted access. In local
 * mode it checks the human's own tenant memberships. In hosted mode it delegates to a tenant
 * resolver and narrows the human to the resolved tenant and roles. Instances come only from the
 * companion factories, and `init` rejects a hosted setup that lacks a resolver or a target tenant.
 * `resolve` returns Authorised, Denied or Unavailable, and the request helper calls `recordAccess`
 * only after an Authorised result.
 */
package app.host.hq

import app.host.security.AuditResult
import app.host.security.ProductionTenantResolver
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason

class HqAccessAuthorizer private constructor(
    private val hostedMode: Boolean,
    private val tenantResolver: ProductionTenantResolver?,
    private val targetTenantId: String?,
    private val audit: SecurityAuditService?,
    private val policyVersion: String?,
) {
    /**
     * Checking at construction time lets `resolve` use `requireNotNull` in hosted mode without
     * failing at request time. Local mode accepts a null target.
     */
    init {
        if (hostedMode) {
            require(tenantResolver != null) { "Hosted Founder HQ requires a tenant resolver" }
            require(!targetTenantId.isNullOrBlank()) { "Hosted Founder HQ tenant id is required" }
        }
    }

    /**
     * In local mode with no target, the first membership wins if it is non-blank, so ["a","b"]
     * yields tenant "a". With a target, that exact id must appear in the memberships. An empty
     * membership list is denied in both cases.
     */
    fun resolve(human: AuthenticatedHuman): HqAccessResolution {
        if (!hostedMode) {
            val tenantId = if (targetTenantId == null) {
                human.tenantMemberships.firstOrNull()?.takeIf(String::isNotBlank)
            } else {
                targetTenantId.takeIf(human.tenantMemberships::contains)
            } ?: return HqAccessResolution.Denied
            return HqAccessResolution.Authorised(HqAccessContext(tenantId, human))
        }
        // Hosted mode needs exactly one non-blank membership. Zero memberships, two or more, or a
        // blank one are denied before the resolver is called.
        val entraTenantId = human.tenantMemberships.singleOrNull()?.takeIf(String::isNotBlank)
            ?: return HqAccessResolution.Denied
        // The target id is passed as the selected tenant. On success the human is narrowed to the
        // resolved tenant and roles.
        return when (val result = requireNotNull(tenantResolver).resolve(
            humanId = human.userId,
            entraTenantId = entraTenantId,
            selectedTenantExternalId = requireNotNull(targetTenantId),
        )) {
            is TenantContextResolution.Resolved -> HqAccessResolution.Authorised(
                HqAccessContext(
                    tenantId = result.context.tenantExternalId,
                    human = human.copy(
                        tenantMemberships = listOf(result.context.tenantExternalId),
                        roleMemberships = result.context.roles,
                    ),
                ),
            )
            is TenantContextResolution.Denied ->
                if (result.reason == TenantDenialReason.MEMBERSHIP_UNAVAILABLE) {
                    // Only MEMBERSHIP_UNAVAILABLE becomes Unavailable, which lets callers answer
                    // with a service error rather than a refusal. Every other denial reason maps
                    // to Denied.
                    HqAccessResolution.Unavailable
                } else {
                    HqAccessResolution.Denied
                }
        }
    }

    /**
     * Does nothing when no audit service was supplied. Exceptions from `record` propagate to the
     * caller, and the request path is stored as the subject id.
     */
    internal fun recordAccess(context: HqAccessContext, path: String) {
        audit?.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = context.tenantId,
            actorId = context.human.userId,
            subjectId = path,
            policyVersion = policyVersion,
            result = AuditResult.SUCCESS,
            detail = "Founder HQ application membership resolved",
        )
    }

    companion object {
        /**
         * Audit and policy version are optional here. A blank tenant id passed explicitly fails
         * the `init` check.
         */
        fun hosted(
            tenantResolver: ProductionTenantResolver,
            tenantId: String = "colter-hq",
            audit: SecurityAuditService? = null,
            policyVersion: String? = null,
        ): HqAccessAuthorizer = HqAccessAuthorizer(
            hostedMode = true,
            tenantResolver = tenantResolver,
            targetTenantId = tenantId,
            audit = audit,
            policyVersion = policyVersion,
        )

        /**
         * Local instances never audit, so `recordAccess` is a no-op for them. A null tenant id
         * selects the human's first membership.
         */
        fun local(tenantId: String? = null): HqAccessAuthorizer = HqAccessAuthorizer(
            hostedMode = false,
            tenantResolver = null,
            targetTenantId = tenantId,
            audit = null,
            policyVersion = null,
        )
    }
}
