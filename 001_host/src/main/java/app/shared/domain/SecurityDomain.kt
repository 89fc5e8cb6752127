/*
 * Types used by the approval and tenancy checks. An executive's proposed action is classified into
 * a risk class, which fixes the autonomy it needs and whether a human approval and a step-up auth
 * are required. A human approval is then bound to the classified action's hash: it is single-use
 * and has a TTL, and consuming it yields either Bound or Rejected with a reason. Authenticated
 * humans and tenant memberships decide whether a human may act, and in which tenant. Tenant
 * resolution yields Resolved or Denied.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Autonomy levels, lowest first; an executive may act alone up to its level. */
@Serializable
enum class AutoLevel { L0, L1, L2, L3, L4 }

/**
 * Risk classes of a proposed action, ordered by [rank]. Each class fixes the autonomy an
 * executive needs and whether a human approval and a step-up auth are required.
 */
@Serializable
enum class ActionRiskClass(
    val rank: Int,
    val requiredAutonomy: AutoLevel,
    val requiresHumanApproval: Boolean,
    val requiresStepUpAuth: Boolean,
) {
    /**
     * Ranks run from 0 to 5 in declaration order. The required autonomy climbs one level per class
     * until L4, which the two top classes share.
     */
    READ_ONLY(0, AutoLevel.L0, false, false),
    LOW_RISK_INTERNAL(1, AutoLevel.L1, false, false),
    /**
     * MATERIAL_INTERNAL is the lowest class that needs a human approval; the two classes below it
     * run on autonomy alone.
     */
    MATERIAL_INTERNAL(2, AutoLevel.L2, true, false),
    EXTERNAL_REVERSIBLE(3, AutoLevel.L3, true, false),
    /**
     * Only HIGH_IMPACT and the class after it require a step-up auth on top of the approval. These
     * two classes differ only in rank.
     */
    HIGH_IMPACT(4, AutoLevel.L4, true, true),
    IRREVERSIBLE_RESERVED_AUTHORITY(5, AutoLevel.L4, true, true),
}

/** Roles a human holds in a tenant. */
@Serializable
enum class HumanRole(val mayApproveConsequential: Boolean) {
    /**
     * mayApproveConsequential is false only for AUDITOR, so a human holding only that role cannot
     * count as an approver of consequential actions.
     */
    OWNER(true),
    OPERATOR(true),
    AUDITOR(false),
}

/** Who issued a governance act such as a kill switch. */
@Serializable
enum class AuthorityIssuer { OPERATOR }

/** Operator kill switches; each freezes a class of actions (see the policy engine). */
@Serializable
enum class KillSwitch {
    TENANT_FREEZE,
    EXECUTIVE_FREEZE,
    GLOBAL_EXTERNAL_ACTION_FREEZE,
    OUTREACH_FREEZE,
    PAYMENT_FREEZE,
}

/** Step-up auth state of an approval. */
@Serializable
enum class StepUpAuthStatus {
    NONE_REQUIRED,
    VERIFIED,
    REQUIRED_NOT_MET,
    ;

    /**
     * isMet is true for NONE_REQUIRED and VERIFIED; only REQUIRED_NOT_MET fails. Any constant
     * added to this enum would count as met unless this check changes.
     */
    fun isMet(): Boolean = this != REQUIRED_NOT_MET
}

/** Lifecycle of an approval binding. */
@Serializable
enum class ApprovalBindingState { REQUESTED, GRANTED, DENIED, CONSUMED }

/** Why an approval was refused at grant or at execution. */
@Serializable
enum class ApprovalRejectionReason {
    KILL_SWITCH_ENGAGED,
    EXPIRED,
    WRONG_TENANT,
    STEP_UP_AUTH_NOT_MET,
    /**
     * ACTION_CHANGED and CONTENT_CHANGED separate a mismatch of the bound action from a mismatch
     * of its content hash. ALREADY_CONSUMED and CONSUMED in the binding states reflect the
     * single-use rule.
     */
    ACTION_CHANGED,
    CONTENT_CHANGED,
    STALE_POLICY_VERSION,
    NOT_FOUND,
    DENIED,
    ALREADY_CONSUMED,
}

/**
 * An authenticated human: identity, tenant and role memberships, session and step-up times. A
 * signed-in token names only its identity tenant in [tenantMemberships]; the application tenants
 * the human holds an effective membership in are [applicationTenantIds].
 */
data class AuthenticatedHuman(
    val userId: String,
    val tenantMemberships: List<String>,
    val roleMemberships: List<HumanRole>,
    val sessionExpiresAt: Instant,
    val stepUpAuthAt: Instant? = null,
    val applicationTenantIds: List<String> = emptyList(),
) {
    /**
     * The comparison is strict, so the session is already dead at the exact instant
     * sessionExpiresAt.
     */
    fun isSessionAlive(now: Instant): Boolean = now < sessionExpiresAt

    /**
     * Either list alone suffices: the identity tenant from the token, or any application tenant
     * with an effective membership.
     */
    fun isMemberOf(tenantId: String): Boolean = tenantId in tenantMemberships || tenantId in applicationTenantIds

    fun hasRole(role: HumanRole): Boolean = role in roleMemberships

    /** True when a step-up auth happened within [windowSeconds] before [now]. */
    fun hasFreshStepUpAuth(now: Instant, windowSeconds: Long): Boolean {
        // If no step-up time is recorded, there is no fresh step-up.
        val at = stepUpAuthAt ?: return false
        // A step-up time in the future fails. The age is compared in milliseconds and the window
        // is inclusive: with windowSeconds 300, a step-up 300000 ms ago passes and one 300001 ms
        // ago fails.
        return at <= now && (now.toEpochMilliseconds() - at.toEpochMilliseconds()) <= windowSeconds * 1000
    }
}

/** An action an executive proposes, before classification. */
@Serializable
data class ProposedAction(
    val executiveId: String,
    val tenantId: String,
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
    val proposedAt: Instant,
)

/** A proposed action with its runtime risk class and the hash that binds approvals to it. */
@Serializable
data class ClassifiedAction(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val riskClass: ActionRiskClass,
    val policyVersion: String,
    val requiredAutonomy: AutoLevel,
    val requiresApproval: Boolean,
    val requiresStepUpAuth: Boolean,
    val actionHash: String,
    val classifiedAt: Instant,
)

/** A human approval bound to one exact action hash; single use, with a TTL. */
@Serializable
data class ApprovalBinding(
    val approvalId: String,
    val tenantId: String,
    val humanId: String,
    val executiveId: String,
    val actionType: String,
    val target: String,
    val actionHash: String,
    val contentHash: String,
    val policyVersion: String,
    val grantedAt: Instant,
    val expiresAt: Instant,
    val nonce: String,
    val requiredRiskClass: ActionRiskClass,
    val stepUpAuthStatus: StepUpAuthStatus,
    val state: ApprovalBindingState,
    val consumedAt: Instant? = null,
    val consumedRunId: String? = null,
) {
    /** The end of the approval's TTL, as the grant route reports it. */
    val expiry: Instant get() = expiresAt

    /**
     * Fresh only strictly before expiresAt. This checks time alone, not the binding state or
     * whether it was consumed.
     */
    fun isFresh(now: Instant): Boolean = now < expiresAt
}

/** Outcome of consuming an approval at execution. */
sealed class ApprovalConsumption {
    /**
     * Bound carries the binding that was consumed; Rejected carries one reason code plus a
     * free-text detail.
     */
    data class Bound(val binding: ApprovalBinding) : ApprovalConsumption()
    data class Rejected(val reason: ApprovalRejectionReason, val detail: String) : ApprovalConsumption()
}

/** Status of a membership row. */
@Serializable
enum class MembershipStatus { ACTIVE, SUSPENDED, REVOKED }

/** Status of a provisioned tenant. */
@Serializable
enum class ProvisionedTenantStatus { ACTIVE, SUSPENDED }

/** A tenant known to the membership store. */
@Serializable
data class ProvisionedTenant(
    val externalId: String,
    val displayName: String,
    val entraTenantId: String,
    val provisionedAt: Instant,
    val status: ProvisionedTenantStatus,
)

/** A user's membership in a tenant, with roles and an autonomy ceiling. */
@Serializable
data class TenantMembership(
    val userId: String,
    val tenantExternalId: String,
    val roles: List<HumanRole>,
    val status: MembershipStatus,
    val autonomyCeiling: AutoLevel,
    val createdAt: Instant,
    val updatedAt: Instant,
    val expiresAt: Instant? = null,
    val evidenceAuditRef: String? = null,
) {
    /** ACTIVE and not past [expiresAt]. */
    fun isEffective(now: Instant): Boolean =
        status == MembershipStatus.ACTIVE && (expiresAt == null || now < expiresAt)
}

/** Why a tenant context could not be resolved. */
@Serializable
enum class TenantDenialReason {
    IDENTITY_TENANT_MISMATCH,
    TENANT_NOT_FOUND,
    TENANT_NOT_ACTIVE,
    NO_MEMBERSHIP,
    MEMBERSHIP_UNAVAILABLE,
}

/** The tenant a request acts in and the roles the human holds there. */
data class ResolvedTenantContext(val tenantExternalId: String, val roles: List<HumanRole>)

/** Result of resolving a human's tenant context. */
sealed class TenantContextResolution {
    /**
     * Resolved carries the tenant and roles the request acts with; Denied carries only a reason
     * code and detail, with no context.
     */
    data class Resolved(val context: ResolvedTenantContext) : TenantContextResolution()
    data class Denied(val reason: TenantDenialReason, val detail: String) : TenantContextResolution()
}
