package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.ChannelAuthorisation
import app.shared.domain.OutreachChannel
import app.shared.domain.OutreachEligibility
import app.shared.domain.OutreachRecord
import app.shared.domain.PipelineStage
import app.shared.domain.Prospect

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Governed outreach (campaign pillar feeding the pipeline).
 *
 * No outreach is sent until EVERY required check passes:
 *   1. prospect OutreachEligibility == ELIGIBLE
 *   2. messageText passes ClaimsDisciplineValidator
 *   3. brand-QA reference present
 *   4. channel is AVAILABLE_AUTHORISED
 *
 * Every attempt is recorded, whether it was sent or refused.
 */
class OutreachGovernor(
    private val repo: AcquisitionRepository,
    private val claims: ClaimsDisciplineValidator,
    private val registry: ProspectRegistryService,
    /** Reports whether a channel is currently authorised. */
    private val channelAuthorisation: (OutreachChannel) -> ChannelAuthorisation
) {
    /**
     * Attempts outreach. [complianceChecked] is passed to the eligibility evaluation.
     * Returns the recorded OutreachRecord (sent=false with attestationReason when refused).
     */
    fun attemptOutreach(
        prospectId: String,
        channel: OutreachChannel,
        messageRef: String,
        complianceChecked: Boolean,
        brandQaRef: String,
        traceId: String = UUID.randomUUID().toString()
    ): OutreachRecord {
        // A blank reference throws before any lookup, so that attempt leaves no OutreachRecord.
        require(brandQaRef.isNotBlank()) { "brand QA evidence is required" }

        // 1) eligibility
        val prospect: Prospect = registry.evaluateOutreachEligibility(prospectId, complianceChecked)

        // 2) claims discipline
        val claimCheck = claims.validate(messageRef)

        val eligible = prospect.eligibility == OutreachEligibility.ELIGIBLE

        // 3) channel authorisation is only consulted once the earlier gates pass
        val reason: String? = when {
            !eligible -> "outreach eligibility: ${prospect.eligibility}"
            !claimCheck.allowed -> "claims violations: ${claimCheck.violations.joinToString(",")}"
            // Branches are tried in order, so only the first failing gate is reported, and the
            // channel is queried only when eligibility and claims both pass.
            channelAuthorisation(channel) != ChannelAuthorisation.AVAILABLE_AUTHORISED ->
                "channel $channel is not authorised/available"
            else -> null
        }
        val sent = reason == null

        // Claims are validated even for ineligible prospects, so claimsManifestRef always reflects
        // the claims result. messageRef is cut to 200 characters, and sentAt stays null when
        // refused.
        val record = OutreachRecord(
            outreachId = UUID.randomUUID().toString(),
            prospectId = prospectId,
            channel = channel,
            messageRef = messageRef.take(200),
            claimsManifestRef = if (claimCheck.allowed) "claims-ok:$traceId" else "claims-denied:$traceId",
            brandQaEvidence = brandQaRef,
            complianceReviewEvidence = if (complianceChecked) "compliance-ok" else "compliance-missing",
            sent = sent,
            sentAt = if (sent) Clock.System.now() else null,
            attestationReason = reason,
            recordedAt = Clock.System.now(),
            traceId = traceId
        )
        // Refused attempts are stored too, with their attestationReason.
        repo.insertOutreach(record)

        // Advance the pipeline only when the outreach was sent to a prospect not yet CONTACTED; one
        // still QUALIFIED_FOR_OUTREACH passes OUTREACH_READY, and a later stage keeps its place.
        if (record.sent && prospect.stage.ordinal < PipelineStage.CONTACTED.ordinal) {
            // The transition's trace is the outreachId, not traceId.
            if (prospect.stage == PipelineStage.QUALIFIED_FOR_OUTREACH) {
                registry.transition(prospectId, PipelineStage.OUTREACH_READY, "outreach sent", "operator", traceId = record.outreachId)
            }
            registry.transition(
                prospectId = prospectId,
                to = PipelineStage.CONTACTED,
                reason = "outreach sent",
                actor = "operator",
                traceId = record.outreachId
            )
        }
        return record
    }
}
