/*
 * Defines the serializable shapes exchanged over HTTP for the module system. They cover a
 * catalogue of module definitions with versions, commercial metadata and capabilities, then
 * tenants with their entitlements, provider connections and agent assignments, and finally
 * capability invocation, evidence and billing. The types hold no logic and refer to one another
 * only through string ids such as tenantId, moduleId, connectionId and capabilityKey, so whoever
 * reads them resolves those links itself. An invocation request carries an idempotencyKey and a
 * correlationId. The response returns that correlationId with an operationId and a status, plus
 * optional error, approval, evidence and result-page fields, and paging pairs the request's
 * optional cursor with the page's optional nextCursor.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// ---- module catalogue -------------------------------------------------------------------

/** Category a module definition is filed under. */
@Serializable
enum class ModuleCategoryDto { CRM }

/** How a module reaches its provider. */
@Serializable
enum class ConnectorTypeDto { REST_API, SYNTHETIC }

/** Lifecycle of a module definition; new definitions start as DRAFT. */
@Serializable
enum class ModuleLifecycleDto { DRAFT, PUBLISHED }

/** How a tenant comes to be entitled to a module. */
@Serializable
enum class EntitlementModeDto { FREE, PAID, TRIAL }

/** What a module's use is billed by. */
@Serializable
enum class BillingMetricDto { UNLIMITED, PER_OPERATION }

/** Semantic version of a module definition. */
@Serializable
data class ModuleVersionDto(val major: Int, val minor: Int, val patch: Int)

/** Commercial metadata of a module definition. */
@Serializable
data class CommercialMetadataDto(
    val entitlementMode: EntitlementModeDto,
    val billingMetric: BillingMetricDto,
    val priceReference: String? = null,
)

/** One capability a module declares. */
@Serializable
data class ModuleCapabilityDto(
    val id: String,
    val moduleId: String,
    val key: String,
    val name: String,
    val write: Boolean,
    val description: String = "",
)

/** A module definition with its declared capabilities. */
@Serializable
data class ModuleDefinitionDetailDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String,
    val category: ModuleCategoryDto,
    val provider: String,
    val connectorType: ConnectorTypeDto,
    val version: ModuleVersionDto,
    val lifecycleStatus: ModuleLifecycleDto,
    val commercial: CommercialMetadataDto,
    val riskMetadata: String?,
    val declaredCapabilities: List<ModuleCapabilityDto>,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** A module definition as listed, with its capability count. */
@Serializable
data class ModuleDefinitionSummaryDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String,
    val category: ModuleCategoryDto,
    val provider: String,
    val connectorType: ConnectorTypeDto,
    val versionLabel: String,
    val lifecycleStatus: ModuleLifecycleDto,
    val entitlementMode: EntitlementModeDto,
    val capabilityCount: Int,
)

// ---- tenants, entitlements, connections, assignments ------------------------------------

/** A module tenant. */
@Serializable
data class TenantDto(
    val id: String,
    val key: String,
    val displayName: String,
    val workspaceId: String,
    val isDefault: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** Status of a tenant's module entitlement; only ACTIVE lets capabilities run. */
@Serializable
enum class EntitlementStatusDto { ACTIVE, SUSPENDED, EXPIRED, REVOKED }

/** A tenant's entitlement to one module. */
@Serializable
data class TenantModuleEntitlementDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val entitlementMode: EntitlementModeDto,
    val status: EntitlementStatusDto,
    val limits: String?,
    val validFrom: Instant,
    val validUntil: Instant?,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** Stored status and health of a tenant's module connection. */
@Serializable
enum class ConnectionStatusDto { NOT_CONNECTED, CONNECTED, DEGRADED, AUTH_EXPIRED, UNREACHABLE, DISCONNECTED }

/** A tenant's connection to a module's provider. */
@Serializable
data class TenantModuleConnectionDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val status: ConnectionStatusDto,
    val healthStatus: ConnectionStatusDto,
    val healthMessage: String?,
    val healthCheckedAt: Instant?,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** Whether a connection may run capabilities now. */
@Serializable
enum class ConnectionReadinessDto { READY, NOT_READY }

/** Where a connection's credentials are held and its calls made. */
@Serializable
enum class ConnectionExecutionModeDto { LOCAL_MANAGED, CLOUD_MANAGED }

/** Provider environment a connection points at. */
@Serializable
enum class ConnectionEnvironmentDto { PRODUCTION }

/** Status of an agent's module assignment. */
@Serializable
enum class AssignmentStatusDto { ACTIVE, DISABLED }

/** What a grant lets the assigned agent do with one capability. */
@Serializable
enum class GrantModeDto { DENIED, READ, WRITE, APPROVAL_REQUIRED }

/** One capability grant of an assignment. */
@Serializable
data class CapabilityGrantDto(val capabilityKey: String, val grantMode: GrantModeDto)

/** An agent's assignment to a module, with its capability grants. */
@Serializable
data class AgentModuleAssignmentDto(
    val id: String,
    val tenantId: String,
    val agentId: String,
    val moduleId: String,
    val connectionId: String?,
    val grants: List<CapabilityGrantDto>,
    val status: AssignmentStatusDto,
    val createdAt: Instant,
    val updatedAt: Instant,
)

// ---- capability invocation ---------------------------------------------------------------

/** Who invokes a capability. */
@Serializable
enum class CallerTypeDto { USER, AGENT }

/** Risk tier of a capability. */
@Serializable
enum class OperationRiskDto { READ, WRITE }

/** Status of a capability operation. */
@Serializable
enum class OperationStatusDto {
    PENDING, EXECUTING, WAITING_APPROVAL, APPROVAL_REJECTED, GATE_DENIED, SUCCEEDED, FAILED, OUTCOME_UNKNOWN,
}

/** Error codes of a capability operation. */
@Serializable
enum class CapabilityErrorDto {
    /**
     * These codes fill InvokeCapabilityResponse.errorCode, which defaults to null. With the
     * library's default Json settings, a field still at its default is left out of the encoded
     * object, so a response without an error carries no errorCode key at all, and a decoder reads
     * a missing key back as null. Like the status enum, each code travels as its constant name.
     */
    INVALID_INPUT, ENTITLEMENT_DENIED, MODULE_NOT_FOUND, CAPABILITY_NOT_FOUND, ASSIGNMENT_DENIED,
    /**
     * APPROVAL_REQUIRED, APPROVAL_EXPIRED and APPROVAL_REJECTED sit next to the response's
     * optional approvalId and the WAITING_APPROVAL and APPROVAL_REJECTED statuses. These types
     * alone do not fix which code goes with which status or when approvalId is filled.
     */
    AUTHORITY_DENIED, CONNECTION_NOT_READY, CONNECTOR_NOT_FOUND, APPROVAL_REQUIRED, APPROVAL_EXPIRED,
    /**
     * The response also has an optional retryAfterMillis, a delay in milliseconds where 1500 means
     * one and a half seconds. It is a separate field that these types do not tie to RATE_LIMITED
     * or PROVIDER_TIMEOUT, so a reader checks it for null rather than inferring it from the code.
     */
    APPROVAL_REJECTED, PROVIDER_AUTH_EXPIRED, PROVIDER_TIMEOUT, RATE_LIMITED, FORBIDDEN, NOT_FOUND,
    /**
     * Adding a constant here is a one-way wire change. An older decoder that meets the new name
     * fails with a SerializationException unless its Json is set up to coerce unknown enum values
     * to the field's default, so peers need the new constant before any sender emits it.
     */
    CONFLICT, UNAVAILABLE, CLOUD_AUTHORITY_UNAVAILABLE, INTERNAL_ERROR,
}

/** Request to invoke one capability of a module through a connection. */
@Serializable
data class InvokeCapabilityRequest(
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val callerType: CallerTypeDto,
    val callerId: String,
    val input: Map<String, String> = emptyMap(),
    val idempotencyKey: String,
    val correlationId: String,
    val cursor: String? = null,
)

/** Request to invoke a capability under an existing assignment; the caller is the assigned agent. */
@Serializable
data class InvokeAssignedCapabilityRequest(
    val tenantId: String,
    val assignmentId: String,
    val connectionId: String,
    val capabilityKey: String,
    val input: Map<String, String> = emptyMap(),
    val idempotencyKey: String,
    val correlationId: String,
    val cursor: String? = null,
)

/** Sanitised rows a capability returned. */
@Serializable
data class CapabilityResultPageDto(
    val items: List<Map<String, String>>,
    val nextCursor: String? = null,
)

/** Outcome of a capability invocation. */
@Serializable
data class InvokeCapabilityResponse(
    val ok: Boolean,
    val operationId: String,
    val status: OperationStatusDto,
    val errorCode: CapabilityErrorDto? = null,
    val errorMessage: String? = null,
    val evidenceId: String? = null,
    val correlationId: String,
    val retryAfterMillis: Long? = null,
    val approvalId: String? = null,
    val outputSummary: CapabilityResultPageDto? = null,
)

/** One capability a caller may run. */
@Serializable
data class DiscoverableCapabilityDto(
    val moduleId: String,
    val moduleKey: String,
    val moduleName: String,
    val connectionId: String,
    val connectionReadiness: String,
    val capabilityKey: String,
    val capabilityLabel: String,
    val grantMode: String,
    val connector: String,
    val riskTier: OperationRiskDto,
    val idempotencySupported: Boolean,
    val inputSchemaSummary: String,
)

/** The capabilities one caller may run. */
@Serializable
data class DiscoverableCapabilitiesResponse(
    val callerId: String,
    val callerType: CallerTypeDto,
    val capabilities: List<DiscoverableCapabilityDto>,
)

/** Evidence recorded for a successful capability execution. */
@Serializable
data class CapabilityEvidenceDto(
    val evidenceId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String,
    val correlationId: String,
    val occurredAt: Instant,
    val providerEntityRefs: List<String>,
    val resultSummary: String,
    val resultHash: String,
    val callerId: String,
)

// ---- billing -----------------------------------------------------------------------------

/** A commercial offer a checkout is started for. */
@Serializable
data class CommercialOfferDto(
    val id: String,
    val moduleId: String,
    val name: String,
)

/** Result of starting a checkout. */
@Serializable
data class CheckoutResultDto(
    val accepted: Boolean,
    val message: String,
    val checkoutUrl: String? = null,
)

/** Status of a tenant subscription. */
@Serializable
enum class SubscriptionStatusDto { PENDING, TRIALING, ACTIVE, CANCELLED, EXPIRED }
