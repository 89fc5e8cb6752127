/*
 * Tests the acquisition services on one temporary database per test instance, all sharing the same
 * AcquisitionRepository and ProspectRegistryService. The first test walks a prospect along the
 * pipeline and checks the refusals; the second routes outreach attempts through OutreachGovernor
 * with a channel authorisation the test can toggle, then reads the dashboard and the
 * outreach_record table. The third checks that experiments and legal packs keep their progress and
 * review history.
 */
package app.host.module.acquisition

import app.host.acquisition.AcquisitionDashboardService
import app.host.acquisition.AcquisitionExperimentService
import app.host.acquisition.ClaimsDisciplineValidator
import app.host.acquisition.DuplicateProspectException
import app.host.acquisition.LegalPackService
import app.host.acquisition.OutreachGovernor
import app.host.acquisition.PipelineException
import app.host.acquisition.ProspectRegistryService
import app.host.module.tempDb
import app.host.persistence.AcquisitionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.AcquisitionExperimentStatus
import app.shared.domain.ChannelAuthorisation
import app.shared.domain.FactClassification
import app.shared.domain.IndependenceClassification
import app.shared.domain.LawfulContactability
import app.shared.domain.LegalPackStatus
import app.shared.domain.OutreachChannel
import app.shared.domain.OutreachEligibility
import app.shared.domain.PipelineStage
import app.shared.domain.ProspectConsentStatus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AcquisitionServicesTest {
    private val db = tempDb()
    private val repo = AcquisitionRepository(db)
    private val registry = ProspectRegistryService(repo, CommercialRepository(db))

    /**
     * Registers a prospect with fixed company data and a verified fact source; only the domain and
     * independence class vary, so duplicates are detected by domain.
     */
    private fun register(domain: String, independence: IndependenceClassification = IndependenceClassification.INDEPENDENT_EXTERNAL) =
        registry.registerProspect("Co $domain", domain, "GB", "accounting", FactClassification.VERIFIED_FACT, listOf("companies-house"), "2026-01-01", independence,
            decisionMakerPublicContactSource = "website")

    /**
     * Applies each stage in order as a separate transition with the same reason and actor.
     */
    private fun advance(id: String, vararg stages: PipelineStage) = stages.forEach { registry.transition(id, it, "research", "operator") }

    @Test
    fun `prospects move only along the pipeline and refusals hold`() {
        val p = register("a.example")
        assertFailsWith<DuplicateProspectException> { register("a.example") }
        // A SYNTHETIC independence class is refused outright.
        assertFailsWith<IllegalArgumentException> { register("s.example", IndependenceClassification.SYNTHETIC) }
        // A freshly registered prospect cannot jump straight to CONTACTED.
        assertFailsWith<PipelineException> { registry.transition(p.prospectId, PipelineStage.CONTACTED, "skip", "operator") }
        advance(p.prospectId, PipelineStage.RESEARCHED, PipelineStage.ICP_MATCH)
        // Three transitions are recorded here, although only two advances were made.
        assertEquals(3, registry.transitions(p.prospectId).size)
        registry.markDoNotContact(p.prospectId, "asked", "operator")
        // Do-not-contact blocks eligibility even when the second argument is true.
        assertEquals(OutreachEligibility.BLOCKED_DO_NOT_CONTACT, registry.evaluateOutreachEligibility(p.prospectId, true).eligibility)
        // Once marked do-not-contact, the prospect cannot move further along the pipeline.
        assertFailsWith<PipelineException> { registry.transition(p.prospectId, PipelineStage.QUALIFIED_FOR_OUTREACH, "again", "operator") }

        val consent = register("c.example")
        registry.classifyExpressConsentPath(consent.prospectId)
        // With consent still UNKNOWN, a prospect on the express-consent path is contactable only
        // after a consent request.
        assertEquals(LawfulContactability.CONTACTABLE_AFTER_CONSENT_REQUEST,
            registry.scoreConsentContactability(consent.prospectId, ProspectConsentStatus.UNKNOWN).lawfulContactability)
    }

    @Test
    fun `outreach is sent only when every gate passes, and each attempt is recorded`() {
        // The governor's lambda reads this var on every attempt, so reassigning it switches the
        // channel's authorisation between calls.
        var authorised = ChannelAuthorisation.AVAILABLE_AUTHORISED
        val governor = OutreachGovernor(repo, ClaimsDisciplineValidator(), registry) { authorised }
        val p = register("b.example")
        advance(p.prospectId, PipelineStage.RESEARCHED, PipelineStage.ICP_MATCH, PipelineStage.QUALIFIED_FOR_OUTREACH, PipelineStage.OUTREACH_READY)

        // With the boolean argument false, the attempt is not sent.
        assertFalse(governor.attemptOutreach(p.prospectId, OutreachChannel.EMAIL, "Intro", false, "qa-1").sent)
        // Claim wording such as "Guaranteed 100% savings" is reported through attestationReason,
        // which begins "claims violations".
        val claims = governor.attemptOutreach(p.prospectId, OutreachChannel.EMAIL, "Guaranteed 100% savings", true, "qa-1")
        assertTrue(claims.attestationReason!!.startsWith("claims violations"))
        // "#1" is flagged as a superlative.
        assertEquals(listOf("superlative"), ClaimsDisciplineValidator().validate("The #1 ledger").violations)
        authorised = ChannelAuthorisation.UNAVAILABLE
        // With the channel unavailable, the attempt is not sent, even though everything else
        // passes.
        assertFalse(governor.attemptOutreach(p.prospectId, OutreachChannel.EMAIL, "Intro", true, "qa-1").sent)
        authorised = ChannelAuthorisation.AVAILABLE_AUTHORISED
        val sent = governor.attemptOutreach(p.prospectId, OutreachChannel.EMAIL, "Intro", true, "qa-1")
        assertTrue(sent.sent)
        // A successful send moves an OUTREACH_READY prospect to CONTACTED.
        assertEquals(PipelineStage.CONTACTED, registry.prospect(p.prospectId).stage)
        // Four rows for four attempts: the three refusals and the one send are all recorded.
        assertEquals(4, db.withConnection { c -> c.createStatement().use { it.executeQuery("SELECT COUNT(*) FROM outreach_record").use { rs -> rs.next(); rs.getInt(1) } } })

        val dashboard = AcquisitionDashboardService(repo).dashboard()
        // One prospect discovered and one contacted, since only b.example was registered in this
        // test.
        assertEquals(listOf(1, 1), listOf(dashboard.prospectsDiscovered, dashboard.prospectsContacted))

        advance(p.prospectId, PipelineStage.RESPONDED)
        assertTrue(governor.attemptOutreach(p.prospectId, OutreachChannel.EMAIL, "Follow-up", true, "qa-1").sent)
        // A follow-up to a prospect that has already responded is sent, but its stage stays
        // RESPONDED rather than going back to CONTACTED.
        assertEquals(PipelineStage.RESPONDED, registry.prospect(p.prospectId).stage)
        val qualified = register("q.example")
        advance(qualified.prospectId, PipelineStage.RESEARCHED, PipelineStage.ICP_MATCH, PipelineStage.QUALIFIED_FOR_OUTREACH)
        // A prospect left at QUALIFIED_FOR_OUTREACH, never marked OUTREACH_READY, can still be
        // sent to and moves to CONTACTED.
        assertTrue(governor.attemptOutreach(qualified.prospectId, OutreachChannel.EMAIL, "Intro", true, "qa-1").sent)
        assertEquals(PipelineStage.CONTACTED, registry.prospect(qualified.prospectId).stage)
    }

    @Test
    fun `experiments and legal packs keep their history`() {
        val experiments = AcquisitionExperimentService(repo)
        val e = experiments.openExperiment(OutreachChannel.EMAIL, "smb", "cfo", "pilot", "v1")
        // recordProgress takes a transform of the stored experiment; here it sets RUNNING with a
        // cost of 30.0.
        experiments.recordProgress(e.experimentId) { it.copy(status = AcquisitionExperimentStatus.RUNNING, costUsd = 30.0) }
        assertEquals(AcquisitionExperimentStatus.RUNNING, experiments.experiments().single().status)
        register("d.example"); register("e.example")
        // 30.0 spent over the two prospects registered just above gives 15.0 per lead.
        assertEquals(15.0, AcquisitionDashboardService(repo).dashboard().costPerLead)

        val packs = LegalPackService(repo)
        packs.createDraft("uk-gdpr", listOf("privacy", "pecr"))
        packs.advance("uk-gdpr", LegalPackStatus.IN_REVIEW, "review:1")
        val approved = packs.advance("uk-gdpr", LegalPackStatus.APPROVED)
        // Draft, review and approval each produce a version, so the approved pack is version 3.
        assertEquals(3, approved.version)
        // Approval is given no evidence reference, yet the reference from the review step is still
        // on the current pack.
        assertEquals("review:1", packs.current("uk-gdpr")!!.reviewEvidenceRef)
    }
}
