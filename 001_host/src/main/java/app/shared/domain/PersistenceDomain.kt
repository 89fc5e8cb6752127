package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Records of the executive workstreams (ARIA growth, artifacts, company coordination, JUNO
// community) as their repositories store them: indexed columns plus the whole record as JSON.

// --- shared states ---

/** Lifecycle of an objective (ARIA, JUNO and company objectives). */
@Serializable
enum class ObjectiveLifecycle { PROPOSED, ACTIVE, COMPLETED, CANCELLED }

/** State of an approval between executives or of a growth approval request. */
@Serializable
enum class ApprovalStatus { PENDING, APPROVED, REJECTED }

/** State of a dependency between executives. */
@Serializable
enum class DependencyStatus { OPEN, RESOLVED, BLOCKED }

/** Lifecycle of a recorded risk. */
@Serializable
enum class RiskStatus { OPEN, MITIGATED, CLOSED }

/** Outcome of a recorded decision. */
@Serializable
enum class DecisionOutcome { APPROVED, REJECTED, DEFERRED }

/** Lifecycle of an experiment. */
@Serializable
enum class ExperimentStatus { DRAFT, RUNNING, COMPLETED, STOPPED }

/** Lifecycle of a proposal awaiting a decision. */
@Serializable
enum class ProposalStatus { DRAFT, PROPOSED, APPROVED, REJECTED }

/** How a capability was reused. */
@Serializable
enum class ReuseClassification { REUSED_AS_IS, EXTENDED, NEW }

/** Final classification of a runtime evaluation. */
@Serializable
enum class EvaluationClassification { PASS, PARTIAL, FAIL }

// --- ARIA growth ---

/** Trust in the data behind a metric or result; [blocksConclusion] forbids drawing conclusions from it. */
@Serializable
enum class DataQualityState(val blocksConclusion: Boolean) { TRUSTED(false), DEGRADED(false), UNTRUSTED(true) }

@Serializable
enum class MetricHierarchyLevel { NORTH_STAR, INPUT, GUARDRAIL, DIAGNOSTIC }

@Serializable
enum class GrowthMetricState { PROPOSED, ACTIVE, DEPRECATED }

@Serializable
enum class HypothesisStatus { PROPOSED, TESTING, VALIDATED, INVALIDATED }

@Serializable
enum class ExperimentAssignmentMethod { RANDOMIZED, HOLDOUT, SEQUENTIAL }

@Serializable
enum class CausalConfidence { LOW, MEDIUM, HIGH }

@Serializable
enum class GrowthDecisionType { SCALE, ITERATE, STOP }

@Serializable
enum class DecisionStatus { PROPOSED, APPROVED, REJECTED }

@Serializable
enum class GrowthRiskType { DATA_QUALITY, CUSTOMER_HARM, COMPLIANCE, BRAND }

@Serializable
enum class GrowthApprovalDomain { EXPERIMENT, PRICING, OUTREACH, BUDGET }

@Serializable
enum class ValidationState { UNVALIDATED, VALIDATED, REJECTED }

@Serializable
enum class AriaObjectiveType { ACQUISITION, ACTIVATION, RETENTION, REVENUE, REFERRAL }

/** A growth metric; [version] is the caller's version, the repository counts updates itself. */
@Serializable
data class GrowthMetric(
    val metricId: String,
    val canonicalName: String,
    val hierarchyLevel: MetricHierarchyLevel,
    val state: GrowthMetricState,
    val systemOfRecord: String,
    val dataQualityState: DataQualityState,
    val version: Int,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthFunnel(val funnelId: String, val audience: String, val version: Int, val traceId: String)

@Serializable
data class GrowthHypothesis(
    val hypothesisId: String,
    val objectiveId: String,
    val status: HypothesisStatus,
    val version: Int,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthExperiment(
    val experimentId: String,
    val hypothesisId: String,
    val objectiveId: String,
    val status: ExperimentStatus,
    val assignmentMethod: ExperimentAssignmentMethod,
    val version: Int,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthResult(
    val resultId: String,
    val experimentId: String,
    val causalConfidence: CausalConfidence,
    val dataQualityState: DataQualityState,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthDecisionRecord(
    val decisionId: String,
    val objectiveId: String,
    val type: GrowthDecisionType,
    val status: DecisionStatus,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthLessonRecord(val lessonId: String, val objectiveId: String, val createdAt: Instant, val traceId: String)

@Serializable
data class GrowthRiskRecord(
    val riskId: String,
    val type: GrowthRiskType,
    val status: RiskStatus,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class GrowthApprovalRequest(
    val requestId: String,
    val domain: GrowthApprovalDomain,
    val approverId: String,
    val state: ApprovalStatus,
    val approvedBy: String? = null,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
data class DataQualityAssessment(val assessmentId: String, val state: DataQualityState, val assessedAt: Instant, val traceId: String)

/** One capability in a reuse matrix and how it was reused. */
@Serializable
data class AriaCapabilityReuse(val capabilityName: String, val classification: ReuseClassification)

@Serializable
data class AriaReuseMatrix(
    val matrixId: String,
    val publishedAt: Instant,
    val reusedAsIs: List<String>,
    val extended: List<String>,
    val capabilities: List<AriaCapabilityReuse>,
)

@Serializable
data class NorthStarCandidate(val candidateId: String, val validationState: ValidationState, val version: Int)

@Serializable
data class AriaObjective(
    val objectiveId: String,
    val objectiveType: AriaObjectiveType,
    val lifecycleStage: ObjectiveLifecycle,
    val companyObjective: String? = null,
    val requester: String,
    val isRealObjective: Boolean,
    val createdAt: Instant,
)

@Serializable
data class AriaRealObjective(
    val objectiveId: String,
    val title: String,
    val lifecycle: ObjectiveLifecycle,
    val description: String,
    val objectiveScope: String,
    val assignedBy: String,
    val isRealObjective: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)

@Serializable
data class AriaRuntimeEvaluation(val evaluationId: String, val finalClassification: EvaluationClassification, val createdAt: Instant)

// --- artifacts ---

@Serializable
enum class ArtifactAudience { INTERNAL, CUSTOMER, PUBLIC }

@Serializable
enum class ReleaseDecision { RELEASE, HOLD, REJECT }

@Serializable
enum class GoldStandardStatus { DRAFT, ACTIVE, RETIRED }

@Serializable
enum class ArtifactFeedbackSource { REVIEWER, CUSTOMER, AUTOMATED }

@Serializable
data class ArtifactSpecification(
    val specificationId: String,
    val tenantId: String,
    val artifactClass: String,
    val audience: ArtifactAudience,
    val createdBy: String,
    val createdAt: Instant,
)

@Serializable
data class RenderedArtifact(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val contentHash: String,
    val renderedAt: Instant,
)

@Serializable
data class ArtifactReviewReport(
    val reviewId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val reviewerId: String,
    val creatorId: String,
    val reviewedAt: Instant,
)

@Serializable
data class ArtifactQualityScore(
    val scoreId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val policyId: String,
    val policyVersion: Int,
    val aggregate: Int,
    val scoredAt: Instant,
)

@Serializable
data class ArtifactReleaseRecord(
    val releaseId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val decision: ReleaseDecision,
    val aggregateScore: Int,
    val decidedBy: String,
    val decidedAt: Instant,
)

@Serializable
data class GoldStandardEntry(
    val goldStandardId: String,
    val version: Int,
    val artifactClass: String,
    val status: GoldStandardStatus,
    val createdAt: Instant,
)

@Serializable
data class ArtifactFeedback(
    val feedbackId: String,
    val tenantId: String,
    val renderedArtifactId: String,
    val source: ArtifactFeedbackSource,
    val createdAt: Instant,
)

// --- company coordination ---

@Serializable
enum class ObjectivePriority { LOW, MEDIUM, HIGH, CRITICAL }

@Serializable
enum class AssignmentState { ASSIGNED, ACCEPTED, COMPLETED }

@Serializable
enum class HandoffStatus { PENDING, ACCEPTED, COMPLETED }

@Serializable
enum class ConflictStatus { OPEN, ESCALATED, RESOLVED }

@Serializable
enum class EscalationStatus { OPEN, RESOLVED }

@Serializable
enum class ExecutiveDecisionType { STRATEGIC, OPERATIONAL, RESOURCE }

@Serializable
enum class CycleType { DAILY, WEEKLY, QUARTERLY }

@Serializable
enum class CycleStatus { OPEN, CLOSED }

@Serializable
enum class RiskSeverity { LOW, MEDIUM, HIGH, CRITICAL }

@Serializable
data class CompanyObjective(
    val objectiveId: String,
    val title: String,
    val lifecycleStage: ObjectiveLifecycle,
    val priority: ObjectivePriority,
    val leadExecutive: String,
    val createdAt: Instant,
)

@Serializable
data class ExecutiveAssignment(val assignmentId: String, val objectiveId: String, val executiveId: String, val status: AssignmentState)

@Serializable
data class ExecutiveDependency(
    val dependencyId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val status: DependencyStatus,
)

@Serializable
data class ExecutiveHandoff(
    val handoffId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val status: HandoffStatus,
)

@Serializable
data class CoordinationApproval(
    val approvalId: String,
    val objectiveId: String,
    val requestingExecutiveId: String,
    val approverExecutiveId: String,
    val status: ApprovalStatus,
)

@Serializable
data class ExecutiveConflict(val conflictId: String, val objectiveId: String, val domain: String, val status: ConflictStatus)

@Serializable
data class ExecutiveEscalation(val escalationId: String, val objectiveId: String, val escalatingExecutiveId: String, val status: EscalationStatus)

@Serializable
data class ExecutiveDecision(
    val decisionId: String,
    val objectiveId: String,
    val type: ExecutiveDecisionType,
    val outcome: DecisionOutcome,
    val decidedBy: String,
)

@Serializable
data class ExecutiveCycle(val cycleId: String, val type: CycleType, val status: CycleStatus)

@Serializable
data class ExecutiveCycleContribution(val contributionId: String, val cycleId: String, val executiveId: String)

@Serializable
data class PortfolioPriority(val priorityId: String, val objectiveId: String, val rank: Int)

@Serializable
data class CompanyRisk(val riskId: String, val title: String, val severity: RiskSeverity, val status: RiskStatus, val owner: String)

@Serializable
data class CompanyMetric(val metricId: String, val name: String, val owner: String)

@Serializable
data class CompanyOperatingState(val stateId: String, val version: Int)

// --- JUNO community ---

@Serializable
enum class CommunityObjectiveType { GROWTH, ENGAGEMENT, ADVOCACY, SUPPORT }

@Serializable
enum class CommunityType { CUSTOMER, DEVELOPER, PARTNER }

@Serializable
enum class CommunityStatus { PROPOSED, ACTIVE, ARCHIVED }

@Serializable
enum class HealthRating { HEALTHY, AT_RISK, UNHEALTHY }

@Serializable
enum class FeedbackType { PRAISE, BUG, FEATURE_REQUEST, COMPLAINT }

@Serializable
enum class SignalStatus { NEW, ROUTED, CLOSED }

@Serializable
enum class SignalRoute { PRODUCT, SUPPORT, SALES, LEADERSHIP }

@Serializable
enum class ProgrammeType { ONBOARDING, EDUCATION, CHAMPION, EVENT }

@Serializable
enum class EducationResourceType { GUIDE, TUTORIAL, VIDEO }

@Serializable
enum class ContributionType { CONTENT, CODE, SUPPORT_ANSWER, FEEDBACK }

@Serializable
enum class ContributionStatus { SUBMITTED, ACCEPTED, REJECTED }

@Serializable
enum class CandidateRecommendation { RECOMMEND, HOLD, DECLINE }

@Serializable
enum class RecognitionType { SHOUT_OUT, BADGE, AWARD }

@Serializable
enum class AdvocacyType { TESTIMONIAL, CASE_STUDY, REFERRAL }

@Serializable
enum class CommunityExperimentType { ENGAGEMENT, ONBOARDING, MESSAGING }

@Serializable
enum class ModerationCaseType { SPAM, ABUSE, OFF_TOPIC }

@Serializable
enum class IncidentType { HARASSMENT, PRIVACY, SECURITY }

@Serializable
enum class CaseStatus { OPEN, IN_REVIEW, RESOLVED }

@Serializable
enum class ConsentDomain { COMMUNICATION, TESTIMONIAL, DATA_USE }

@Serializable
enum class ConsentState { GRANTED, WITHDRAWN, EXPIRED }

@Serializable
enum class CommunicationType { ANNOUNCEMENT, NEWSLETTER, DIRECT }

@Serializable
enum class CommunityRiskType { ENGAGEMENT, REPUTATION, SAFETY, PRIVACY }

@Serializable
enum class CommunityDecisionType { PROGRAMME, MODERATION, INVESTMENT }

@Serializable
enum class JunoCapability { FEEDBACK_ROUTING, MODERATION, PROGRAMMES, ADVOCACY, EDUCATION }

@Serializable
data class CommunityObjective(
    val objectiveId: String,
    val type: CommunityObjectiveType,
    val lifecycleStage: ObjectiveLifecycle,
    val isRealObjective: Boolean,
    val createdAt: Instant,
)

@Serializable
data class CommunityRealObjective(
    val objectiveId: String,
    val communityId: String,
    val purpose: String,
    val lifecycleStage: ObjectiveLifecycle,
    val createdAt: Instant,
)

@Serializable
data class Community(
    val communityId: String,
    val purpose: String,
    val type: CommunityType,
    val status: CommunityStatus,
    val version: Int,
    val createdAt: Instant,
)

@Serializable
data class CommunityMetric(val metricId: String, val definition: String, val segment: String = "")

/** A community health check: one rating per named dimension. */
@Serializable
data class CommunityHealthAssessment(
    val assessmentId: String,
    val communityId: String,
    val dimensions: Map<String, HealthRating>,
    val createdAt: Instant,
)

@Serializable
data class FeedbackSignal(val signalId: String, val feedbackType: FeedbackType, val status: SignalStatus, val createdAt: Instant)

@Serializable
data class FeedbackTheme(val themeId: String, val deduplicatedSourceCount: Int, val createdAt: Instant)

@Serializable
data class RoutedSignal(val routedSignalId: String, val route: SignalRoute, val status: SignalStatus, val routedAt: Instant)

@Serializable
data class ProgrammeProposal(
    val programmeId: String,
    val type: ProgrammeType,
    val status: ProposalStatus,
    val version: Int,
    val createdAt: Instant,
)

@Serializable
data class EventProposal(val eventId: String, val status: ProposalStatus, val version: Int, val createdAt: Instant)

@Serializable
data class EducationResource(val resourceId: String, val type: EducationResourceType, val status: ProposalStatus, val version: Int)

@Serializable
data class ContributionRecord(val contributionId: String, val type: ContributionType, val status: ContributionStatus, val createdAt: Instant)

@Serializable
data class ChampionCandidate(val candidateId: String, val recommendation: CandidateRecommendation)

@Serializable
data class AmbassadorCandidate(val candidateId: String, val approvalState: ApprovalStatus)

@Serializable
data class RecognitionProposal(val recognitionId: String, val type: RecognitionType, val status: ProposalStatus)

@Serializable
data class IncentiveProposal(val incentiveId: String, val status: ProposalStatus)

@Serializable
data class AdvocacyProposal(val advocacyId: String, val type: AdvocacyType, val status: ProposalStatus)

@Serializable
data class CommunityExperiment(
    val experimentId: String,
    val type: CommunityExperimentType,
    val status: ExperimentStatus,
    val synthetic: Boolean,
    val version: Int,
)

@Serializable
data class ModerationCase(val caseId: String, val type: ModerationCaseType, val status: CaseStatus)

@Serializable
data class TrustSafetyIncident(val incidentId: String, val type: IncidentType, val status: CaseStatus)

@Serializable
data class ConsentReference(val consentReferenceId: String, val domain: ConsentDomain, val state: ConsentState)

@Serializable
data class CommunicationProposal(val communicationId: String, val type: CommunicationType, val status: ProposalStatus)

@Serializable
data class SentimentRecord(val recordId: String)

@Serializable
data class CommunityRisk(val riskId: String, val type: CommunityRiskType, val status: RiskStatus, val createdAt: Instant)

@Serializable
data class CommunityDecision(val decisionId: String, val type: CommunityDecisionType, val outcome: DecisionOutcome)

@Serializable
data class CommunityLesson(val lessonId: String, val createdAt: Instant)

@Serializable
data class ReuseMatrixEntry(val capability: JunoCapability, val classification: ReuseClassification)

@Serializable
data class MemberValueRecord(val recordId: String, val communityId: String, val createdAt: Instant)

/** A reference to a community member (member references are not persisted). */
@Serializable
data class MemberReference(val memberId: String)

@Serializable
data class JunoRuntimeEvaluation(val evaluationId: String, val finalClassification: EvaluationClassification, val createdAt: Instant)

@Serializable
data class JunoReuseReceipt(
    val receiptId: String,
    val capabilityName: String,
    val duplicateCreated: Boolean,
    val timestamp: Instant,
    val traceId: String,
)

/** Everything JUNO reloads on restart, in the order the repository lists it. */
data class JunoRestartState(
    val objectives: List<CommunityObjective>,
    val realObjectives: List<CommunityRealObjective>,
    val communities: List<Community>,
    val programmes: List<ProgrammeProposal>,
    val events: List<EventProposal>,
    val educationResources: List<EducationResource>,
    val memberReferences: List<MemberReference>,
    val memberValueRecords: List<MemberValueRecord>,
    val metrics: List<CommunityMetric>,
    val healthAssessments: List<CommunityHealthAssessment>,
    val feedbackSignals: List<FeedbackSignal>,
    val feedbackThemes: List<FeedbackTheme>,
    val routedSignals: List<RoutedSignal>,
    val contributions: List<ContributionRecord>,
    val championCandidates: List<ChampionCandidate>,
    val ambassadorCandidates: List<AmbassadorCandidate>,
    val recognitions: List<RecognitionProposal>,
    val advocacies: List<AdvocacyProposal>,
    val incentives: List<IncentiveProposal>,
    val experiments: List<CommunityExperiment>,
    val moderationCases: List<ModerationCase>,
    val incidents: List<TrustSafetyIncident>,
    val consentReferences: List<ConsentReference>,
    val communications: List<CommunicationProposal>,
    val sentiments: List<SentimentRecord>,
    val risks: List<CommunityRisk>,
    val decisions: List<CommunityDecision>,
    val lessons: List<CommunityLesson>,
    val reuseMatrix: List<ReuseMatrixEntry>,
)
