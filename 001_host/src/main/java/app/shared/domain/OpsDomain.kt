package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// --- Executive manifests, charters and authority policies ------------------------------------

/** How an executive is held by the company. */
enum class ExecutiveClassification { PERMANENT_INTERNAL_EXECUTIVE }

/** What an executive does when an emergency stop is engaged. */
enum class EmergencyStopBehaviour { HALT_AFTER_CURRENT_STEP }

/** A skill bound to an executive, applied in [sortOrder]. */
data class SkillBinding(val skillId: Id, val sortOrder: Int = 0)

/** Memory paths an executive may read and write, and those it must never touch. */
data class MemoryScope(
    val allowedMemoryScopes: List<String>,
    val allowedMemoryWriteScopes: List<String>,
    val forbiddenMemoryScopes: List<String> = emptyList(),
)

/** The model lane an executive uses by default, and the lanes it may use or escalate to. */
data class ModelPolicy(
    val defaultModelPolicy: String,
    val defaultCapabilityClasses: List<String>,
    val escalationPermitted: List<String>,
)

/** Tool classes an executive may and may not use. */
data class ToolPermissions(
    val allowedToolClasses: List<String>,
    val forbiddenToolClasses: List<String>,
)

/** Actions that always need a human approval. */
data class ApprovalRules(val alwaysRequireApproval: List<String>)

/** A token budget: input and output tokens and their total. */
data class TokenBudget(val inputTokens: Long, val outputTokens: Long, val totalTokens: Long)

/** Token budgets per scope, plus the emergency reserve and the longest task duration. */
data class ExecutiveBudget(
    val perActionBudget: TokenBudget? = null,
    val perTaskBudget: TokenBudget,
    val perDayBudget: TokenBudget,
    val perWeekBudget: TokenBudget? = null,
    val perMonthBudget: TokenBudget,
    val reservedEmergencyBudget: TokenBudget,
    val maxTaskDurationMs: Long,
)

/** The fixed identity and operating envelope of one executive. */
data class ExecutiveManifest(
    val executiveId: String,
    val code: String,
    val role: String,
    val domain: String,
    val classification: ExecutiveClassification,
    val charterPath: String,
    val authorityPolicyPath: String,
    val requiredSkillBindings: List<SkillBinding>,
    val optionalSkillBindings: List<SkillBinding> = emptyList(),
    val assignedSkillIds: List<String> = emptyList(),
    val memoryScope: MemoryScope,
    val modelPolicy: ModelPolicy,
    val toolPermissions: ToolPermissions,
    val approvalRules: ApprovalRules,
    val budget: ExecutiveBudget,
    val memoryNamespace: String,
    val manifestVersion: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** An executive's charter: mandate, mission, responsibilities, owned domain and what it does not do. */
data class ExecutiveCharter(
    val executiveId: String,
    val mission: String,
    val responsibilities: String,
    val domainOwnership: String? = null,
    val inheritedSkillIds: List<String>,
    val nonResponsibilities: List<String>,
    val reportsTo: String,
    val charterVersion: Int,
    val approvedAt: Instant,
    val mandate: String? = null,
)

/** One action granted within a scope, with notes on its limits. */
data class AuthorityAction(val action: String, val scope: String, val notes: List<String> = emptyList())

/** An action an executive may never take, and why. */
data class ProhibitedAction(val action: String, val reason: String)

/** Which authority passes to workers, and how deep. */
data class AuthorityInheritanceRules(
    val inheritableByWorkerClasses: List<String>,
    val maxWorkerAuthorityDepth: Int,
    val approvalRequiredActionsInheritable: Boolean,
    val prohibitedActionsInheritable: Boolean = false,
    val paidResourceCreationInheritable: Boolean,
    val productionAccessInheritable: Boolean = false,
)

/** Limits on the workers an executive starts. */
data class WorkerAuthorityRestrictions(
    val maxConcurrentWorkers: Int,
    val maxWorkerBudget: TokenBudget,
    val maxWorkerTimeoutMs: Long,
)

/** What an executive may do alone, only with approval, and never. */
data class AuthorityPolicy(
    val executiveId: String,
    val allowedActions: List<AuthorityAction>,
    val approvalRequiredActions: List<AuthorityAction>,
    val prohibitedActions: List<ProhibitedAction>,
    val emergencyStopBehaviour: EmergencyStopBehaviour,
    val inheritanceRules: AuthorityInheritanceRules,
    val workerRestrictions: WorkerAuthorityRestrictions,
    val policyVersion: Int,
)

// --- Work items ------------------------------------------------------------------------------

/** What a work item produces; the external kinds need a human approval. */
enum class WorkItemKind { ANALYSIS, IMPLEMENTATION, EVIDENCE_PUBLICATION, OBSIDIAN_PUBLICATION, SKILL_PROPOSAL }

/** Lifecycle of a work item. */
enum class WorkItemStatus { PENDING, IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, COMPLETED, FAILED }

/** Tools a work item may and may not use. */
data class WorkItemToolPermissions(
    val allowedTools: List<String> = emptyList(),
    val deniedTools: List<String> = emptyList(),
)

/** One unit of executive work under an objective. */
data class WorkItem(
    val id: Id,
    val executiveId: String,
    val objectiveId: String,
    val title: String,
    val description: String,
    val kind: WorkItemKind,
    val status: WorkItemStatus,
    val highRisk: Boolean,
    val acceptanceCriteria: List<String>,
    val toolPermissions: WorkItemToolPermissions,
    val resolvedModelId: String,
)

// --- HQ roster and authority -----------------------------------------------------------------

/** One executive of the canonical HQ roster. */
@Serializable
data class CanonicalExecutiveEntry(val id: String, val code: String, val title: String, val domain: String)

/** The authority an executive effectively holds, and the denial that limits it, if any. */
@Serializable
data class EffectiveAuthorityState(
    val commercialProspectContactGranted: Boolean,
    val customerDataProcessingGranted: Boolean,
    val effectiveMaxPortfolio: Int,
    val denial: ObserveAuthorityDenial? = null,
)

// --- Live observe ----------------------------------------------------------------------------

/** A snapshot observed from a source system; any source error degrades it. */
@Serializable
data class NettstayObserveSnapshot(
    val snapshotId: String,
    val tenantId: String,
    val sourceSystem: String,
    val observedAt: Instant,
    val receivedAt: Instant,
    val correlationId: String,
    val sourceErrors: List<String> = emptyList(),
)

/** Status of one live-observe cycle. */
@Serializable
enum class LiveObserveCycleStatus { RUNNING, COMPLETED, FAILED }

/** One observe cycle over a snapshot. */
@Serializable
data class LiveObserveCycle(
    val cycleId: String,
    val tenantId: String,
    val snapshotId: String,
    val status: LiveObserveCycleStatus,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val correlationId: String,
)

/** What one executive produced in a cycle. */
@Serializable
data class ExecutiveObserveOutput(
    val outputId: String,
    val cycleId: String,
    val snapshotId: String,
    val tenantId: String,
    val executiveId: String,
    val createdAt: Instant,
    val correlationId: String,
)

/** An action class an executive was refused in a cycle for lack of authority. */
@Serializable
data class ObserveAuthorityDenial(
    val denialId: String,
    val cycleId: String,
    val tenantId: String,
    val executiveId: String,
    val actionClass: ActionRiskClass,
    val createdAt: Instant,
    val correlationId: String,
)
