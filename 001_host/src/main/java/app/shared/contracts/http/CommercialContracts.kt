/*
 * Declares the contracts between the host and the control plane for three checks: runtime
 * entitlement (evaluate, then recordUsage), commercial authorization, and model-call admission.
 * Three in-process RuntimeEntitlementGate implementations make no remote call: two always allow
 * and one always denies. Remote replies are converted into local decision types, for example
 * through EntitlementGateEvaluateResponse.toDecision. Field and constant names are the JSON keys
 * and values, so renaming one changes the wire format.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

// ---- commercial enforcement and the runtime entitlement gate ------------------------------

/** How the host enforces commercial entitlement at runtime. */
@Serializable
enum class CommercialEnforcementMode { ACTIVE_COMMERCIAL_ENFORCEMENT, CUSTOMER_PORTAL_ONLY, LEGACY_COMPATIBILITY }

/** Decision of a runtime entitlement gate for one subject. */
@Serializable
data class EntitlementGateDecision(
    val allowed: Boolean,
    val denialReason: String? = null,
    val tenantId: String = "",
    val subjectKey: String = "",
    val correlationId: String = "",
) {
    /**
     * The parameter order differs from the constructor: subjectKey comes last here but fourth in
     * the constructor. denied("t1", "NO_PLAN", "c1", "exec-1") builds
     * EntitlementGateDecision(false, "NO_PLAN", "t1", "exec-1", "c1").
     */
    companion object {
        /** A denial carrying [reasonCode] as its reason. */
        fun denied(tenantId: String, reasonCode: String, correlationId: String, subjectKey: String): EntitlementGateDecision =
            EntitlementGateDecision(false, reasonCode, tenantId, subjectKey, correlationId)
    }
}

/** A usage event reported to the control plane; everything after the first six fields is optional. */
@Serializable
data class RuntimeUsageEvent(
    val tenantId: String,
    val accountId: String,
    val meter: String,
    val quantity: Double,
    val objectiveId: String?,
    val correlationId: String,
    val sourceOperationId: String? = null,
    val connectionRef: String? = null,
    val idempotencyKey: String? = null,
    val agentId: String? = null,
    val executiveId: String? = null,
    val productKey: String? = null,
    val capabilityKey: String? = null,
    val providerKey: String? = null,
    val modelId: String? = null,
    val eventType: String? = null,
    val unit: String? = null,
    val eventStatus: String? = null,
    val estimatedCostMicros: Long? = null,
    val currency: String? = null,
    val provenance: String? = null,
    val schemaVersion: Int = 1,
)

/**
 * Tenant-scoped runtime entitlement check, asked before a capability or executive run, and the
 * usage meter that follows it.
 */
interface RuntimeEntitlementGate {
    /**
     * In the in-process gates below, the decision's subjectKey is taken from executiveId.
     */
    fun evaluate(tenantId: String, userId: String, executiveId: String, correlationId: String): EntitlementGateDecision

    /**
     * Implementations must provide this six-argument form, and the event overload funnels into it
     * by default.
     */
    fun recordUsage(
        tenantId: String,
        userId: String,
        action: String,
        budgetUnits: Double,
        executiveId: String?,
        correlationId: String,
    )

    /** Records a full usage event; by default only its first six fields are passed on. */
    fun recordUsage(event: RuntimeUsageEvent) {
        // Fields are mapped by position: accountId goes to userId, meter to action, quantity to
        // budgetUnits, objectiveId to executiveId. An event with meter "tokens" and quantity 120.0
        // arrives as action "tokens" with budgetUnits 120.0. idempotencyKey, modelId,
        // estimatedCostMicros and the rest are dropped unless an implementation overrides this
        // overload.
        recordUsage(event.tenantId, event.accountId, event.meter, event.quantity, event.objectiveId, event.correlationId)
    }
}

/** A gate that applies no control-plane restriction: local checks alone decide. */
class NoOpRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Always allows, and the executiveId becomes the decision's subjectKey.
     */
    override fun evaluate(tenantId: String, userId: String, executiveId: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision(true, null, tenantId, executiveId, correlationId)

    /**
     * Usage is discarded by both recordUsage overloads, since the event form delegates here.
     */
    override fun recordUsage(tenantId: String, userId: String, action: String, budgetUnits: Double, executiveId: String?, correlationId: String) = Unit
}

/** LEGACY_COMPATIBILITY (self-hosted only): no control plane; local entitlements alone decide. */
class LegacyCompatibilityRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Decides exactly as NoOpRuntimeEntitlementGate; only the type differs.
     */
    override fun evaluate(tenantId: String, userId: String, executiveId: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision(true, null, tenantId, executiveId, correlationId)

    override fun recordUsage(tenantId: String, userId: String, action: String, budgetUnits: Double, executiveId: String?, correlationId: String) = Unit
}

/** CUSTOMER_PORTAL_ONLY (hosted only): the host serves the customer portal and runs nothing. */
class CustomerPortalOnlyRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Every evaluation is denied with the reason code "CUSTOMER_PORTAL_ONLY", the same text as the
     * enum constant.
     */
    override fun evaluate(tenantId: String, userId: String, executiveId: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision.denied(tenantId, "CUSTOMER_PORTAL_ONLY", correlationId, executiveId)

    /**
     * Nothing is recorded.
     */
    override fun recordUsage(tenantId: String, userId: String, action: String, budgetUnits: Double, executiveId: String?, correlationId: String) = Unit
}

/** Body of POST /entitlement-gate/evaluate. */
@Serializable
data class EntitlementGateEvaluateRequest(
    val tenantId: String,
    val accountId: String,
    val subjectKey: String,
    val correlationId: String,
)

/** Control-plane reply to an entitlement evaluation. */
@Serializable
data class EntitlementGateEvaluateResponse(
    val tenantId: String,
    val correlationId: String,
    val subjectKey: String,
    val principalAccountId: String,
    val subscriptionTier: String,
    val allowed: Boolean,
    val denialReason: String? = null,
    val enforcementMode: CommercialEnforcementMode,
    val schemaVersion: Int,
) {
    /**
     * Keeps allowed, denialReason and the echoed ids. principalAccountId, subscriptionTier,
     * enforcementMode and schemaVersion are dropped.
     */
    fun toDecision(): EntitlementGateDecision = EntitlementGateDecision(allowed, denialReason, tenantId, subjectKey, correlationId)
}

/** Body of POST /entitlement-gate/usage: a [RuntimeUsageEvent] bound to the control-plane principal. */
typealias EntitlementGateUsageRequest = RuntimeUsageEvent

/** Control-plane acknowledgement of a usage event. */
@Serializable
data class EntitlementGateUsageResponse(
    val accepted: Boolean,
    val correlationId: String,
    val idempotencyKey: String? = null,
)

// ---- commercial authorization ---------------------------------------------------------------

/** Reason code of a commercial-authorization decision; ALLOW exactly when allowed. */
@Serializable
enum class CommercialAuthorizationReasonCode { ALLOW, NOT_ENTITLED, UNSUPPORTED_VERSION }

/** Body of POST /commercial-authorization/evaluate. */
@Serializable
data class CommercialAuthorizationEvaluateRequest(
    val tenantId: String,
    val accountId: String,
    val resourceTenantId: String,
    val correlationId: String,
    val capability: String,
)

/** Control-plane commercial-authorization decision. */
@Serializable
data class CommercialAuthorizationEvaluateResponse(
    val allowed: Boolean,
    val reasonCode: CommercialAuthorizationReasonCode,
    val tenantId: String,
    val correlationId: String,
    val principalAccountId: String,
    val capability: String,
    val enforcementMode: CommercialEnforcementMode,
    val schemaVersion: Int = 1,
)

/** Asks the control plane whether a commercial capability is authorised. */
interface RuntimeCommercialAuthorizationGate {
    /**
     * Returns the full response rather than a decision, so callers read allowed and reasonCode
     * themselves.
     */
    fun evaluateCommercialAuthorization(request: CommercialAuthorizationEvaluateRequest): CommercialAuthorizationEvaluateResponse
}

// ---- model call admission -----------------------------------------------------------------

/** State of an admitted model call. */
@Serializable
enum class OperationsCallState { RESERVED, INVOKED, SETTLED, RELEASED, DENIED }

/** Body of POST /entitlement-gate/call-admission/{action}. */
@Serializable
data class OperationsCallRequest(
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
)

/** Control-plane reply to a call-admission step. */
@Serializable
data class OperationsCallResponse(
    val schemaVersion: Int,
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
    val state: OperationsCallState,
    val admissionId: String? = null,
    val invocationPermitted: Boolean = false,
    val denialReason: String? = null,
) {
    /**
     * Built locally without a control-plane call. admissionId stays null and invocationPermitted
     * false from their defaults, and schemaVersion is fixed at 1.
     */
    companion object {
        /** A local denial echoing [request]. */
        fun denied(request: OperationsCallRequest, reason: String): OperationsCallResponse = OperationsCallResponse(
            schemaVersion = 1,
            tenantId = request.tenantId,
            accountId = request.accountId,
            requestKey = request.requestKey,
            inputDigest = request.inputDigest,
            state = OperationsCallState.DENIED,
            denialReason = reason,
        )
    }
}

/** Reserve, begin, settle and release a model call through the control plane. */
interface OperationsCallAdmissionGateway {
    /**
     * Every step takes the same request shape and answers with a full OperationsCallResponse; its
     * state and invocationPermitted tell the caller the outcome.
     */
    fun reserveCall(request: OperationsCallRequest): OperationsCallResponse
    fun beginCall(request: OperationsCallRequest): OperationsCallResponse
    fun settleCall(request: OperationsCallRequest): OperationsCallResponse
    fun releaseUnusedCall(request: OperationsCallRequest): OperationsCallResponse
}
