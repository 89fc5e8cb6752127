package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Records of the executive workstreams (ARIA growth, artifacts, company coordination, JUNO
// community) as their repositories store them: indexed columns plus the whole record as JSON.

// --- shared states ---

/** Lifecycle of an objective (ARIA, JUNO and company objectives). */
@Serializable
enum class ObjectiveLifecycle

/** State of an approval between executives or of a growth approval request. */
@Serializable
enum class ApprovalStatus { PENDING }

/** State of a dependency between executives. */
@Serializable
enum class DependencyStatus

/** Lifecycle of a recorded risk. */
@Serializable
enum class RiskStatus

/** Outcome of a recorded decision. */
@Serializable
enum class DecisionOutcome

/** Lifecycle of an experiment. */
@Serializable
enum class ExperimentStatus

/** Lifecycle of a proposal awaiting a decision. */
@Serializable
enum class ProposalStatus

/** How a capability was reused. */
@Serializable
enum class ReuseClassification

/** Final classification of a runtime evaluation. */
@Serializable
enum class EvaluationClassification

// --- ARIA growth ---

/** Trust in the data behind a metric or result; [blocksConclusion] forbids drawing conclusions from it. */
@Serializable
enum class DataQualityState(val blocksConclusion: Boolean) { UNTRUSTED(true) }

/** Level of a growth metric in the metric hierarchy (aria_growth_metric.hierarchy_level). */
@Serializable
enum class MetricHierarchyLevel

/** State of a growth metric (aria_growth_metric.metric_state). */
@Serializable
enum class GrowthMetricState

/** Status of a growth hypothesis (aria_growth_hypothesis.hypothesis_state). */
@Serializable
enum class HypothesisStatus

/** How a growth experiment assigns its subjects (aria_growth_experiment.assignment_method). */
@Serializable
enum class ExperimentAssignmentMethod

/** How confidently a growth result shows cause rather than correlation (aria_growth_result.causal_confidence). */
@Serializable
enum class CausalConfidence

/** Kind of a growth decision (aria_growth_decision.decision_type). */
@Serializable
enum class GrowthDecisionType

/** Status of a growth decision (aria_growth_decision.decision_status). */
@Serializable
enum class DecisionStatus

/** Kind of a growth risk (aria_growth_risk.risk_type). */
@Serializable
enum class GrowthRiskType

/** Area a growth approval request covers (aria_growth_approval.approval_domain). */
@Serializable
enum class GrowthApprovalDomain

/** Validation state of a north-star metric candidate (aria_north_star_candidate.validation_state). */
@Serializable
enum class ValidationState

/** Kind of an ARIA objective (aria_objective.objective_type). */
@Serializable
enum class AriaObjectiveType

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

/** A growth funnel for one audience, stored in aria_growth_funnel. */
@Serializable
data class GrowthFunnel(val funnelId: String, val audience: String, val version: Int, val traceId: String)

/** A growth hypothesis under an objective, stored in aria_growth_hypothesis. */
@Serializable
data class GrowthHypothesis(
    val hypothesisId: String,
    val objectiveId: String,
    val status: HypothesisStatus,
    val version: Int,
    val createdAt: Instant,
    val traceId: String,
)

/** An experiment testing a growth hypothesis, stored in aria_growth_experiment. */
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

/** The result of a growth experiment with its causal confidence and data quality, stored in aria_growth_result. */
@Serializable
data class GrowthResult(
    val resultId: String,
    val experimentId: String,
    val causalConfidence: CausalConfidence,
    val dataQualityState: DataQualityState,
    val createdAt: Instant,
    val traceId: String,
)

/** A decision taken on a growth objective, stored in aria_growth_decision. */
@Serializable
data class GrowthDecisionRecord(
    val decisionId: String,
    val objectiveId: String,
    val type: GrowthDecisionType,
    val status: DecisionStatus,
    val createdAt: Instant,
    val traceId: String,
)

/** A lesson learned on a growth objective, stored in aria_growth_lesson. */
@Serializable
data class GrowthLessonRecord(val lessonId: String, val objectiveId: String, val createdAt: Instant, val traceId: String)

/** A growth risk and its status, stored in aria_growth_risk. */
@Serializable
data class GrowthRiskRecord(
    val riskId: String,
    val type: GrowthRiskType,
    val status: RiskStatus,
    val createdAt: Instant,
    val traceId: String,
)

/** A request for a growth approval from an approver, and its state; stored in aria_growth_approval. */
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

/** An assessment of data quality at one time, stored in aria_data_quality_assessment. */
@Serializable
data class DataQualityAssessment(val assessmentId: String, val state: DataQualityState, val assessedAt: Instant, val traceId: String)

/** One capability in a reuse matrix and how it was reused. */
@Serializable
data class AriaCapabilityReuse(val capabilityName: String, val classification: ReuseClassification)

/** ARIA's published capability reuse matrix; only its capability list is stored, in aria_reuse_matrix. */
@Serializable
data class AriaReuseMatrix(
    val matrixId: String,
    val publishedAt: Instant,
    val reusedAsIs: List<String>,
    val extended: List<String>,
    val capabilities: List<AriaCapabilityReuse>,
)

/** A candidate north-star metric and its validation state, stored in aria_north_star_candidate. */
@Serializable
data class NorthStarCandidate(val candidateId: String, val validationState: ValidationState, val version: Int)

/** An objective ARIA works on, stored in aria_objective. */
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

/** A real objective assigned to ARIA, with its title and scope; stored in aria_real_objective. */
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

/** A runtime evaluation of ARIA and its final classification, stored in aria_evaluation. */
@Serializable
data class AriaRuntimeEvaluation(val evaluationId: String, val finalClassification: EvaluationClassification, val createdAt: Instant)

// --- artifacts ---

/** Audience an artifact is specified for (artifact_specification.audience). */
@Serializable
enum class ArtifactAudience

/** Decision whether a rendered artifact is released (artifact_release.decision). */
@Serializable
enum class ReleaseDecision

/** Status of a gold standard entry (gold_standard.status). */
@Serializable
enum class GoldStandardStatus

/** Where feedback on an artifact came from (artifact_feedback.source). */
@Serializable
enum class ArtifactFeedbackSource

/** The specification of an artifact for one tenant, stored in artifact_specification. */
@Serializable
data class ArtifactSpecification(
    val specificationId: String,
    val tenantId: String,
    val artifactClass: String,
    val audience: ArtifactAudience,
    val createdBy: String,
    val createdAt: Instant,
)

/** An artifact rendered from a specification, with its content hash; stored in rendered_artifact. */
@Serializable
data class RenderedArtifact(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val contentHash: String,
    val renderedAt: Instant,
)

/** A review of a rendered artifact by a reviewer, stored in artifact_review. */
@Serializable
data class ArtifactReviewReport(
    val reviewId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val reviewerId: String,
    val creatorId: String,
    val reviewedAt: Instant,
)

/** A quality score of a rendered artifact under a scoring policy version, stored in artifact_quality_score. */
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

/** The release decision on a rendered artifact, stored in artifact_release. */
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

/** One version of a gold standard for an artifact class, stored in gold_standard. */
@Serializable
data class GoldStandardEntry(
    val goldStandardId: String,
    val version: Int,
    val artifactClass: String,
    val status: GoldStandardStatus,
    val createdAt: Instant,
)

/** Feedback on a rendered artifact, stored in artifact_feedback. */
@Serializable
data class ArtifactFeedback(
    val feedbackId: String,
    val tenantId: String,
    val renderedArtifactId: String,
    val source: ArtifactFeedbackSource,
    val createdAt: Instant,
)

// --- company coordination ---

/** Priority of a company objective (company_objective). */
@Serializable
enum class ObjectivePriority

/** State of an executive's assignment to an objective (executive_assignment). */
@Serializable
enum class AssignmentState

/** State of a handoff between executives (executive_handoff). */
@Serializable
enum class HandoffStatus

/** State of a conflict between executives (executive_conflict). */
@Serializable
enum class ConflictStatus

/** State of an escalation raised by an executive (executive_escalation). */
@Serializable
enum class EscalationStatus

/** Kind of an executive decision (executive_decision). */
@Serializable
enum class ExecutiveDecisionType

/** Kind of an executive cycle (executive_cycle). */
@Serializable
enum class CycleType

/** State of an executive cycle (executive_cycle). */
@Serializable
enum class CycleStatus

/** Severity of a company risk (company_risk). */
@Serializable
enum class RiskSeverity

/** A company objective with its priority and lead executive, stored in company_objective. */
@Serializable
data class CompanyObjective(
    val objectiveId: String,
    val title: String,
    val lifecycleStage: ObjectiveLifecycle,
    val priority: ObjectivePriority,
    val leadExecutive: String,
    val createdAt: Instant,
)

/** An executive assigned to a company objective, stored in executive_assignment. */
@Serializable
data class ExecutiveAssignment(val assignmentId: String, val objectiveId: String, val executiveId: String, val status: AssignmentState)

/** A dependency of one executive on another for an objective, stored in executive_dependency. */
@Serializable
data class ExecutiveDependency(
    val dependencyId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val status: DependencyStatus,
)

/** Work on an objective handed from one executive to another, stored in executive_handoff. */
@Serializable
data class ExecutiveHandoff(
    val handoffId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val status: HandoffStatus,
)

/** An approval one executive asks of another on an objective, stored in coordination_approval. */
@Serializable
data class CoordinationApproval(
    val approvalId: String,
    val objectiveId: String,
    val requestingExecutiveId: String,
    val approverExecutiveId: String,
    val status: ApprovalStatus,
)

/** A conflict between executives over a domain of an objective, stored in executive_conflict. */
@Serializable
data class ExecutiveConflict(val conflictId: String, val objectiveId: String, val domain: String, val status: ConflictStatus)

/** An escalation an executive raised on an objective, stored in executive_escalation. */
@Serializable
data class ExecutiveEscalation(val escalationId: String, val objectiveId: String, val escalatingExecutiveId: String, val status: EscalationStatus)

/** A decision on a company objective and who took it, stored in executive_decision. */
@Serializable
data class ExecutiveDecision(
    val decisionId: String,
    val objectiveId: String,
    val type: ExecutiveDecisionType,
    val outcome: DecisionOutcome,
    val decidedBy: String,
)

/** An executive cycle, stored in executive_cycle. */
@Serializable
data class ExecutiveCycle(val cycleId: String, val type: CycleType, val status: CycleStatus)

/** One executive's contribution to a cycle, stored in executive_cycle_contribution. */
@Serializable
data class ExecutiveCycleContribution(val contributionId: String, val cycleId: String, val executiveId: String)

/** The rank of an objective in the company portfolio, stored in portfolio_priority. */
@Serializable
data class PortfolioPriority(val priorityId: String, val objectiveId: String, val rank: Int)

/** A company risk with its severity, status and owner, stored in company_risk. */
@Serializable
data class CompanyRisk(val riskId: String, val title: String, val severity: RiskSeverity, val status: RiskStatus, val owner: String)

/** A company metric and its owner, stored in company_metric. */
@Serializable
data class CompanyMetric(val metricId: String, val name: String, val owner: String)

/** A versioned snapshot of the company operating state; each is a new company_operating_state row. */
@Serializable
data class CompanyOperatingState(val stateId: String, val version: Int)

// --- JUNO community ---

/** Kind of a JUNO community objective (juno_objective). */
@Serializable
enum class CommunityObjectiveType

/** Kind of a community (juno_community). */
@Serializable
enum class CommunityType

/** State of a community (juno_community). */
@Serializable
enum class CommunityStatus

/** Rating of one dimension in a community health assessment (juno_health_assessment). */
@Serializable
enum class HealthRating

/** Kind of a community feedback signal (juno_feedback_signal). */
@Serializable
enum class FeedbackType

/** State of a feedback signal or a routed signal. */
@Serializable
enum class SignalStatus

/** Where a community signal is routed (juno_routed_signal). */
@Serializable
enum class SignalRoute

/** Kind of a proposed community programme (juno_programme). */
@Serializable
enum class ProgrammeType

/** Kind of a community education resource (juno_education_resource). */
@Serializable
enum class EducationResourceType

/** Kind of a member contribution (juno_contribution). */
@Serializable
enum class ContributionType

/** State of a member contribution (juno_contribution). */
@Serializable
enum class ContributionStatus

/** Recommendation on a community champion candidate (juno_champion_candidate). */
@Serializable
enum class CandidateRecommendation

/** Kind of a proposed member recognition (juno_recognition). */
@Serializable
enum class RecognitionType

/** Kind of a proposed advocacy activity (juno_advocacy). */
@Serializable
enum class AdvocacyType

/** Kind of a community experiment (juno_experiment). */
@Serializable
enum class CommunityExperimentType

/** Kind of a moderation case (juno_moderation_case). */
@Serializable
enum class ModerationCaseType

/** Kind of a trust and safety incident (juno_trust_safety_incident). */
@Serializable
enum class IncidentType

/** State of a moderation case or a trust and safety incident. */
@Serializable
enum class CaseStatus

/** What a member's consent covers (juno_consent). */
@Serializable
enum class ConsentDomain

/** State of a member's consent (juno_consent). */
@Serializable
enum class ConsentState

/** Kind of a proposed community communication (juno_communication). */
@Serializable
enum class CommunicationType

/** Kind of a community risk (juno_risk). */
@Serializable
enum class CommunityRiskType

/** Kind of a community decision (juno_decision). */
@Serializable
enum class CommunityDecisionType

/** A JUNO capability as named in the reuse matrix (juno_reuse_matrix). */
@Serializable
enum class JunoCapability

/** An objective JUNO works on, stored in juno_objective. */
@Serializable
data class CommunityObjective(
    val objectiveId: String,
    val type: CommunityObjectiveType,
    val lifecycleStage: ObjectiveLifecycle,
    val isRealObjective: Boolean,
    val createdAt: Instant,
)

/** A real objective for one community with its purpose, stored in juno_real_objective. */
@Serializable
data class CommunityRealObjective(
    val objectiveId: String,
    val communityId: String,
    val purpose: String,
    val lifecycleStage: ObjectiveLifecycle,
    val createdAt: Instant,
)

/** A community JUNO manages, with its purpose, type and status; stored in juno_community. */
@Serializable
data class Community(
    val communityId: String,
    val purpose: String,
    val type: CommunityType,
    val status: CommunityStatus,
    val version: Int,
    val createdAt: Instant,
)

/** A community metric definition, optionally for one segment; stored in juno_metric. */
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

/** A piece of community feedback, stored in juno_feedback_signal. */
@Serializable
data class FeedbackSignal(val signalId: String, val feedbackType: FeedbackType, val status: SignalStatus, val createdAt: Instant)

/** A feedback theme with its count of deduplicated sources, stored in juno_feedback_theme. */
@Serializable
data class FeedbackTheme(val themeId: String, val deduplicatedSourceCount: Int, val createdAt: Instant)

/** A community signal routed onward, stored in juno_routed_signal. */
@Serializable
data class RoutedSignal(val routedSignalId: String, val route: SignalRoute, val status: SignalStatus, val routedAt: Instant)

/** A proposed community programme, stored in juno_programme. */
@Serializable
data class ProgrammeProposal(
    val programmeId: String,
    val type: ProgrammeType,
    val status: ProposalStatus,
    val version: Int,
    val createdAt: Instant,
)

/** A proposed community event, stored in juno_event. */
@Serializable
data class EventProposal(val eventId: String, val status: ProposalStatus, val version: Int, val createdAt: Instant)

/** A proposed community education resource, stored in juno_education_resource. */
@Serializable
data class EducationResource(val resourceId: String, val type: EducationResourceType, val status: ProposalStatus, val version: Int)

/** A recorded member contribution, stored in juno_contribution. */
@Serializable
data class ContributionRecord(val contributionId: String, val type: ContributionType, val status: ContributionStatus, val createdAt: Instant)

/** A member considered as a community champion, stored in juno_champion_candidate. */
@Serializable
data class ChampionCandidate(val candidateId: String, val recommendation: CandidateRecommendation)

/** A member considered as an ambassador, with its approval state; stored in juno_ambassador_candidate. */
@Serializable
data class AmbassadorCandidate(val candidateId: String, val approvalState: ApprovalStatus)

/** A proposed recognition of members, stored in juno_recognition. */
@Serializable
data class RecognitionProposal(val recognitionId: String, val type: RecognitionType, val status: ProposalStatus)

/** A proposed member incentive, stored in juno_incentive. */
@Serializable
data class IncentiveProposal(val incentiveId: String, val status: ProposalStatus)

/** A proposed advocacy activity, stored in juno_advocacy. */
@Serializable
data class AdvocacyProposal(val advocacyId: String, val type: AdvocacyType, val status: ProposalStatus)

/** A community experiment, possibly synthetic; stored in juno_experiment. */
@Serializable
data class CommunityExperiment(
    val experimentId: String,
    val type: CommunityExperimentType,
    val status: ExperimentStatus,
    val synthetic: Boolean,
    val version: Int,
)

/** A moderation case, stored in juno_moderation_case. */
@Serializable
data class ModerationCase(val caseId: String, val type: ModerationCaseType, val status: CaseStatus)

/** A trust and safety incident, stored in juno_trust_safety_incident. */
@Serializable
data class TrustSafetyIncident(val incidentId: String, val type: IncidentType, val status: CaseStatus)

/** A reference to a member's consent in one domain, stored in juno_consent. */
@Serializable
data class ConsentReference(val consentReferenceId: String, val domain: ConsentDomain, val state: ConsentState)

/** A proposed community communication, stored in juno_communication. */
@Serializable
data class CommunicationProposal(val communicationId: String, val type: CommunicationType, val status: ProposalStatus)

/** A community sentiment record, stored in juno_sentiment. */
@Serializable
data class SentimentRecord(val recordId: String)

/** A community risk and its status, stored in juno_risk. */
@Serializable
data class CommunityRisk(val riskId: String, val type: CommunityRiskType, val status: RiskStatus, val createdAt: Instant)

/** A community decision and its outcome, stored in juno_decision. */
@Serializable
data class CommunityDecision(val decisionId: String, val type: CommunityDecisionType, val outcome: DecisionOutcome)

/** A lesson JUNO learned, stored in juno_lesson. */
@Serializable
data class CommunityLesson(val lessonId: String, val createdAt: Instant)

/** One entry of JUNO's capability reuse matrix, stored in juno_reuse_matrix. */
@Serializable
data class ReuseMatrixEntry(val capability: JunoCapability, val classification: ReuseClassification)

/** A member value record for one community, stored in juno_member_value. */
@Serializable
data class MemberValueRecord(val recordId: String, val communityId: String, val createdAt: Instant)

/** A reference to a community member (member references are not persisted). */
@Serializable
data class MemberReference(val memberId: String)

/** A runtime evaluation of JUNO and its final classification, stored in juno_evaluation. */
@Serializable
data class JunoRuntimeEvaluation(val evaluationId: String, val finalClassification: EvaluationClassification, val createdAt: Instant)

/** A receipt that JUNO reused a capability and whether a duplicate was created; stored in juno_reuse_receipt. */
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
