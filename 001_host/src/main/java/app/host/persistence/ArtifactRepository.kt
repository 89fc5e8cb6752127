/*
 * Persists artifact workflow records through JDBC, writing each record both as a JSON document and
 * as a few flat columns used to filter and sort. Every insert binds the flat columns from the
 * record's fields and then serializes the whole record into the last column. Every load filters on
 * those columns but decodes only the JSON column, so the column copies are never read back. One
 * shared Json configuration serves both directions, so the written and read shapes must stay
 * compatible. Single loads return null when nothing matches, and list loads return an empty list.
 */
package app.host.persistence

import app.shared.domain.ArtifactFeedback
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.GoldStandardEntry
import app.shared.domain.RenderedArtifact
import kotlinx.serialization.json.Json

/**
 * JDBC persistence for artifact system entities. Each row stores the entity
 * as JSON alongside indexed columns for query filtering.
 */
class ArtifactRepository(private val db: Database) {
    /**
     * encodeDefaults writes properties even when they equal their defaults, so stored JSON holds
     * every field explicitly. ignoreUnknownKeys lets stored JSON carrying keys the class no longer
     * declares still decode instead of throwing.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // --- Specification ---

    fun insertSpecification(spec: ArtifactSpecification): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO artifact_specification(specification_id, tenant_id, artifact_class,
               audience, created_by, created_at, specification_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, spec.specificationId)
            // Bind positions must follow the column order in the INSERT text; the JSON bound last
            // repeats these values along with the rest of the record.
            ps.setString(2, spec.tenantId)
            ps.setString(3, spec.artifactClass)
            // Only audience.name goes into the column; the full audience value survives only
            // inside the JSON.
            ps.setString(4, spec.audience.name)
            ps.setString(5, spec.createdBy)
            // createdAt is stored as its toString text, so any ordering or comparison on this
            // column is textual.
            ps.setString(6, spec.createdAt.toString())
            ps.setString(7, json.encodeToString(ArtifactSpecification.serializer(), spec))
            // Returns the affected-row count from executeUpdate, normally 1 for a single-row
            // insert.
            ps.executeUpdate()
        }
    }

    /**
     * Filters on tenant_id as well as the id, so a specification id belonging to another tenant
     * yields null rather than that row.
     */
    fun loadSpecification(tenantId: String, specificationId: String): ArtifactSpecification? = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT specification_json FROM artifact_specification WHERE tenant_id = ? AND specification_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, specificationId)
            // Reads at most the first matching row; no row gives null, and a malformed JSON value
            // makes decoding throw.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ArtifactSpecification.serializer(), rs.getString(1)) else null
            }
        }
    }

    // --- Rendered artifact ---

    fun insertRenderedArtifact(artifact: RenderedArtifact): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO rendered_artifact(rendered_artifact_id, specification_id, tenant_id,
               renderer_id, content_hash, rendered_at, artifact_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, artifact.renderedArtifactId)
            ps.setString(2, artifact.specificationId)
            ps.setString(3, artifact.tenantId)
            ps.setString(4, artifact.rendererId)
            // The content hash is copied to its own column for filtering; the JSON also contains
            // it.
            ps.setString(5, artifact.contentHash)
            ps.setString(6, artifact.renderedAt.toString())
            ps.setString(7, json.encodeToString(RenderedArtifact.serializer(), artifact))
            ps.executeUpdate()
        }
    }

    /**
     * Tenant-scoped like loadSpecification: the id alone is not enough to fetch the artifact.
     */
    fun loadRenderedArtifact(tenantId: String, renderedArtifactId: String): RenderedArtifact? = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT artifact_json FROM rendered_artifact WHERE tenant_id = ? AND rendered_artifact_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(RenderedArtifact.serializer(), rs.getString(1)) else null
            }
        }
    }

    // --- Review ---

    fun insertReview(review: ArtifactReviewReport): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO artifact_review(review_id, rendered_artifact_id, tenant_id, reviewer_id,
               creator_id, reviewed_at, review_json) VALUES(?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, review.reviewId)
            ps.setString(2, review.renderedArtifactId)
            ps.setString(3, review.tenantId)
            ps.setString(4, review.reviewerId)
            ps.setString(5, review.creatorId)
            // loadReviews sorts on this text column, so order follows the characters of toString,
            // which matches time order only while every stored value has the same format.
            ps.setString(6, review.reviewedAt.toString())
            ps.setString(7, json.encodeToString(ArtifactReviewReport.serializer(), review))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every review for the artifact within the tenant, oldest first by reviewed_at; an
     * unknown artifact or tenant gives an empty list.
     */
    fun loadReviews(tenantId: String, renderedArtifactId: String): List<ArtifactReviewReport> = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT review_json FROM artifact_review WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY reviewed_at ASC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList {
                    // Rows are appended in result-set order, so the list keeps the SQL ordering.
                    while (rs.next()) {
                        add(json.decodeFromString(ArtifactReviewReport.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // --- Quality score ---

    fun insertQualityScore(score: ArtifactQualityScore): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO artifact_quality_score(score_id, rendered_artifact_id, tenant_id,
               policy_id, policy_version, aggregate, scored_at, score_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, score.scoreId)
            ps.setString(2, score.renderedArtifactId)
            ps.setString(3, score.tenantId)
            ps.setString(4, score.policyId)
            // Version and aggregate are bound as integers, so numeric filters and sorts on these
            // columns behave as numbers.
            ps.setInt(5, score.policyVersion)
            ps.setInt(6, score.aggregate)
            ps.setString(7, score.scoredAt.toString())
            ps.setString(8, json.encodeToString(ArtifactQualityScore.serializer(), score))
            ps.executeUpdate()
        }
    }

    /**
     * Picks the single row with the greatest scored_at text. When two scores share a scored_at
     * value, which one is returned is left to the database.
     */
    fun loadLatestQualityScore(tenantId: String, renderedArtifactId: String): ArtifactQualityScore? = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT score_json FROM artifact_quality_score
               WHERE tenant_id = ? AND rendered_artifact_id = ?
               ORDER BY scored_at DESC LIMIT 1""".trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ArtifactQualityScore.serializer(), rs.getString(1)) else null
            }
        }
    }

    // --- Release ---

    fun insertRelease(release: ArtifactReleaseRecord): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO artifact_release(release_id, rendered_artifact_id, tenant_id, decision,
               aggregate_score, decided_by, decided_at, release_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, release.releaseId)
            ps.setString(2, release.renderedArtifactId)
            ps.setString(3, release.tenantId)
            // The decision is stored by its name; the full record, including aggregateScore, also
            // sits in the JSON.
            ps.setString(4, release.decision.name)
            ps.setInt(5, release.aggregateScore)
            ps.setString(6, release.decidedBy)
            ps.setString(7, release.decidedAt.toString())
            ps.setString(8, json.encodeToString(ArtifactReleaseRecord.serializer(), release))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the whole release history for the artifact in the tenant, oldest decision first, or
     * an empty list.
     */
    fun loadReleases(tenantId: String, renderedArtifactId: String): List<ArtifactReleaseRecord> = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT release_json FROM artifact_release WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY decided_at ASC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(json.decodeFromString(ArtifactReleaseRecord.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // --- Gold standard ---

    fun insertGoldStandard(entry: GoldStandardEntry): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO gold_standard(gold_standard_id, version, artifact_class, status,
               created_at, entry_json) VALUES(?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, entry.goldStandardId)
            // Gold standard rows carry no tenant column; the pair of goldStandardId and version
            // identifies a row.
            ps.setInt(2, entry.version)
            ps.setString(3, entry.artifactClass)
            // Status is copied to a column so that updateGoldStandard can change it without
            // rewriting the other columns.
            ps.setString(4, entry.status.name)
            ps.setString(5, entry.createdAt.toString())
            ps.setString(6, json.encodeToString(GoldStandardEntry.serializer(), entry))
            ps.executeUpdate()
        }
    }

    /**
     * Rewrites only status and entry_json on the row matching id and version. Other changed fields
     * reach the JSON but not their columns. Returns 0 when no such row exists, so nothing is
     * inserted.
     */
    fun updateGoldStandard(entry: GoldStandardEntry): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """UPDATE gold_standard SET status = ?, entry_json = ?
               WHERE gold_standard_id = ? AND version = ?""".trimIndent(),
        ).use { ps ->
            ps.setString(1, entry.status.name)
            // The whole entry is re-serialized, replacing the stored JSON completely rather than
            // merging fields.
            ps.setString(2, json.encodeToString(GoldStandardEntry.serializer(), entry))
            ps.setString(3, entry.goldStandardId)
            ps.setInt(4, entry.version)
            // The row count lets callers tell whether the targeted version was present.
            ps.executeUpdate()
        }
    }

    /**
     * Loads one exact version with no tenant filter; a missing version gives null, never a
     * neighbouring version.
     */
    fun loadGoldStandard(goldStandardId: String, version: Int): GoldStandardEntry? = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT entry_json FROM gold_standard WHERE gold_standard_id = ? AND version = ?",
        ).use { ps ->
            ps.setString(1, goldStandardId)
            ps.setInt(2, version)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(GoldStandardEntry.serializer(), rs.getString(1)) else null
            }
        }
    }

    /**
     * Returns all versions of one gold standard, with version sorted as an integer, so 2 comes
     * before 10.
     */
    fun loadGoldStandardVersions(goldStandardId: String): List<GoldStandardEntry> = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT entry_json FROM gold_standard WHERE gold_standard_id = ? ORDER BY version ASC",
        ).use { ps ->
            ps.setString(1, goldStandardId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Each version decodes independently; one malformed row makes the whole
                        // call throw.
                        add(json.decodeFromString(GoldStandardEntry.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // --- Feedback ---

    fun insertFeedback(feedback: ArtifactFeedback): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO artifact_feedback(feedback_id, tenant_id, rendered_artifact_id, source,
               created_at, feedback_json) VALUES(?, ?, ?, ?, ?, ?)""".trimIndent(),
        ).use { ps ->
            ps.setString(1, feedback.feedbackId)
            ps.setString(2, feedback.tenantId)
            ps.setString(3, feedback.renderedArtifactId)
            // Feedback source is stored by name beside the JSON copy.
            ps.setString(4, feedback.source.name)
            // createdAt text drives the ordering in loadFeedback.
            ps.setString(5, feedback.createdAt.toString())
            ps.setString(6, json.encodeToString(ArtifactFeedback.serializer(), feedback))
            ps.executeUpdate()
        }
    }

    /**
     * Returns feedback for the artifact within the tenant, oldest first, or an empty list.
     */
    fun loadFeedback(tenantId: String, renderedArtifactId: String): List<ArtifactFeedback> = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT feedback_json FROM artifact_feedback WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY created_at ASC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Decoded in result-set order, keeping the created_at sort.
                        add(json.decodeFromString(ArtifactFeedback.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }
}
