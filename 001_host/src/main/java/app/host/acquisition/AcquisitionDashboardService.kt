/*
 * Builds a dashboard snapshot by loading every prospect and experiment from the repository and
 * counting prospects at each funnel step. Most funnel counts compare a prospect's PipelineStage
 * ordinal with a threshold stage, so they depend on the enum's declaration order, and they skip
 * the terminal-negative stages. Each rate falls back to 0.0 when its denominator is zero.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.AcquisitionDashboard
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.QualificationStatus

/** The acquisition dashboard. */
class AcquisitionDashboardService(private val repo: AcquisitionRepository) {

    // Stages that end a prospect without progress; excluded from the funnel counts.
    private val terminalNegative = setOf(PipelineStage.DISQUALIFIED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT)

    /**
     * The autonomy ratio is not computed here; it is copied into the result unchanged and defaults
     * to 0.0.
     */
    fun dashboard(autonomyRatio: Double = 0.0): AcquisitionDashboard {
        val prospects = repo.loadProspects()
        // A prospect counts as contacted if its outreach was SENT, even at a terminal-negative
        // stage, or if its stage is CONTACTED or later in enum order and not terminal-negative.
        val contacted = prospects.count { it.outreachStatus == OutreachStatus.SENT ||
            (it.stage.ordinal >= PipelineStage.CONTACTED.ordinal && it.stage !in terminalNegative) }
        val responded = prospects.count { it.stage.ordinal >= PipelineStage.RESPONDED.ordinal && it.stage !in terminalNegative }
        // Qualification is judged by status alone, whatever the pipeline stage, so a lost or
        // disqualified prospect can still be counted here.
        val qualified = prospects.count { it.qualificationStatus == QualificationStatus.QUALIFIED ||
            it.qualificationStatus == QualificationStatus.QUALIFIED_WITH_CONSTRAINTS }
        val readyForP44 = prospects.count { it.stage == PipelineStage.READY_FOR_P44 }
        // Counts LOST and DISQUALIFIED but not DO_NOT_CONTACT.
        val lost = prospects.count { it.stage == PipelineStage.LOST || it.stage == PipelineStage.DISQUALIFIED }
        val offersIssued = prospects.count { it.stage.ordinal >= PipelineStage.DESIGN_PARTNER_PROPOSED.ordinal && it.stage !in terminalNegative }
        val experiments = repo.loadExperiments()
        val totalCost = experiments.sumOf { it.costUsd }
        val totalHuman = experiments.sumOf { it.humanMinutes }
        // Example: 10 prospects, 4 contacted, 1 responded, 2 qualified and 30.0 USD of experiment
        // cost give a reply rate of 0.25, a qualification rate of 0.2 and a cost per lead of 3.0,
        // because cost is spread over all prospects.
        return AcquisitionDashboard(
            prospectsDiscovered = prospects.size,
            prospectsScored = prospects.size,
            prospectsQualified = qualified,
            prospectsContacted = contacted,
            prospectsAnswered = responded,
            prospectsReplied = responded,
            discoveryCallsBooked = prospects.count { it.stage.ordinal >= PipelineStage.DISCOVERY.ordinal && it.stage !in terminalNegative },
            designPartnerOffersIssued = offersIssued,
            readyForP44 = readyForP44,
            lostOpportunities = lost,
            outreachReplyRate = if (contacted == 0) 0.0 else responded.toDouble() / contacted,
            qualificationSuccessRate = if (prospects.isEmpty()) 0.0 else qualified.toDouble() / prospects.size,
            readyForP44Ratio = if (prospects.isEmpty()) 0.0 else readyForP44.toDouble() / prospects.size,
            costPerLead = if (prospects.isEmpty()) 0.0 else totalCost / prospects.size,
            humanMinutes = totalHuman,
            autonomousActionRatio = autonomyRatio,
        )
    }
}
