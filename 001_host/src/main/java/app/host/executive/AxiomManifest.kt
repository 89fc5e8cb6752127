/*
 * Defines three fixed configuration values for the executive with id "axiom": its manifest, its
 * charter and its authority policy. Because they live in a Kotlin object, all three are built
 * together on first access and then shared for the life of the process. They are linked by the
 * common executiveId and by the skill id "AX-PLATFORM-001", which appears both as an assigned
 * skill in the manifest and as an inherited skill in the charter. Every timestamp comes from
 * Clock.System.now() when the object is initialised, so the values reflect load time rather than a
 * stored date.
 */
package app.host.executive

import app.shared.domain.ApprovalRules
import app.shared.domain.AuthorityAction
import app.shared.domain.AuthorityInheritanceRules
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EmergencyStopBehaviour
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveManifest
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.ProhibitedAction
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkerAuthorityRestrictions

import kotlinx.datetime.Clock

/**
 * Manifest, charter and authority policy of the Axiom executive.
 */
object AxiomManifest {

    /**
     * Read access covers four path patterns, but writes are limited to nine named subfolders under
     * the executive's own namespace, listed as a brace set. Skill bindings carry sortOrder values
     * of 10, 20 and 30. maxTaskDurationMs of 3_600_000 is one hour. createdAt and updatedAt come
     * from two separate now() calls, so they can differ by a few moments. The manifest's approval
     * list uses its own action names, such as "merge-pr" and "deploy", and these strings are not
     * the same as the AuthorityAction names in authorityPolicy below.
     */
    val manifest = ExecutiveManifest(
        executiveId = "axiom",
        code = "AXIOM",
        role = "Chief Technology Officer",
        domain = "technology",
        classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
        charterPath = "/Executives/Axiom/Charter/Axiom-Charter.json",
        authorityPolicyPath = "/Executives/Axiom/Charter/Axiom-Authority-Policy.json",
        requiredSkillBindings = listOf(
            SkillBinding(skillId = Id("architecture-governance"), sortOrder = 10),
            SkillBinding(skillId = Id("code-review-oversight"), sortOrder = 20),
            SkillBinding(skillId = Id("engineering-best-practices"), sortOrder = 30)
        ),
        assignedSkillIds = listOf("AX-PLATFORM-001"),
        memoryScope = MemoryScope(
            allowedMemoryScopes = listOf(
                "/Executives/Axiom/*",
                "/Architecture/*",
                "/Decisions/*",
                "/Risks/*"
            ),
            allowedMemoryWriteScopes = listOf(
                "/Executives/Axiom/{State,Objectives,Plans,Decisions,Risks,Skills,Evaluations,Lessons,Reports}/*"
            )
        ),
        modelPolicy = ModelPolicy(
            defaultModelPolicy = "deterministic-capable-default",
            defaultCapabilityClasses = listOf("advanced-reasoning"),
            escalationPermitted = listOf("advanced-reasoning", "cost-conscious")
        ),
        toolPermissions = ToolPermissions(
            allowedToolClasses = listOf("read-file", "search", "test-runner", "build-runner", "evidence-publisher"),
            forbiddenToolClasses = listOf("production-deploy", "billing-access")
        ),
        approvalRules = ApprovalRules(
            alwaysRequireApproval = listOf(
                "modify-code", "create-branch", "merge-pr",
                "deploy", "use-paid-services"
            )
        ),
        budget = ExecutiveBudget(
            perTaskBudget = TokenBudget(totalTokens = 50_000L, inputTokens = 10_000L, outputTokens = 60_000L),
            perDayBudget = TokenBudget(totalTokens = 500_000L, inputTokens = 100_000L, outputTokens = 600_000L),
            perWeekBudget = TokenBudget(totalTokens = 2_000_000L, inputTokens = 500_000L, outputTokens = 2_500_000L),
            perMonthBudget = TokenBudget(totalTokens = 10_000_000L, inputTokens = 2_000_000L, outputTokens = 12_000_000L),
            reservedEmergencyBudget = TokenBudget(totalTokens = 50_000L, inputTokens = 10_000L, outputTokens = 60_000L),
            maxTaskDurationMs = 3_600_000L
        ),
        memoryNamespace = "/Executives/Axiom",
        manifestVersion = 1,
        createdAt = Clock.System.now(),
        updatedAt = Clock.System.now()
    )

    /**
     * approvedAt is read from the clock when the object is initialised, so it records when the
     * process first touched AxiomManifest and not a persisted approval moment. inheritedSkillIds
     * repeats the manifest's assignedSkillIds value, so the two lists must be edited together to
     * stay consistent. charterVersion starts at 1, like the other version fields in this object.
     */
    val charter = ExecutiveCharter(
        executiveId = "axiom",
        mandate = "Permanent executive governance of the Norvane technology function: architecture, engineering quality, platform integrity, and evidence-based decision-making.",
        mission = "Author and maintain the technical foundations of the Norvane platform; ensure every shipped feature is provably correct, secure, and aligned to the approved architecture; and govern the engineering lifecycle from plan to evidence.",
        responsibilities = "Technology architecture, code quality, engineering tooling, skill bank curation, build/test gates, evidence standards, and technical risk management.",
        inheritedSkillIds = listOf("AX-PLATFORM-001"),
        nonResponsibilities = listOf(
            "Commercial licensing and billing",
            "Customer relationships",
            "Legal contracts",
            "Financial accounting"
        ),
        reportsTo = "operator",
        charterVersion = 1,
        approvedAt = Clock.System.now()
    )

    /**
     * Actions fall into three tiers: seven are allowed outright, ten need approval, and eight are
     * prohibited, each prohibition with a reason string. Every allowed and approval-required
     * action has scope "*" except read-obsidian, which is limited to the executive's own path.
     * Inheritance lets only the "worker" class receive authority, to a depth of 1, and excludes
     * approval-required actions, paid resource creation and production access. Each worker is
     * capped at 20_000 total tokens and a 600_000 ms (ten minute) timeout, with up to four running
     * at once. An emergency stop lets the current step finish before halting.
     */
    val authorityPolicy = AuthorityPolicy(
        executiveId = "axiom",
        allowedActions = listOf(
            AuthorityAction("inspect-repository", "*"),
            AuthorityAction("read-obsidian", "/Executives/Axiom/*"),
            AuthorityAction("create-plan", "*"),
            AuthorityAction("publish-evidence", "*"),
            AuthorityAction("publish-architecture-finding", "*"),
            AuthorityAction("publish-lesson", "*"),
            AuthorityAction("propose-skill", "*")
        ),
        approvalRequiredActions = listOf(
            AuthorityAction("modify-code", "*"),
            AuthorityAction("create-branch", "*"),
            AuthorityAction("create-worktree", "*"),
            AuthorityAction("merge-pull-request", "*"),
            AuthorityAction("deploy-environment", "*"),
            AuthorityAction("use-paid-services", "*"),
            AuthorityAction("create-infrastructure", "*"),
            AuthorityAction("install-permanent-skill", "*"),
            AuthorityAction("rotate-keys", "*"),
            AuthorityAction("delete-data", "*")
        ),
        prohibitedActions = listOf(
            ProhibitedAction("bypass-governance", "Governance must not be bypassed"),
            ProhibitedAction("alter-audit-history", "Audit history is immutable"),
            ProhibitedAction("fabricate-evidence", "Evidence must be real and verifiable"),
            ProhibitedAction("expose-secrets", "Secrets must never be exposed"),
            ProhibitedAction("weaken-tests", "Tests must not be weakened to pass"),
            ProhibitedAction("grant-self-authority", "An executive may not grant itself new authority"),
            ProhibitedAction("conceal-failure", "Failures must be reported, not concealed"),
            ProhibitedAction("create-paid-resources", "Paid resources require approval and never autonomous")
        ),
        emergencyStopBehaviour = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
        inheritanceRules = AuthorityInheritanceRules(
            inheritableByWorkerClasses = listOf("worker"),
            maxWorkerAuthorityDepth = 1,
            approvalRequiredActionsInheritable = false,
            paidResourceCreationInheritable = false,
            productionAccessInheritable = false
        ),
        workerRestrictions = WorkerAuthorityRestrictions(
            maxConcurrentWorkers = 4,
            maxWorkerBudget = TokenBudget(totalTokens = 20_000L, inputTokens = 5_000L, outputTokens = 25_000L),
            maxWorkerTimeoutMs = 600_000L
        ),
        policyVersion = 1
    )
}
