/*
 * Creates acquisition experiments and applies caller-supplied changes to them, saving each result
 * through the repository's upsert. A new experiment starts in DESIGNED status with a fresh random
 * id. Later changes go through recordProgress, which reads the stored record, passes it to the
 * update function and writes back whatever that function returns.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.AcquisitionExperiment
import app.shared.domain.AcquisitionExperimentStatus
import app.shared.domain.OutreachChannel
import java.util.UUID
import kotlinx.datetime.Clock

/** Designs + records acquisition experiments. */
class AcquisitionExperimentService(private val repo: AcquisitionRepository) {

    /**
     * traceId and experimentId come from two separate random UUIDs unless the caller passes a
     * traceId.
     */
    fun openExperiment(
        channel: OutreachChannel,
        icpVariant: String,
        positioningVariant: String,
        offerVariant: String,
        messageVariant: String,
        traceId: String = UUID.randomUUID().toString(),
    ): AcquisitionExperiment {
        val experiment = AcquisitionExperiment(
            experimentId = UUID.randomUUID().toString(),
            channel = channel,
            icpVariant = icpVariant,
            positioningVariant = positioningVariant,
            offerVariant = offerVariant,
            messageVariant = messageVariant,
            status = AcquisitionExperimentStatus.DESIGNED, openedAt = Clock.System.now(), traceId = traceId,
        )
        repo.upsertExperiment(experiment)
        return experiment
    }

    fun recordProgress(experimentId: String, update: (AcquisitionExperiment) -> AcquisitionExperiment): AcquisitionExperiment {
        // Loads every experiment and scans for the id, so a missing id and an id stored twice both
        // make singleOrNull return null and raise IllegalArgumentException.
        val current = repo.loadExperiments().singleOrNull { it.experimentId == experimentId }
            ?: throw IllegalArgumentException("unknown experiment: $experimentId")
        // The update function is given the stored record, and its return value is saved unchanged.
        val updated = update(current)
        repo.upsertExperiment(updated)
        return updated
    }

    fun experiments(): List<AcquisitionExperiment> = repo.loadExperiments()
}
