/*
 * Models the prospect acquisition pipeline: prospects with their consent and contactability
 * classification, stage transitions, outreach attempts, experiments, legal pack versions, a funnel
 * dashboard and mail channel settings. Prospect reuses FactClassification and FactFreshness from
 * the commercial types in the same package. The types are serializable records with no behaviour.
 * The defaults on Prospect's three consent fields let a serialized prospect without them decode
 * with no consent path, no consent evidence and NOT_CONTACTABLE.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Pipeline stages in order; the terminal stages come last. Stage ordinals are compared. */
@Serializable
enum class PipelineStage {
    /**
     * Stored values use constant names, so reordering does not corrupt persisted prospects, but
     * any ordinal comparison does shift. Here DISCOVERED is 0, CONTACTED is 5 and ENGAGED is 7, so
     * inserting one stage before CONTACTED makes every later ordinal one higher.
     */
    DISCOVERED, RESEARCHED, ICP_MATCH, QUALIFIED_FOR_OUTREACH, OUTREACH_READY, CONTACTED, RESPONDED, ENGAGED,
    /**
     * These six stages take ordinals 8 to 13, so READY_FOR_P44 is 13 and ranks above every
     * outreach stage in an ordinal comparison.
     */
    DISCOVERY, COMMERCIAL_FIT, DESIGN_PARTNER_PROPOSED, TERMS_DISCUSSION, AGREED_IN_PRINCIPLE, READY_FOR_P44,
    /**
     * The terminal stages take ordinals 14 to 16, above READY_FOR_P44. A check such as
     * stage.ordinal >= READY_FOR_P44.ordinal therefore also matches DISQUALIFIED, LOST and
     * DO_NOT_CONTACT unless they are excluded explicitly.
     */
    DISQUALIFIED, LOST, DO_NOT_CONTACT,
}

/** Whether a prospect may be contacted. */
@Serializable
enum class OutreachEligibility { NOT_EVALUATED, ELIGIBLE, INELIGIBLE, BLOCKED_COMPLIANCE, BLOCKED_DO_NOT_CONTACT }

/** Outreach state of a prospect. */
@Serializable
enum class OutreachStatus { NOT_READY, SENT }

/** Qualification of a prospect. */
@Serializable
enum class QualificationStatus { NOT_QUALIFIED, QUALIFIED, QUALIFIED_WITH_CONSTRAINTS }

/** Whether an organisation is independent of the seller. */
@Serializable
enum class IndependenceClassification { INDEPENDENT_EXTERNAL, SYNTHETIC }

/** Path by which express consent could be asked for. */
@Serializable
enum class ExpressConsentAcquisitionPath { NOT_AVAILABLE, AVAILABLE_PHONE_REQUEST_CONSENT, AVAILABLE_OTHER_LAWFUL_CHANNEL }

/** Strength of the consent evidence held for a prospect. */
@Serializable
enum class ConsentEvidenceStrength { PROVEN_EXPRESS, PROVEN_INFERRED, PROVEN_DEEMED, NOT_PROVEN, NONE }

/** Whether a prospect may lawfully be contacted. */
@Serializable
enum class LawfulContactability { CONTACTABLE_NOW, CONTACTABLE_AFTER_CONSENT_REQUEST, NOT_CONTACTABLE }

/** Latest consent status reported for a prospect. */
@Serializable
enum class ProspectConsentStatus { PROVEN_EXPRESS, PROVEN_INFERRED, PROVEN_DEEMED, NOT_PROVEN, UNKNOWN }

/** A prospect organisation in the acquisition pipeline. */
@Serializable
data class Prospect(
    val prospectId: String,
    val companyName: String,
    val domain: String,
    val country: String,
    val industry: String,
    val sizeEstimate: String?,
    val publicSignal: String?,
    val financePainHypothesis: String?,
    val decisionMakerRole: String?,
    val decisionMakerPublicContactSource: String?,
    val icpScore: Int,
    val confidence: Int,
    val independence: IndependenceClassification,
    val factClassification: FactClassification,
    val sourceReferences: List<String>,
    val sourceDate: String,
    val freshness: FactFreshness,
    val eligibility: OutreachEligibility,
    val outreachStatus: OutreachStatus,
    val stage: PipelineStage,
    val qualificationStatus: QualificationStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
    val expressConsentAcquisitionPath: ExpressConsentAcquisitionPath = ExpressConsentAcquisitionPath.NOT_AVAILABLE,
    val consentEvidenceStrength: ConsentEvidenceStrength = ConsentEvidenceStrength.NONE,
    val lawfulContactability: LawfulContactability = LawfulContactability.NOT_CONTACTABLE,
)

/** One move of a prospect between stages; a null [from] marks registration. */
@Serializable
data class PipelineTransition(
    val id: String,
    val prospectId: String,
    val from: PipelineStage?,
    val to: PipelineStage,
    val reason: String,
    val actor: String,
    val evidenceRef: String?,
    val occurredAt: Instant,
    val traceId: String,
)

/** Channel outreach goes through. */
@Serializable
enum class OutreachChannel { EMAIL }

/** Whether a channel is available and authorised. */
@Serializable
enum class ChannelAuthorisation { AVAILABLE_AUTHORISED, UNAVAILABLE }

/** One outreach attempt, sent or refused. */
@Serializable
data class OutreachRecord(
    val outreachId: String,
    val prospectId: String,
    val channel: OutreachChannel,
    val messageRef: String,
    val claimsManifestRef: String,
    val brandQaEvidence: String,
    val complianceReviewEvidence: String,
    val sent: Boolean,
    val sentAt: Instant?,
    val attestationReason: String?,
    val recordedAt: Instant,
    val traceId: String,
)

/** Status of an acquisition experiment. */
@Serializable
enum class AcquisitionExperimentStatus { DESIGNED, RUNNING }

/** An acquisition experiment over one channel and set of variants. */
@Serializable
data class AcquisitionExperiment(
    val experimentId: String,
    val channel: OutreachChannel,
    val icpVariant: String,
    val positioningVariant: String,
    val offerVariant: String,
    val messageVariant: String,
    val status: AcquisitionExperimentStatus,
    val openedAt: Instant,
    val traceId: String,
    val costUsd: Double = 0.0,
    val humanMinutes: Long = 0,
)

/** Status of one version of a legal pack. */
@Serializable
enum class LegalPackStatus { DRAFTED, IN_REVIEW, APPROVED }

/** One version of a legal pack. */
@Serializable
data class LegalPack(
    val packId: String,
    val version: Int,
    val topics: List<String>,
    val status: LegalPackStatus,
    val reviewEvidenceRef: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
)

/** Funnel counts and rates of the acquisition pipeline. */
@Serializable
data class AcquisitionDashboard(
    val prospectsDiscovered: Int,
    val prospectsScored: Int,
    val prospectsQualified: Int,
    val prospectsContacted: Int,
    val prospectsAnswered: Int,
    val prospectsReplied: Int,
    val discoveryCallsBooked: Int,
    val designPartnerOffersIssued: Int,
    val readyForP44: Int,
    val lostOpportunities: Int,
    val outreachReplyRate: Double,
    val qualificationSuccessRate: Double,
    val readyForP44Ratio: Double,
    val costPerLead: Double,
    val humanMinutes: Long,
    val autonomousActionRatio: Double,
)

// ---- mail channel -------------------------------------------------------------------------------

/** Transport security of a mail connection. */
@Serializable
enum class MailTransport { SMTP_TLS, SMTP_STARTTLS, IMAP_TLS, IMAP_STARTTLS }

/** Mailbox and server settings of one mail channel identity. */
@Serializable
data class ChannelConnectionConfig(
    val identityId: String,
    val mailboxAddress: String,
    val fromDisplayName: String,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpTransport: MailTransport,
    val imapHost: String,
    val imapPort: Int,
    val imapTransport: MailTransport,
)

/** An outbound commercial message to send. */
@Serializable
data class OutboundCommercialAction(
    val actionId: String,
    val recipient: String,
    val traceId: String,
    val missionCellId: String? = null,
)
