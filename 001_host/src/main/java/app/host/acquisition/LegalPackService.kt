/*
 * Keeps each legal pack as an append-only version history. Every change inserts a new LegalPack
 * record instead of altering the previous one, and reads return the latest version for a pack id.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.LegalPack
import app.shared.domain.LegalPackStatus
import java.util.UUID
import kotlinx.datetime.Clock

/** Drafts legal packs and advances them through their statuses, one new version per step. */
class LegalPackService(private val repo: AcquisitionRepository) {

    /**
     * Starts the history at version 1 with DRAFTED status and identical created and updated times.
     */
    fun createDraft(packId: String, topics: List<String>): LegalPack {
        val now = Clock.System.now()
        val pack = LegalPack(
            packId = packId,
            version = 1,
            topics = topics,
            status = LegalPackStatus.DRAFTED,
            reviewEvidenceRef = null,
            createdAt = now,
            updatedAt = now,
            traceId = UUID.randomUUID().toString(),
        )
        repo.insertLegalPack(pack)
        return pack
    }

    /**
     * Any target status is accepted, including the current one.
     */
    fun advance(packId: String, to: LegalPackStatus, reviewEvidenceRef: String? = null): LegalPack {
        val current = repo.loadLatestLegalPack(packId)
            ?: throw IllegalArgumentException("unknown legal pack: $packId")
        // Carries topics and createdAt forward and raises the version by one, for example 3
        // becomes 4. A null reviewEvidenceRef keeps the previous reference, so evidence cannot be
        // cleared this way. Each version gets a fresh trace id.
        val next = LegalPack(
            packId = packId,
            version = current.version + 1,
            topics = current.topics,
            status = to,
            reviewEvidenceRef = reviewEvidenceRef ?: current.reviewEvidenceRef,
            createdAt = current.createdAt,
            updatedAt = Clock.System.now(),
            traceId = UUID.randomUUID().toString(),
        )
        repo.insertLegalPack(next)
        return next
    }

    fun current(packId: String): LegalPack? = repo.loadLatestLegalPack(packId)
}
