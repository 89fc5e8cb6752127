/*
 * Keeps prospective customer records moving through a fixed sales pipeline. Each change is stored
 * through AcquisitionRepository, and most changes also write an audit row through
 * CommercialRepository. registerProspect creates a record at DISCOVERED. transition moves it only
 * along the `legal` table, with extra gates before READY_FOR_P44, while markDoNotContact forces
 * the blocked stage directly. The eligibility and consent methods each reload the prospect by id,
 * derive a classification, and upsert a copy with a fresh updatedAt. scoreConsentContactability
 * reads the path that classifyExpressConsentPath stores, so classify first.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.ConsentEvidenceStrength
import app.shared.domain.ExpressConsentAcquisitionPath
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.IndependenceClassification
import app.shared.domain.LawfulContactability
import app.shared.domain.OutreachEligibility
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.PipelineTransition
import app.shared.domain.Prospect
import app.shared.domain.ProspectConsentStatus
import app.shared.domain.QualificationStatus

import kotlinx.datetime.Clock

import java.util.UUID

class ProspectRegistryService(
    private val repo: AcquisitionRepository,
    private val commercialRepo: CommercialRepository,
) {
    // ── pipeline state machine ──────────────────────────────────────────────
    private val legal: Map<PipelineStage, Set<PipelineStage>> = mapOf(
        PipelineStage.DISCOVERED to setOf(PipelineStage.RESEARCHED, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.RESEARCHED to setOf(PipelineStage.ICP_MATCH, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.ICP_MATCH to setOf(PipelineStage.QUALIFIED_FOR_OUTREACH, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.QUALIFIED_FOR_OUTREACH to setOf(PipelineStage.OUTREACH_READY, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.OUTREACH_READY to setOf(PipelineStage.CONTACTED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.CONTACTED to setOf(PipelineStage.RESPONDED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.RESPONDED to setOf(PipelineStage.ENGAGED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.ENGAGED to setOf(PipelineStage.DISCOVERY, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.DISCOVERY to setOf(PipelineStage.COMMERCIAL_FIT, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.COMMERCIAL_FIT to setOf(PipelineStage.DESIGN_PARTNER_PROPOSED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.DESIGN_PARTNER_PROPOSED to setOf(PipelineStage.TERMS_DISCUSSION, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.TERMS_DISCUSSION to setOf(PipelineStage.AGREED_IN_PRINCIPLE, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.AGREED_IN_PRINCIPLE to setOf(PipelineStage.READY_FOR_P44, PipelineStage.LOST),
        PipelineStage.READY_FOR_P44 to emptySet(),
        PipelineStage.DISQUALIFIED to emptySet(),
        PipelineStage.LOST to emptySet(),
        PipelineStage.DO_NOT_CONTACT to emptySet(),
    )

    /** Register a prospect. Duplicate domains are rejected; synthetic orgs are never prospects. */
    fun registerProspect(
        companyName: String,
        domain: String,
        country: String,
        industry: String,
        factClassification: FactClassification,
        sourceReferences: List<String>,
        sourceDate: String,
        independence: IndependenceClassification,
        sizeEstimate: String? = null,
        publicSignal: String? = null,
        financePainHypothesis: String? = null,
        decisionMakerRole: String? = null,
        decisionMakerPublicContactSource: String? = null,
        icpScore: Int = 0,
        confidence: Int = 0,
        actor: String = "operator",
        traceId: String = newId(),
    ): Prospect {
        // Both checks throw IllegalArgumentException before any repository access, so a rejected
        // call leaves nothing stored or audited.
        require(companyName.isNotBlank()) { "company name required" }
        require(independence != IndependenceClassification.SYNTHETIC) {
            "synthetic entities are not prospects"
        }
        // The duplicate lookup and the later upsert are separate repository calls, and the domain
        // is matched as passed in.
        if (repo.loadProspectByDomain(domain) != null) {
            throw DuplicateProspectException("domain $domain is already registered")
        }
        val now = Clock.System.now()
        // Every new prospect starts from the same defaults: CURRENT freshness, NOT_EVALUATED
        // eligibility, NOT_READY outreach, DISCOVERED stage, NOT_QUALIFIED. createdAt and
        // updatedAt share one instant, and icpScore and confidence are stored as given without
        // range checks.
        val p = Prospect(
            prospectId = newId(),
            companyName = companyName,
            domain = domain,
            country = country,
            industry = industry,
            sizeEstimate = sizeEstimate,
            publicSignal = publicSignal,
            financePainHypothesis = financePainHypothesis,
            decisionMakerRole = decisionMakerRole,
            decisionMakerPublicContactSource = decisionMakerPublicContactSource,
            icpScore = icpScore,
            confidence = confidence,
            independence = independence,
            factClassification = factClassification,
            sourceReferences = sourceReferences,
            sourceDate = sourceDate,
            freshness = FactFreshness.CURRENT,
            eligibility = OutreachEligibility.NOT_EVALUATED,
            outreachStatus = OutreachStatus.NOT_READY,
            stage = PipelineStage.DISCOVERED,
            qualificationStatus = QualificationStatus.NOT_QUALIFIED,
            createdAt = now,
            updatedAt = now,
            traceId = traceId,
        )
        repo.upsertProspect(p)
        // A null from-stage marks the creation row in the history, and it shares the prospect's
        // traceId so the two can be correlated.
        repo.insertTransition(PipelineTransition(newId(), p.prospectId, null, PipelineStage.DISCOVERED, "registered", actor, null, now, traceId))
        audit(p.prospectId, "PROSPECT_REGISTERED", "{\"domain\":\"$domain\"}")
        return p
    }

    /** Transition a prospect along the legal pipeline. DO_NOT_CONTACT is terminal. */
    fun transition(prospectId: String, to: PipelineStage, reason: String, actor: String, evidenceRef: String? = null, traceId: String = newId()): Prospect {
        // Only this method insists on a named actor. registerProspect defaults to "operator" and
        // markDoNotContact does not check.
        require(actor.isNotBlank()) { "pipeline transitions require an identified actor" }
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        val from = current.stage
        // A same-stage request returns the stored record without writing, auditing or re-running
        // the READY_FOR_P44 gates. This includes DO_NOT_CONTACT to DO_NOT_CONTACT, because this
        // check runs first.
        if (from == to) return current // idempotent
        // The table already gives DO_NOT_CONTACT no exits, so this check only supplies a clearer
        // message than the generic illegal-transition error.
        if (from == PipelineStage.DO_NOT_CONTACT) throw PipelineException("prospect $prospectId is DO_NOT_CONTACT; terminal")
        // A stage missing from the table counts as having no exits. For example, CONTACTED to
        // RESPONDED passes, but CONTACTED to ENGAGED throws "illegal transition CONTACTED ->
        // ENGAGED". AGREED_IN_PRINCIPLE lists no DO_NOT_CONTACT exit, so only markDoNotContact can
        // block it.
        if (to !in legal[from].orEmpty()) throw PipelineException("illegal transition $from -> $to")
        // READY_FOR_P44 requires a genuinely independent external organisation,
        // a passed qualification, and durable handoff evidence.
        if (to == PipelineStage.READY_FOR_P44) {
            // The gates run in order: independence, then qualification, then evidence. A failure
            // throws IllegalArgumentException, not PipelineException, before anything is written.
            require(current.independence == IndependenceClassification.INDEPENDENT_EXTERNAL) {
                "READY_FOR_P44 requires a genuinely independent external organisation"
            }
            require(current.qualificationStatus == QualificationStatus.QUALIFIED ||
                current.qualificationStatus == QualificationStatus.QUALIFIED_WITH_CONSTRAINTS) {
                "READY_FOR_P44 requires passed qualification"
            }
            require(!evidenceRef.isNullOrBlank()) { "READY_FOR_P44 requires durable handoff evidence" }
        }
        // updatedAt and the transition timestamp come from two separate Clock.System.now() calls,
        // so they can differ slightly.
        val updated = current.copy(stage = to, updatedAt = Clock.System.now())
        repo.upsertProspect(updated)
        // The transition row keeps the caller's evidenceRef, which is the durable handoff evidence
        // checked above when moving to READY_FOR_P44.
        repo.insertTransition(PipelineTransition(newId(), prospectId, from, to, reason, actor, evidenceRef, Clock.System.now(), traceId))
        audit(prospectId, "PIPELINE_TRANSITION", "{\"from\":\"$from\",\"to\":\"$to\"}")
        return updated
    }

    /** Do-not-contact is terminal; marking an already blocked prospect is a no-op. */
    fun markDoNotContact(prospectId: String, reason: String, actor: String) {
        // The `legal` table is not consulted, so any stage, including LOST or READY_FOR_P44, can
        // be moved to DO_NOT_CONTACT. Eligibility is set to BLOCKED_DO_NOT_CONTACT in the same
        // write. This method writes no audit row, and its transition row gets a new traceId rather
        // than a caller-supplied one.
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        if (current.stage == PipelineStage.DO_NOT_CONTACT) return
        val updated = current.copy(stage = PipelineStage.DO_NOT_CONTACT, eligibility = OutreachEligibility.BLOCKED_DO_NOT_CONTACT, updatedAt = Clock.System.now())
        repo.upsertProspect(updated)
        repo.insertTransition(PipelineTransition(newId(), prospectId, current.stage, PipelineStage.DO_NOT_CONTACT, reason, actor, null, Clock.System.now(), newId()))
    }

    fun evaluateOutreachEligibility(prospectId: String, complianceChecked: Boolean): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // The first matching branch wins. For example, a DO_NOT_CONTACT prospect with
        // complianceChecked false yields BLOCKED_DO_NOT_CONTACT, not BLOCKED_COMPLIANCE.
        val eligibility = when {
            current.stage == PipelineStage.DO_NOT_CONTACT -> OutreachEligibility.BLOCKED_DO_NOT_CONTACT
            !complianceChecked -> OutreachEligibility.BLOCKED_COMPLIANCE
            current.independence != IndependenceClassification.INDEPENDENT_EXTERNAL -> OutreachEligibility.INELIGIBLE
            // ordinal compares declaration positions, so the outcome for each stage depends on
            // where it is declared in PipelineStage, not on the `legal` table.
            current.stage.ordinal < PipelineStage.QUALIFIED_FOR_OUTREACH.ordinal -> OutreachEligibility.INELIGIBLE
            else -> OutreachEligibility.ELIGIBLE
        }
        // Only eligibility and updatedAt change here, and no transition or audit row is written.
        val updated = current.copy(eligibility = eligibility, updatedAt = Clock.System.now())
        repo.upsertProspect(updated)
        return updated
    }


    // ── Consent acquisition lane ─────────────────────────────────────────────
    // classifyExpressConsentPath: independent external org with a public contact source => path available.
    fun classifyExpressConsentPath(prospectId: String): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // Two different routes end in NOT_AVAILABLE: a non-independent organisation, or an
        // independent one whose contact source is null or blank, for example "". This method never
        // assigns AVAILABLE_OTHER_LAWFUL_CHANNEL.
        val path = if (current.independence != IndependenceClassification.INDEPENDENT_EXTERNAL) {
            ExpressConsentAcquisitionPath.NOT_AVAILABLE
        } else if (!current.decisionMakerPublicContactSource.isNullOrBlank()) {
            ExpressConsentAcquisitionPath.AVAILABLE_PHONE_REQUEST_CONSENT
        } else {
            ExpressConsentAcquisitionPath.NOT_AVAILABLE
        }
        val updated = current.copy(expressConsentAcquisitionPath = path, updatedAt = Clock.System.now())
        repo.upsertProspect(updated)
        // The payload here is the bare enum name rather than the JSON object used by registration
        // and transition audits.
        audit(prospectId, "express_consent_path_classified", path.name)
        return updated
    }

    fun scoreConsentContactability(prospectId: String, latestConsentStatus: ProspectConsentStatus): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // As a when-expression over an enum with no else branch, adding a ProspectConsentStatus
        // value will not compile until it is mapped here.
        val strength = when (latestConsentStatus) {
            ProspectConsentStatus.PROVEN_EXPRESS -> ConsentEvidenceStrength.PROVEN_EXPRESS
            ProspectConsentStatus.PROVEN_INFERRED -> ConsentEvidenceStrength.PROVEN_INFERRED
            ProspectConsentStatus.PROVEN_DEEMED -> ConsentEvidenceStrength.PROVEN_DEEMED
            ProspectConsentStatus.NOT_PROVEN -> ConsentEvidenceStrength.NOT_PROVEN
            ProspectConsentStatus.UNKNOWN -> ConsentEvidenceStrength.NONE
        }
        // Any proven evidence, whether express, inferred or deemed, makes the prospect contactable
        // now regardless of stage or eligibility. Otherwise the stored acquisition path decides.
        // For example, NOT_PROVEN with AVAILABLE_PHONE_REQUEST_CONSENT gives
        // CONTACTABLE_AFTER_CONSENT_REQUEST, and with NOT_AVAILABLE gives NOT_CONTACTABLE.
        val contactability = when {
            strength == ConsentEvidenceStrength.PROVEN_EXPRESS
                -> LawfulContactability.CONTACTABLE_NOW
            strength == ConsentEvidenceStrength.PROVEN_INFERRED || strength == ConsentEvidenceStrength.PROVEN_DEEMED
                -> LawfulContactability.CONTACTABLE_NOW
            current.expressConsentAcquisitionPath == ExpressConsentAcquisitionPath.AVAILABLE_PHONE_REQUEST_CONSENT
                || current.expressConsentAcquisitionPath == ExpressConsentAcquisitionPath.AVAILABLE_OTHER_LAWFUL_CHANNEL
                -> LawfulContactability.CONTACTABLE_AFTER_CONSENT_REQUEST
            else -> LawfulContactability.NOT_CONTACTABLE
        }
        val updated = current.copy(
            consentEvidenceStrength = strength,
            lawfulContactability = contactability,
            updatedAt = Clock.System.now(),
        )
        repo.upsertProspect(updated)
        // The payload pairs both results, for example
        // "NOT_PROVEN/CONTACTABLE_AFTER_CONSENT_REQUEST".
        audit(prospectId, "consent_contactability_scored", "${strength.name}/${contactability.name}")
        return updated
    }

    /**
     * These read-only accessors write nothing. Only the single-prospect lookup throws for an
     * unknown id.
     */
    fun prospect(prospectId: String): Prospect = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
    /**
     * The stage filter reaches the repository as the enum name string, or as null when no stage is
     * given.
     */
    fun prospects(stage: PipelineStage? = null): List<Prospect> = repo.loadProspects(stage?.name)
    fun transitions(prospectId: String): List<PipelineTransition> = repo.loadTransitions(prospectId)

    private fun audit(prospectId: String, eventType: String, payload: String) {
        // Every audit row from this service uses the "acquisition" source and the "prospect"
        // entity type, keyed by prospectId.
        commercialRepo.insertCommercialAudit("acquisition", eventType, "prospect", prospectId, payload)
    }

    /**
     * Random UUID strings serve as prospect ids, transition ids and default trace ids alike.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
