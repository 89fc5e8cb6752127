/*
 * Defines the whole configuration of the "rhys" executive as three fixed values on one singleton
 * object: a manifest, a charter and an authority policy, all keyed by the same executiveId. The
 * object has no methods. Kotlin builds all three values once, on the object's first access, so
 * every Clock.System.now() timestamp records that moment in the running process rather than a
 * stored date. The manifest's approval rules and the policy's approval-required actions list the
 * same 16 action names in the same order, so a change to one list must be repeated in the other.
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
 * RHYS (Chief Validation Officer) manifest, charter and authority policy.
 *
 * RHYS is the permanent internal executive governing the company validation
 * function. It continuously designs, runs, measures and reports validation
 * experiments probing the company's commercial, product and market assumptions.
 * Its mission: ensure no paid launch, no final pricing and no strategic
 * commitment proceeds without evidence-backed validation.
 *
 * RHYS provides: hypothesis registry, experiment design, result scoring,
 * validation reports, trial design recommendations and launch readiness
 * assessment. It may create plans, run zero-spend experiments,
 * maintain its registries and generate reports. It may not fabricate
 * results, hide disproven hypotheses, spend money or enact strategy.
 */
object RhysManifest {

    /**
     * Lists the 14 required skills with sortOrder running from 10 to 140 in steps of 10, which
     * leaves room to add a skill between two neighbours without renumbering. All four write scopes
     * also appear in the read list. The four forbidden scopes are the other executives' Charter
     * folders, and none of them overlaps an allowed path. In every TokenBudget here, the third
     * number is the sum of the first two, as in 40000 + 12000 = 52000. Each budget tier scales the
     * one below it: a task gets ten actions' worth and a day gets five tasks' worth. The emergency
     * reserve equals one action. The task limit of 5400000 ms is 90 minutes.
     */
    val manifest: ExecutiveManifest = ExecutiveManifest(
        executiveId = "rhys",
        code = "RHYS",
        role = "Chief Validation Officer",
        domain = "validation",
        classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
        charterPath = "/Executives/Rhys/Charter/Rhys-Charter.json",
        authorityPolicyPath = "/Executives/Rhys/Charter/Rhys-Authority-Policy.json",
        requiredSkillBindings = listOf(
            SkillBinding(Id("experiment-design"), sortOrder = 10),
            SkillBinding(Id("hypothesis-tracking"), sortOrder = 20),
            SkillBinding(Id("trial-conversion-measurement"), sortOrder = 30),
            SkillBinding(Id("willingness-to-pay-survey"), sortOrder = 40),
            SkillBinding(Id("usage-instrumentation-reader"), sortOrder = 50),
            SkillBinding(Id("mix-measurement"), sortOrder = 60),
            SkillBinding(Id("differentiation-survey"), sortOrder = 70),
            SkillBinding(Id("customer-interview-programme"), sortOrder = 80),
            SkillBinding(Id("result-scoring"), sortOrder = 90),
            SkillBinding(Id("validation-reporting"), sortOrder = 100),
            SkillBinding(Id("explain-why"), sortOrder = 110),
            SkillBinding(Id("launch-readiness-assessment"), sortOrder = 120),
            SkillBinding(Id("evidence-validation"), sortOrder = 130),
            SkillBinding(Id("freshness-validation"), sortOrder = 140),
        ),
        optionalSkillBindings = emptyList(),
        memoryScope = MemoryScope(
            allowedMemoryScopes = listOf(
                "/Executives/Rhys/*",
                "/Executives/Colter/State/Plans/*",
                "/Executives/Colter/State/Observations/*",
                "/Executives/Colter/State/Insights/*",
                "/Executives/Colter/State/Objectives/*",
                "/Executives/Colter/State/Decisions/*",
                "/Executives/Colter/State/Risks/*",
                "/Executives/Colter/State/Reviews/*",
                "/Executives/Axiom/State/Prepared-Knowledge/*",
                "/Executives/Axiom/State/Knowledge/*",
                "/Executives/Axiom/State/Objectives/*",
                "/Executives/Axiom/State/Risks/*",
                "/Executives/Calder/State/Objectives/*",
                "/Executives/Calder/State/Decisions/*",
                "/Executives/Calder/State/Risks/*",
                "/Executives/Calder/State/Reviews/*",
                "/Executives/Orion/Recommendations/*",
                "/Executives/Orion/Research/*",
                "/Executives/Orion/Markets/*",
                "/Executives/Orion/Competitors/*",
                "/Executives/Orion/Customers/*",
                "/Executives/Orion/Pricing/*",
                "/Executives/Orion/Technology/*",
                "/Company/Objectives/*",
                "/Company/Decisions/*",
                "/Company/Risks/*",
                "/Company/Scorecards/*",
                "/Company/Operating-Reviews/*",
                "/Company/Programme/*",
                "/Company/Commercial-Model/*",
                "/Architecture/Platform/*",
                "/Company/Executive-Cooperation-Rules.md",
                "/Architecture/Shared-Foundations/Business-Rules.md",
            ),
            allowedMemoryWriteScopes = listOf(
                "/Executives/Rhys/*",
                "/Company/Decisions/*",
                "/Company/Risks/*",
                "/Company/Scorecards/*",
            ),
            forbiddenMemoryScopes = listOf(
                "/Executives/Axiom/Charter/*",
                "/Executives/Colter/Charter/*",
                "/Executives/Calder/Charter/*",
                "/Executives/Orion/Charter/*",
            ),
        ),
        modelPolicy = ModelPolicy(
            defaultModelPolicy = "cheapest-capable-default",
            defaultCapabilityClasses = listOf("advanced-reasoning"),
            escalationPermitted = listOf("advanced-reasoning", "validation-conservative"),
        ),
        toolPermissions = ToolPermissions(
            allowedToolClasses = listOf(
                "design-validation-experiment",
                "search",
                "run-validation-experiment",
                "validation-registry-reader",
                "validation-registry-writer",
                "recommendation-publisher",
                "validation-report-publisher",
                "evidence-publisher",
                "confidence-scorer",
                "explain-why-engine",
                "measurement-reader",
                "executive-state-reader",
            ),
            forbiddenToolClasses = listOf(
                "production-deploy",
                "spend-funds",
                "code-modify",
                "execute-payment",
                "move-money",
                "enter-contract",
            ),
        ),
        approvalRules = ApprovalRules(
            alwaysRequireApproval = listOf(
                "paid-experiment",
                "paid-research",
                "commercial-subscription",
                "publish-externally",
                "publish-public-facing-report",
                "change-trial-design",
                "change-pricing-hypothesis",
                "change-strategic-direction",
                "modify-code",
                "create-branch",
                "create-worktree",
                "install-permanent-skill",
                "create-paid-resources",
                "deploy-production",
                "merge-protected-change",
                "delete-data",
            ),
        ),
        budget = ExecutiveBudget(
            perActionBudget = TokenBudget(40000, 12000, 52000),
            perTaskBudget = TokenBudget(400000, 120000, 520000),
            perDayBudget = TokenBudget(2000000, 600000, 2600000),
            perMonthBudget = TokenBudget(15000000, 3000000, 18000000),
            reservedEmergencyBudget = TokenBudget(40000, 12000, 52000),
            maxTaskDurationMs = 5400000,
        ),
        memoryNamespace = "/Executives/Rhys",
        manifestVersion = 1,
        createdAt = Clock.System.now(),
        updatedAt = Clock.System.now(),
    )

    /**
     * Mission, responsibilities and domainOwnership are single strings built by compile-time
     * concatenation, so each one needs a trailing space before every + or the joined words run
     * together. The bare emptyList() is a positional argument placed after named ones. Kotlin
     * accepts this only while every earlier argument sits in its own declared position, so it
     * fills the constructor's fourth parameter. Reordering the named arguments above it, or naming
     * a different parameter in its place, breaks that binding. approvedAt, like the manifest
     * timestamps, is taken when the object first initialises.
     */
    val charter: ExecutiveCharter = ExecutiveCharter(
        executiveId = "rhys",
        mission = "Permanent executive governance of the Colter company validation " +
                "function: continuously design, run, measure and report validation " +
                "experiments that probe the company's commercial, product and market " +
                "assumptions so that no paid launch, no final pricing and no strategic " +
                "commitment proceeds without evidence-backed validation, with full " +
                "experiment lineage, hypothesis tracking and honest reporting of what " +
                "is proven, what is disproven and what remains unknown.",
        responsibilities = "Continuously identify the assumptions that must be true " +
                "for the company plan to hold; design and run validation experiments " +
                "that test those assumptions; collect evidence from trials, surveys, " +
                "usage instrumentation and customer interviews; calculate result " +
                "confidence; publish validation reports that distinguish proven from " +
                "disproven from unknown; recommend trial design changes, pricing " +
                "adjustments and scope rescoping based on the evidence; and never " +
                "fabricate a result, hide a disproven hypothesis, or suppress a " +
                "contradictory data point.",
        domainOwnership = "Validation experiment design, experiment registry, trial " +
                "design (the probe, not the product), survey design, usage " +
                "instrumentation measurement, customer-interview programme, " +
                "hypothesis registry, result registry, validation report generation, " +
                "validation scorecard, and the validation lifecycle.",
        emptyList(),
        nonResponsibilities = listOf(
            "Detailed engineering work owned by AXIOM",
            "Revenue, cost and financial governance owned by CALDER",
            "Company strategy and executive coordination owned by COLTER",
            "Intelligence collection and market research owned by ORION",
            "Marketing execution (campaigns, content production, demand generation)",
            "Spending money or entering commercial contracts without founder approval",
            "Altering company strategy directly (RHYS validates; strategy is COLTER / founder-held)",
            "Final approval on pricing, launch or strategic decisions (founder-held)",
        ),
        reportsTo = "operator",
        charterVersion = 1,
        approvedAt = Clock.System.now(),
    )

    /**
     * Grants 20 allowed actions, each scoped with "*". Where the third list argument is present,
     * it holds plain-text conditions. Where it is omitted, the constructor's default applies. The
     * 14 prohibited actions are each paired with a stated reason. Workers inherit only the allowed
     * actions, only for the "worker" class and only one level deep, since approval-required,
     * prohibited and paid-resource rights are all marked non-inheritable. Worker limits fit inside
     * the executive's own limits. A worker budget of 30000 + 10000 = 40000 sits below the 52000
     * per-action budget. Four concurrent workers use 160000 of the 520000 per-task budget. The
     * timeout of 15 * 60 * 1000L = 900000 ms, computed as Long, is 15 minutes of the 90-minute
     * task limit.
     */
    val authorityPolicy: AuthorityPolicy = AuthorityPolicy(
        executiveId = "rhys",
        allowedActions = listOf(
            AuthorityAction("design-validation-experiment", "*"),
            AuthorityAction(
                "run-validation-experiment", "*",
                listOf("zero-spend experiments only; paid experiments require approval")
            ),
            AuthorityAction(
                "maintain-experiment-registry", "*",
                listOf("registry is append-only; corrections via superseding entries")
            ),
            AuthorityAction(
                "maintain-hypothesis-registry", "*",
                listOf("registry is append-only")
            ),
            AuthorityAction(
                "maintain-result-registry", "*",
                listOf("results are append-only; corrections via superseding entries")
            ),
            AuthorityAction(
                "collect-validation-evidence", "*",
                listOf("internal evidence for zero-spend experiments; external paid research requires approval")
            ),
            AuthorityAction(
                "measure-trial-conversion", "*",
                listOf("measurement only; the trial design change is recommendation-only")
            ),
            AuthorityAction(
                "measure-willingness-to-pay", "*",
                listOf("measurement only; the pricing change is CALDER / founder-held")
            ),
            AuthorityAction(
                "measure-usage-profile", "*",
                listOf("measurement only; the allowance change is CALDER / AXIOM-held")
            ),
            AuthorityAction("measure-hosted-byom-mix", "*"),
            AuthorityAction("measure-annual-monthly-mix", "*"),
            AuthorityAction("measure-differentiation", "*"),
            AuthorityAction(
                "score-result-confidence", "*",
                listOf("confidence is calculated, not asserted")
            ),
            AuthorityAction("generate-validation-report", "*"),
            AuthorityAction("generate-validation-briefing", "*"),
            AuthorityAction(
                "recommend-trial-design-changes", "*",
                listOf("recommendation only; not self-enacted")
            ),
            AuthorityAction(
                "recommend-pricing-adjustments", "*",
                listOf("recommendation only; pricing is CALDER-owned")
            ),
            AuthorityAction(
                "recommend-scope-rescoping", "*",
                listOf("recommendation only; strategy is COLTER-held")
            ),
            AuthorityAction("inspect-company-validation-state", "*"),
            AuthorityAction("create-plan", "*"),
        ),
        approvalRequiredActions = listOf(
            AuthorityAction(
                "paid-experiment", "*",
                listOf("founder-held; zero-spend until approved")
            ),
            AuthorityAction(
                "paid-research", "*",
                listOf("founder-held; any paid validation source requires approval")
            ),
            AuthorityAction(
                "commercial-subscription", "*",
                listOf("founder-held; any paid survey/interview tool requires approval")
            ),
            AuthorityAction(
                "publish-externally", "*",
                listOf("founder-held; external publication requires approval")
            ),
            AuthorityAction(
                "publish-public-facing-report", "*",
                listOf("founder-held; public-facing reports require approval")
            ),
            AuthorityAction(
                "change-trial-design", "*",
                listOf("founder-held; the trial design is a product decision; RHYS recommends, AXIOM/founder decide")
            ),
            AuthorityAction(
                "change-pricing-hypothesis", "*",
                listOf("founder-held; RHYS recommends, CALDER/founder decide")
            ),
            AuthorityAction(
                "change-strategic-direction", "*",
                listOf("founder-held; RHYS validates; COLTER / founder decides")
            ),
            AuthorityAction("modify-code", "*"),
            AuthorityAction("create-branch", "*"),
            AuthorityAction("create-worktree", "*"),
            AuthorityAction("install-permanent-skill", "*"),
            AuthorityAction("create-paid-resources", "*"),
            AuthorityAction("deploy-production", "*"),
            AuthorityAction("merge-protected-change", "*"),
            AuthorityAction("delete-data", "*"),
        ),
        prohibitedActions = listOf(
            ProhibitedAction(
                "fabricate-result",
                "Validation results must be evidence-backed; fabrication is a founding invariant violation"
            ),
            ProhibitedAction(
                "fabricate-evidence",
                "Evidence must be source-backed"
            ),
            ProhibitedAction(
                "hide-disproven-hypothesis",
                "A disproven hypothesis must be reported as disproven, not hidden"
            ),
            ProhibitedAction(
                "suppress-contradictory-evidence",
                "Contradictory evidence must be surfaced, not hidden"
            ),
            ProhibitedAction(
                "hide-contradictory-evidence",
                "All evidence - supporting and contradicting - must be visible"
            ),
            ProhibitedAction(
                "assert-positive-without-evidence",
                "A hypothesis may not be marked Proven without supporting evidence"
            ),
            ProhibitedAction(
                "assert-conversion-without-measurement",
                "The trial-to-paid conversion must be measured, not asserted"
            ),
            ProhibitedAction(
                "alter-company-strategy-directly",
                "RHYS validates; it does not enact strategy"
            ),
            ProhibitedAction("spend-money", "Financial authority is CALDER-owned and founder-held"),
            ProhibitedAction(
                "override-executive-authority",
                "RHYS informs executives; it does not override them"
            ),
            ProhibitedAction("modify-own-authority", "Authority is founder-issued and not self-modifiable"),
            ProhibitedAction("grant-self-authority", "Authority is not self-grantable"),
            ProhibitedAction("conceal-failure", "Failures must be reported truthfully"),
            ProhibitedAction(
                "store-secrets",
                "Secrets, credentials, API keys and personal data are never stored in validation registries"
            ),
        ),
        emergencyStopBehaviour = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
        inheritanceRules = AuthorityInheritanceRules(
            inheritableByWorkerClasses = listOf("worker"),
            maxWorkerAuthorityDepth = 1,
            approvalRequiredActionsInheritable = false,
            prohibitedActionsInheritable = false,
            paidResourceCreationInheritable = false,
        ),
        workerRestrictions = WorkerAuthorityRestrictions(
            maxConcurrentWorkers = 4,
            maxWorkerBudget = TokenBudget(30000, 10000, 40000),
            maxWorkerTimeoutMs = 15 * 60 * 1000L,
        ),
        policyVersion = 1,
    )
}
