/*
 * Stores and reloads Juno community domain records in SQL tables, one table per record kind, with
 * each record kept as a JSON document beside a few columns copied out of it for filtering and
 * ordering. Each write runs inside a single db.withConnection call, binds one prepared statement
 * and returns a timestamp, usually the one it just wrote. Upsert methods key on the record id,
 * keep the first created_at and, where the table has a version column, raise that column by one on
 * each repeat write; insert methods only append rows. Each list method decodes the JSON column
 * back through the shared Json instance, and loadRestartState calls those list methods one after
 * another to rebuild the whole state.
 */
package app.host.persistence

import app.shared.domain.AdvocacyProposal
import app.shared.domain.AmbassadorCandidate
import app.shared.domain.ChampionCandidate
import app.shared.domain.CommunicationProposal
import app.shared.domain.Community
import app.shared.domain.CommunityDecision
import app.shared.domain.CommunityExperiment
import app.shared.domain.CommunityHealthAssessment
import app.shared.domain.CommunityLesson
import app.shared.domain.CommunityMetric
import app.shared.domain.CommunityObjective
import app.shared.domain.CommunityRealObjective
import app.shared.domain.CommunityRisk
import app.shared.domain.ConsentReference
import app.shared.domain.ContributionRecord
import app.shared.domain.EducationResource
import app.shared.domain.EventProposal
import app.shared.domain.FeedbackSignal
import app.shared.domain.FeedbackTheme
import app.shared.domain.IncentiveProposal
import app.shared.domain.JunoRestartState
import app.shared.domain.JunoReuseReceipt
import app.shared.domain.JunoRuntimeEvaluation
import app.shared.domain.MemberReference
import app.shared.domain.MemberValueRecord
import app.shared.domain.ModerationCase
import app.shared.domain.ProgrammeProposal
import app.shared.domain.RecognitionProposal
import app.shared.domain.ReuseMatrixEntry
import app.shared.domain.RoutedSignal
import app.shared.domain.SentimentRecord
import app.shared.domain.TrustSafetyIncident

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * SQL persistence for Juno community records. Each row stores the record as JSON alongside
 * indexed columns, and the stored records are reloaded to rebuild the restart state.
 */
class JunoCommunityRepository(private val db: Database) {
    /**
     * Shared serializer for every JSON column. encodeDefaults writes properties still at their
     * default values, so stored JSON holds every field. ignoreUnknownKeys lets rows that carry
     * properties the current domain classes no longer declare still decode instead of failing.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Exposes the same configured instance so callers encode or decode payloads, such as the JSON
     * passed to insertHandoffJson, with the same settings the repository uses for its own columns.
     */
    fun json(): Json = json

    /**
     * Inserts a new objective row or replaces the stored one with the same objective_id. The
     * returned Instant is the updated_at value written to the row.
     */
    fun upsertObjective(objective: CommunityObjective): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        // ON CONFLICT(objective_id) needs a unique constraint on that column, so each id has at
        // most one row. created_at is not in the update list, so a repeat upsert keeps the first
        // created_at and only refreshes the other columns and the JSON.
        connection.prepareStatement("""INSERT INTO juno_objective(
                 objective_id, objective_type, lifecycle_stage, is_real_objective,
                 created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 objective_type=excluded.objective_type,
                 lifecycle_stage=excluded.lifecycle_stage,
                 is_real_objective=excluded.is_real_objective,
                 updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """).use { statement ->
            statement.setString(1, objective.objectiveId)
            // Enum values are stored by name, so renaming an enum constant changes what these
            // columns hold for new rows while older rows keep the old name.
            statement.setString(2, objective.type.name)
            statement.setString(3, objective.lifecycleStage.name)
            // The boolean becomes 1 or 0 because the column is bound as an integer.
            statement.setInt(4, if (objective.isRealObjective) 1 else 0)
            // Used only when the row is first inserted; on conflict the existing created_at stays,
            // and listObjectives orders by it.
            statement.setString(5, objective.createdAt.toString())
            statement.setString(6, now)
            // The JSON column carries the whole record and is the only column read back by
            // loadObjective and listObjectives; the columns above are copies for querying.
            statement.setString(7, json.encodeToString(objective))
            statement.executeUpdate()
        }
        // Parsing the string produced by Instant.toString gives back the same instant that was
        // written as updated_at.
        Instant.parse(now)
    }

    /**
     * Returns null when no row has this id. Because objective_id is the conflict target, at most
     * one row can match, so only the first row is checked.
     */
    fun loadObjective(id: String): CommunityObjective? = db.withConnection { connection ->
        connection.prepareStatement("SELECT objective_json FROM juno_objective WHERE objective_id = ?").use { statement ->
            statement.setString(1, id)
            // A row whose objective_json does not match the CommunityObjective serializer makes
            // decodeFromString throw rather than return null.
            statement.executeQuery().use { rows ->
                if (rows.next()) json.decodeFromString<CommunityObjective>(rows.getString("objective_json")) else null
            }
        }
    }

    /**
     * Rows come back in ascending order of the created_at text, and rows with equal created_at
     * have no guaranteed order between them.
     */
    fun listObjectives(): List<CommunityObjective> = db.withConnection { connection ->
        connection.prepareStatement("SELECT objective_json FROM juno_objective ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityObjective>(rows.getString("objective_json"))) } }
        }
    }

    /**
     * Upserts into a separate table for the richer CommunityRealObjective type, keyed on
     * objective_id with the same keep-created_at rule as upsertObjective.
     */
    fun upsertRealObjective(objective: CommunityRealObjective): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_real_objective(
                 objective_id, community_id, title, lifecycle, is_real_objective,
                 created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 community_id=excluded.community_id, title=excluded.title,
                 lifecycle=excluded.lifecycle, is_real_objective=excluded.is_real_objective,
                 updated_at=excluded.updated_at, objective_json=excluded.objective_json
            """).use { statement ->
            statement.setString(1, objective.objectiveId); statement.setString(2, objective.communityId)
            // The title column is filled from purpose, and the lifecycle column from
            // lifecycleStage by enum name.
            statement.setString(3, objective.purpose); statement.setString(4, objective.lifecycleStage.name)
            // is_real_objective is bound to 1 for every row in this table regardless of the
            // record's contents.
            statement.setInt(5, 1); statement.setString(6, objective.createdAt.toString()); statement.setString(7, now)
            statement.setString(8, json.encodeToString(objective)); statement.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Same lookup pattern as loadObjective: one row at most, null when the id is absent.
     */
    fun loadRealObjective(id: String): CommunityRealObjective? = db.withConnection { connection ->
        connection.prepareStatement("SELECT objective_json FROM juno_real_objective WHERE objective_id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows -> if (rows.next()) json.decodeFromString<CommunityRealObjective>(rows.getString("objective_json")) else null }
        }
    }

    /**
     * Returns every real objective in ascending order of the created_at text.
     */
    fun listRealObjectives(): List<CommunityRealObjective> = db.withConnection { connection ->
        connection.prepareStatement("SELECT objective_json FROM juno_real_objective ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityRealObjective>(rows.getString("objective_json"))) } }
        }
    }

    /**
     * Upserts a community keyed on community_id; community_name is filled from purpose. On a first
     * insert the version column takes community.version, and each later upsert sets it to the
     * stored value plus one. Example: first call with version 1 stores 1, the second call with the
     * same id stores 2 and a third stores 3, whatever version the record carries; the JSON keeps
     * the record's own version field as passed.
     */
    fun upsertCommunity(community: Community): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_community(
                 community_id, community_name, community_type, community_status,
                 version, created_at, updated_at, community_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(community_id) DO UPDATE SET
                 community_name=excluded.community_name, community_type=excluded.community_type,
                 community_status=excluded.community_status,
                 version=juno_community.version+1, updated_at=excluded.updated_at,
                 community_json=excluded.community_json
            """).use { statement ->
            statement.setString(1, community.communityId); statement.setString(2, community.purpose)
            statement.setString(3, community.type.name); statement.setString(4, community.status.name)
            // The version bound here only reaches the table on the first insert, because the
            // conflict branch computes juno_community.version+1 instead of reading
            // excluded.version.
            statement.setInt(5, community.version); statement.setString(6, community.createdAt.toString()); statement.setString(7, now)
            statement.setString(8, json.encodeToString(community)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns the stored community decoded from JSON, or null when no row has this id.
     */
    fun loadCommunity(id: String): Community? = db.withConnection { connection ->
        connection.prepareStatement("SELECT community_json FROM juno_community WHERE community_id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows -> if (rows.next()) json.decodeFromString<Community>(rows.getString("community_json")) else null }
        }
    }
    /**
     * Lists every community in ascending order of created_at; the version column is not read, only
     * the JSON.
     */
    fun listCommunities(): List<Community> = db.withConnection { connection ->
        connection.prepareStatement("SELECT community_json FROM juno_community ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<Community>(rows.getString("community_json"))) } }
        }
    }

    /**
     * Upserts a metric keyed on metric_id; metric_name is filled from definition. The version
     * column starts at 1 and is incremented on every repeat upsert.
     */
    fun upsertMetric(metric: CommunityMetric): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_metric(
                 metric_id, metric_name, dimension, version, created_at, updated_at, metric_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(metric_id) DO UPDATE SET
                 metric_name=excluded.metric_name, dimension=excluded.dimension,
                 version=juno_metric.version+1, updated_at=excluded.updated_at,
                 metric_json=excluded.metric_json
            """).use { statement ->
            statement.setString(1, metric.metricId); statement.setString(2, metric.definition)
            // A blank segment, including an empty or whitespace-only one, is stored as UNSPECIFIED
            // so the dimension column always has text; the JSON still holds the original segment
            // value.
            statement.setString(3, metric.segment.ifBlank { "UNSPECIFIED" }); statement.setInt(4, 1)
            // created_at is the time of the first upsert rather than a field of the metric; later
            // upserts leave it unchanged, so listMetrics orders by first write.
            statement.setString(5, now); statement.setString(6, now)
            statement.setString(7, json.encodeToString(metric)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns all metrics in ascending order of the created_at text.
     */
    fun listMetrics(): List<CommunityMetric> = db.withConnection { connection ->
        connection.prepareStatement("SELECT metric_json FROM juno_metric ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityMetric>(rows.getString("metric_json"))) } }
        }
    }

    /**
     * Appends one assessment row with no conflict clause. created_at and the returned Instant both
     * come from assessment.createdAt, not the clock.
     */
    fun insertHealthAssessment(assessment: CommunityHealthAssessment): Instant = db.withConnection { connection ->
        val now = assessment.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_health_assessment(
                 assessment_id, community_id, health_state, created_at, assessment_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, assessment.assessmentId); statement.setString(2, assessment.communityId)
            // health_state holds the name of the first value in dimensions in the map's iteration
            // order. An empty dimensions map makes first() throw NoSuchElementException before
            // executeUpdate runs, so no row is written.
            statement.setString(3, assessment.dimensions.values.first().name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(assessment)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Lists assessments in ascending order of their own createdAt values as stored.
     */
    fun listHealthAssessments(): List<CommunityHealthAssessment> = db.withConnection { connection ->
        connection.prepareStatement("SELECT assessment_json FROM juno_health_assessment ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityHealthAssessment>(rows.getString("assessment_json"))) } }
        }
    }

    /**
     * Appends a feedback signal row; created_at and the returned Instant both come from
     * signal.createdAt.
     */
    fun insertFeedbackSignal(signal: FeedbackSignal): Instant = db.withConnection { connection ->
        val now = signal.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_feedback_signal(
                 signal_id, feedback_type, signal_status, created_at, signal_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, signal.signalId); statement.setString(2, signal.feedbackType.name)
            statement.setString(3, signal.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(signal)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listFeedbackSignals(): List<FeedbackSignal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT signal_json FROM juno_feedback_signal ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<FeedbackSignal>(rows.getString("signal_json"))) } }
        }
    }

    /**
     * Appends a theme row; source_count copies deduplicatedSourceCount, and created_at and the
     * return value come from theme.createdAt.
     */
    fun insertFeedbackTheme(theme: FeedbackTheme): Instant = db.withConnection { connection ->
        val now = theme.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_feedback_theme(
                 theme_id, source_count, created_at, theme_json)
               VALUES(?,?,?,?)""").use { statement ->
            statement.setString(1, theme.themeId); statement.setInt(2, theme.deduplicatedSourceCount)
            statement.setString(3, now); statement.setString(4, json.encodeToString(theme)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listFeedbackThemes(): List<FeedbackTheme> = db.withConnection { connection ->
        connection.prepareStatement("SELECT theme_json FROM juno_feedback_theme ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<FeedbackTheme>(rows.getString("theme_json"))) } }
        }
    }

    /**
     * Appends a routed signal keyed on routedSignalId; created_at is taken from routedAt, so
     * routed signals are listed in routing order.
     */
    fun insertRoutedSignal(signal: RoutedSignal): Instant = db.withConnection { connection ->
        val now = signal.routedAt.toString()
        connection.prepareStatement("""INSERT INTO juno_routed_signal(
                 route_id, signal_route, routing_status, created_at, signal_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, signal.routedSignalId); statement.setString(2, signal.route.name)
            statement.setString(3, signal.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(signal)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns routed signals in ascending order of routedAt as stored in created_at.
     */
    fun listRoutedSignals(): List<RoutedSignal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT signal_json FROM juno_routed_signal ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<RoutedSignal>(rows.getString("signal_json"))) } }
        }
    }

    /**
     * Upserts a programme keyed on programme_id. Type and status are refreshed on conflict, and
     * version becomes the stored value plus one, so programme.version only counts on the first
     * insert.
     */
    fun upsertProgramme(programme: ProgrammeProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_programme(
                 programme_id, programme_type, programme_status, version, created_at, updated_at,
                 programme_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(programme_id) DO UPDATE SET
                 programme_type=excluded.programme_type,
                 programme_status=excluded.programme_status,
                 version=juno_programme.version+1, updated_at=excluded.updated_at,
                 programme_json=excluded.programme_json
            """).use { statement ->
            statement.setString(1, programme.programmeId); statement.setString(2, programme.type.name)
            statement.setString(3, programme.status.name); statement.setInt(4, programme.version)
            statement.setString(5, programme.createdAt.toString()); statement.setString(6, now)
            statement.setString(7, json.encodeToString(programme)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns the stored programme decoded from JSON, or null when no row has this id.
     */
    fun loadProgramme(id: String): ProgrammeProposal? = db.withConnection { connection ->
        connection.prepareStatement("SELECT programme_json FROM juno_programme WHERE programme_id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows -> if (rows.next()) json.decodeFromString<ProgrammeProposal>(rows.getString("programme_json")) else null }
        }
    }
    /**
     * Lists programmes in ascending order of the created_at text, which comes from
     * programme.createdAt.
     */
    fun listProgrammes(): List<ProgrammeProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT programme_json FROM juno_programme ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ProgrammeProposal>(rows.getString("programme_json"))) } }
        }
    }

    /**
     * Upserts an event keyed on event_id; only the status, version, updated_at and JSON change on
     * conflict, and the version rises by one per repeat write.
     */
    fun upsertEvent(event: EventProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_event(
                 event_id, event_status, version, created_at, updated_at, event_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(event_id) DO UPDATE SET
                 event_status=excluded.event_status,
                 version=juno_event.version+1, updated_at=excluded.updated_at,
                 event_json=excluded.event_json
            """).use { statement ->
            statement.setString(1, event.eventId); statement.setString(2, event.status.name)
            statement.setInt(3, event.version); statement.setString(4, event.createdAt.toString()); statement.setString(5, now)
            statement.setString(6, json.encodeToString(event)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listEvents(): List<EventProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT event_json FROM juno_event ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<EventProposal>(rows.getString("event_json"))) } }
        }
    }

    /**
     * Upserts an education resource. Both created_at and updated_at are the current time on the
     * first insert, so created_at records the first write, not any time inside the resource.
     */
    fun upsertEducationResource(resource: EducationResource): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_education_resource(
                 resource_id, resource_type, resource_status, version, created_at, updated_at,
                 resource_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(resource_id) DO UPDATE SET
                 resource_type=excluded.resource_type,
                 resource_status=excluded.resource_status,
                 version=juno_education_resource.version+1, updated_at=excluded.updated_at,
                 resource_json=excluded.resource_json
            """).use { statement ->
            statement.setString(1, resource.resourceId); statement.setString(2, resource.type.name)
            statement.setString(3, resource.status.name); statement.setInt(4, resource.version)
            statement.setString(5, now); statement.setString(6, now)
            statement.setString(7, json.encodeToString(resource)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns education resources ordered by the time of their first upsert.
     */
    fun listEducationResources(): List<EducationResource> = db.withConnection { connection ->
        connection.prepareStatement("SELECT resource_json FROM juno_education_resource ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<EducationResource>(rows.getString("resource_json"))) } }
        }
    }

    /**
     * Appends a contribution row; created_at and the returned Instant come from
     * contribution.createdAt.
     */
    fun insertContribution(contribution: ContributionRecord): Instant = db.withConnection { connection ->
        val now = contribution.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_contribution(
                 contribution_id, contribution_type, contribution_status, created_at,
                 contribution_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, contribution.contributionId); statement.setString(2, contribution.type.name)
            statement.setString(3, contribution.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(contribution)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listContributions(): List<ContributionRecord> = db.withConnection { connection ->
        connection.prepareStatement("SELECT contribution_json FROM juno_contribution ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ContributionRecord>(rows.getString("contribution_json"))) } }
        }
    }

    /**
     * Upserts a champion candidate keyed on candidate_id. The version column starts at 1 and
     * created_at at the current time, and both are set only by the first insert.
     */
    fun upsertChampionCandidate(candidate: ChampionCandidate): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        // Only recommendation, version, updated_at and the JSON change on conflict; the
        // recommendation column takes the enum name.
        connection.prepareStatement("""INSERT INTO juno_champion_candidate(
                 candidate_id, recommendation, version, created_at, updated_at, candidate_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(candidate_id) DO UPDATE SET
                 recommendation=excluded.recommendation,
                 version=juno_champion_candidate.version+1, updated_at=excluded.updated_at,
                 candidate_json=excluded.candidate_json
            """).use { statement ->
            statement.setString(1, candidate.candidateId); statement.setString(2, candidate.recommendation.name)
            statement.setInt(3, 1); statement.setString(4, now); statement.setString(5, now)
            statement.setString(6, json.encodeToString(candidate)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listChampionCandidates(): List<ChampionCandidate> = db.withConnection { connection ->
        connection.prepareStatement("SELECT candidate_json FROM juno_champion_candidate ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ChampionCandidate>(rows.getString("candidate_json"))) } }
        }
    }

    /**
     * Upserts an ambassador candidate with the same first-write rules as upsertChampionCandidate;
     * approval_state holds the enum name and is refreshed on each repeat write.
     */
    fun upsertAmbassadorCandidate(candidate: AmbassadorCandidate): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_ambassador_candidate(
                 candidate_id, approval_state, version, created_at, updated_at, candidate_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(candidate_id) DO UPDATE SET
                 approval_state=excluded.approval_state,
                 version=juno_ambassador_candidate.version+1, updated_at=excluded.updated_at,
                 candidate_json=excluded.candidate_json
            """).use { statement ->
            statement.setString(1, candidate.candidateId); statement.setString(2, candidate.approvalState.name)
            statement.setInt(3, 1); statement.setString(4, now); statement.setString(5, now)
            statement.setString(6, json.encodeToString(candidate)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listAmbassadorCandidates(): List<AmbassadorCandidate> = db.withConnection { connection ->
        connection.prepareStatement("SELECT candidate_json FROM juno_ambassador_candidate ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<AmbassadorCandidate>(rows.getString("candidate_json"))) } }
        }
    }

    /**
     * Appends a recognition row stamped with the current clock time, not any time inside the
     * proposal.
     */
    fun insertRecognition(recognition: RecognitionProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_recognition(
                 recognition_id, recognition_type, recognition_status, created_at, recognition_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, recognition.recognitionId); statement.setString(2, recognition.type.name)
            statement.setString(3, recognition.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(recognition)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listRecognitions(): List<RecognitionProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT recognition_json FROM juno_recognition ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<RecognitionProposal>(rows.getString("recognition_json"))) } }
        }
    }

    /**
     * Appends an incentive row with its status name and the current time as created_at.
     */
    fun insertIncentive(incentive: IncentiveProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_incentive(
                 incentive_id, incentive_status, created_at, incentive_json)
               VALUES(?,?,?,?)""").use { statement ->
            statement.setString(1, incentive.incentiveId); statement.setString(2, incentive.status.name)
            statement.setString(3, now); statement.setString(4, json.encodeToString(incentive)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listIncentives(): List<IncentiveProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT incentive_json FROM juno_incentive ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<IncentiveProposal>(rows.getString("incentive_json"))) } }
        }
    }

    /**
     * Appends an advocacy row with type and status names and the current time as created_at.
     */
    fun insertAdvocacy(advocacy: AdvocacyProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_advocacy(
                 advocacy_id, advocacy_type, advocacy_status, created_at, advocacy_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, advocacy.advocacyId); statement.setString(2, advocacy.type.name)
            statement.setString(3, advocacy.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(advocacy)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listAdvocacies(): List<AdvocacyProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT advocacy_json FROM juno_advocacy ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<AdvocacyProposal>(rows.getString("advocacy_json"))) } }
        }
    }

    /**
     * Upserts an experiment keyed on experiment_id. Type, status and the synthetic flag are
     * refreshed on conflict, and version rises by one per repeat write.
     */
    fun upsertExperiment(experiment: CommunityExperiment): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_experiment(
                 experiment_id, experiment_type, experiment_status, synthetic, version,
                 created_at, updated_at, experiment_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(experiment_id) DO UPDATE SET
                 experiment_type=excluded.experiment_type,
                 experiment_status=excluded.experiment_status,
                 synthetic=excluded.synthetic,
                 version=juno_experiment.version+1, updated_at=excluded.updated_at,
                 experiment_json=excluded.experiment_json
            """).use { statement ->
            statement.setString(1, experiment.experimentId); statement.setString(2, experiment.type.name)
            // The synthetic flag becomes 1 or 0 for the integer column.
            statement.setString(3, experiment.status.name); statement.setInt(4, if (experiment.synthetic) 1 else 0)
            // Both timestamps are the current time on first insert; only updated_at changes
            // afterwards.
            statement.setInt(5, experiment.version); statement.setString(6, now); statement.setString(7, now)
            statement.setString(8, json.encodeToString(experiment)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listExperiments(): List<CommunityExperiment> = db.withConnection { connection ->
        connection.prepareStatement("SELECT experiment_json FROM juno_experiment ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityExperiment>(rows.getString("experiment_json"))) } }
        }
    }

    /**
     * Appends a moderation case with type and status names and the current time as created_at.
     */
    fun insertModerationCase(moderationCase: ModerationCase): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_moderation_case(
                 case_id, case_type, case_status, created_at, case_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, moderationCase.caseId); statement.setString(2, moderationCase.type.name)
            statement.setString(3, moderationCase.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(moderationCase)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listModerationCases(): List<ModerationCase> = db.withConnection { connection ->
        connection.prepareStatement("SELECT case_json FROM juno_moderation_case ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ModerationCase>(rows.getString("case_json"))) } }
        }
    }

    /**
     * Appends a trust and safety incident with type and status names and the current time as
     * created_at.
     */
    fun insertIncident(incident: TrustSafetyIncident): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_trust_safety_incident(
                 incident_id, incident_type, incident_status, created_at, incident_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, incident.incidentId); statement.setString(2, incident.type.name)
            statement.setString(3, incident.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(incident)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listIncidents(): List<TrustSafetyIncident> = db.withConnection { connection ->
        connection.prepareStatement("SELECT incident_json FROM juno_trust_safety_incident ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<TrustSafetyIncident>(rows.getString("incident_json"))) } }
        }
    }

    /**
     * Upserts a consent reference keyed on consentReferenceId. Domain and state names are
     * refreshed on conflict; the version starts at 1 and rises by one per repeat write.
     */
    fun upsertConsent(consent: ConsentReference): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_consent(
                 consent_id, consent_domain, consent_state, version, created_at, updated_at,
                 consent_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(consent_id) DO UPDATE SET
                 consent_domain=excluded.consent_domain,
                 consent_state=excluded.consent_state,
                 version=juno_consent.version+1, updated_at=excluded.updated_at,
                 consent_json=excluded.consent_json
            """).use { statement ->
            statement.setString(1, consent.consentReferenceId); statement.setString(2, consent.domain.name)
            // created_at is the time of the first upsert, because it is not in the conflict update
            // list.
            statement.setString(3, consent.state.name); statement.setInt(4, 1); statement.setString(5, now)
            statement.setString(6, now); statement.setString(7, json.encodeToString(consent)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listConsentReferences(): List<ConsentReference> = db.withConnection { connection ->
        connection.prepareStatement("SELECT consent_json FROM juno_consent ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ConsentReference>(rows.getString("consent_json"))) } }
        }
    }

    /**
     * Appends a communication proposal with type and status names and the current time as
     * created_at.
     */
    fun insertCommunication(communication: CommunicationProposal): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_communication(
                 communication_id, communication_type, communication_status, created_at,
                 communication_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, communication.communicationId); statement.setString(2, communication.type.name)
            statement.setString(3, communication.status.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(communication)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listCommunications(): List<CommunicationProposal> = db.withConnection { connection ->
        connection.prepareStatement("SELECT communication_json FROM juno_communication ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunicationProposal>(rows.getString("communication_json"))) } }
        }
    }

    /**
     * Upserts a risk keyed on riskId. created_at comes from risk.createdAt on first insert, while
     * version starts at 1 and increments on each repeat write.
     */
    fun upsertRisk(risk: CommunityRisk): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_risk(
                 risk_id, risk_type, risk_status, version, created_at, updated_at, risk_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(risk_id) DO UPDATE SET
                 risk_type=excluded.risk_type, risk_status=excluded.risk_status,
                 version=juno_risk.version+1, updated_at=excluded.updated_at,
                 risk_json=excluded.risk_json
            """).use { statement ->
            statement.setString(1, risk.riskId); statement.setString(2, risk.type.name)
            statement.setString(3, risk.status.name); statement.setInt(4, 1)
            statement.setString(5, risk.createdAt.toString()); statement.setString(6, now)
            statement.setString(7, json.encodeToString(risk)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listRisks(): List<CommunityRisk> = db.withConnection { connection ->
        connection.prepareStatement("SELECT risk_json FROM juno_risk ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityRisk>(rows.getString("risk_json"))) } }
        }
    }

    /**
     * Appends a decision row; the outcome column holds the outcome enum name and created_at the
     * current time.
     */
    fun insertDecision(decision: CommunityDecision): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_decision(
                 decision_id, decision_type, decision_outcome, created_at, decision_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, decision.decisionId); statement.setString(2, decision.type.name)
            statement.setString(3, decision.outcome.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(decision)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listDecisions(): List<CommunityDecision> = db.withConnection { connection ->
        connection.prepareStatement("SELECT decision_json FROM juno_decision ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityDecision>(rows.getString("decision_json"))) } }
        }
    }

    /**
     * Appends a lesson row with only an id, its own createdAt and the JSON; no other columns are
     * copied out.
     */
    fun insertLesson(lesson: CommunityLesson): Instant = db.withConnection { connection ->
        val now = lesson.createdAt.toString()
        connection.prepareStatement("INSERT INTO juno_lesson(lesson_id, created_at, lesson_json) VALUES(?,?,?)").use { statement ->
            statement.setString(1, lesson.lessonId); statement.setString(2, now)
            statement.setString(3, json.encodeToString(lesson)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    fun listLessons(): List<CommunityLesson> = db.withConnection { connection ->
        connection.prepareStatement("SELECT lesson_json FROM juno_lesson ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<CommunityLesson>(rows.getString("lesson_json"))) } }
        }
    }

    /**
     * Appends a reuse matrix entry under an id built here rather than taken from the entry.
     */
    fun insertReuseMatrixEntry(entry: ReuseMatrixEntry): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        // The id joins the capability name with the hash of the timestamp text, replacing a minus
        // sign with n. Example: a hash of -12345 gives the suffix n12345, while 678 stays 678. Two
        // entries for the same capability written with the same timestamp text get the same id.
        val id = "juno-reuse-${entry.capability.name}-${now.hashCode().toString().replace('-', 'n')}"
        connection.prepareStatement("""INSERT INTO juno_reuse_matrix(
                 matrix_id, capability, classification, created_at, entry_json)
               VALUES(?,?,?,?,?)""").use { statement ->
            statement.setString(1, id); statement.setString(2, entry.capability.name)
            statement.setString(3, entry.classification.name); statement.setString(4, now)
            statement.setString(5, json.encodeToString(entry)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns reuse matrix entries in ascending order of the time they were inserted.
     */
    fun listReuseMatrix(): List<ReuseMatrixEntry> = db.withConnection { connection ->
        connection.prepareStatement("SELECT entry_json FROM juno_reuse_matrix ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<ReuseMatrixEntry>(rows.getString("entry_json"))) } }
        }
    }

    /**
     * Upserts a member value record keyed on recordId. Both created_at and updated_at come from
     * record.createdAt, so a repeat upsert sets updated_at to that value again rather than to the
     * clock, while version rises by one.
     */
    fun upsertMemberValueRecord(record: MemberValueRecord): Instant = db.withConnection { connection ->
        val now = record.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_member_value(
                 record_id, community_id, version, created_at, updated_at, record_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(record_id) DO UPDATE SET
                 community_id=excluded.community_id,
                 version=juno_member_value.version+1, updated_at=excluded.updated_at,
                 record_json=excluded.record_json
            """).use { statement ->
            statement.setString(1, record.recordId); statement.setString(2, record.communityId)
            statement.setInt(3, 1); statement.setString(4, now); statement.setString(5, now)
            statement.setString(6, json.encodeToString(record)); statement.executeUpdate()
        }
        Instant.parse(now)
    }
    /**
     * Returns member value records in ascending order of their stored createdAt.
     */
    fun listMemberValueRecords(): List<MemberValueRecord> = db.withConnection { connection ->
        connection.prepareStatement("SELECT record_json FROM juno_member_value ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString<MemberValueRecord>(rows.getString("record_json"))) } }
        }
    }
    /** Member references are not persisted, so this always returns an empty list. */
    fun listMemberReferences(): List<MemberReference> = emptyList()

    /**
     * Appends a sentiment record keyed on recordId with the current time as created_at.
     */
    fun insertSentiment(record: SentimentRecord): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_sentiment(sentiment_id, created_at, sentiment_json)
               VALUES (?,?,?)""").use { statement ->
            statement.setString(1, record.recordId)
            statement.setString(2, now)
            statement.setString(3, json.encodeToString(record))
            statement.executeUpdate()
        }
        // Returns a second clock reading, taken after the insert, so the returned Instant can be
        // later than the created_at stored in the row.
        Clock.System.now()
    }
    fun listSentiments(): List<SentimentRecord> = db.withConnection { connection ->
        connection.prepareStatement("SELECT sentiment_json FROM juno_sentiment ORDER BY created_at").use { statement ->
            statement.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString<SentimentRecord>(rs.getString("sentiment_json"))) } }
        }
    }
    /**
     * Appends a handoff whose payload is already JSON text; the repository does not encode or
     * check it. Returns a fresh clock reading, not the stored created_at.
     */
    fun insertHandoffJson(handoffId: String, targetExecutive: String, handoffType: String, traceId: String, payloadJson: String): Instant = db.withConnection { connection ->
        val now = Clock.System.now().toString()
        connection.prepareStatement("""INSERT INTO juno_handoff(
                 handoff_id, target_executive, handoff_type, created_at, trace_id, handoff_json)
               VALUES (?,?,?,?,?,?)""").use { statement ->
            statement.setString(1, handoffId)
            statement.setString(2, targetExecutive)
            statement.setString(3, handoffType)
            statement.setString(4, now)
            statement.setString(5, traceId)
            // The payload string goes into handoff_json exactly as passed, so its shape is
            // whatever the caller produced.
            statement.setString(6, payloadJson)
            statement.executeUpdate()
        }
        Clock.System.now()
    }
    /**
     * COUNT(*) always yields one row; the 0 branch only runs if the driver returns none.
     */
    fun handoffCount(): Int = db.withConnection { connection ->
        connection.prepareStatement("SELECT COUNT(*) FROM juno_handoff").use { statement ->
            statement.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
    /**
     * Appends a runtime evaluation with its final classification name; created_at comes from
     * evaluation.createdAt, but the method returns a new clock reading.
     */
    fun insertEvaluation(evaluation: JunoRuntimeEvaluation): Instant = db.withConnection { connection ->
        val now = evaluation.createdAt.toString()
        connection.prepareStatement("""INSERT INTO juno_evaluation(
                 evaluation_id, classification, created_at, trace_id, evaluation_json)
               VALUES (?,?,?,?,?)""").use { statement ->
            statement.setString(1, evaluation.evaluationId)
            statement.setString(2, evaluation.finalClassification.name)
            statement.setString(3, now)
            statement.setString(4, "")
            statement.setString(5, json.encodeToString(evaluation))
            statement.executeUpdate()
        }
        Clock.System.now()
    }
    /**
     * Counts stored evaluations; the repository has no method that reads their JSON back.
     */
    fun evaluationCount(): Int = db.withConnection { connection ->
        connection.prepareStatement("SELECT COUNT(*) FROM juno_evaluation").use { statement ->
            statement.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
    /**
     * Appends a reuse receipt as flat columns only; no JSON is stored, so receipts can be counted
     * but not rebuilt as objects from this table. Returns a new clock reading rather than the
     * receipt timestamp.
     */
    fun insertReuseReceipt(receipt: JunoReuseReceipt): Instant = db.withConnection { connection ->
        val now = receipt.timestamp.toString()
        connection.prepareStatement("""INSERT INTO juno_reuse_receipt(
                 receipt_id, capability_name, duplicate_created, created_at, trace_id)
               VALUES (?,?,?,?,?)""").use { statement ->
            statement.setString(1, receipt.receiptId)
            statement.setString(2, receipt.capabilityName)
            // duplicateCreated is stored as 1 or 0 in the integer column.
            statement.setInt(3, if (receipt.duplicateCreated) 1 else 0)
            statement.setString(4, now)
            statement.setString(5, receipt.traceId)
            statement.executeUpdate()
        }
        Clock.System.now()
    }
    /**
     * Returns how many reuse receipts have been written, or 0 when the table is empty.
     */
    fun reuseReceiptCount(): Int = db.withConnection { connection ->
        connection.prepareStatement("SELECT COUNT(*) FROM juno_reuse_receipt").use { statement ->
            statement.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
    /**
     * Counts rows in juno_objective only; real objectives live in their own table and are not
     * included.
     */
    fun objectiveCount(): Int = db.withConnection { connection ->
        connection.prepareStatement("SELECT COUNT(*) FROM juno_objective").use { statement ->
            statement.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
    /**
     * Counts stored communities; repeat upserts of the same id do not add rows, so this is the
     * number of distinct community ids.
     */
    fun communityCount(): Int = db.withConnection { connection ->
        connection.prepareStatement("SELECT COUNT(*) FROM juno_community").use { statement ->
            statement.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Builds the restart state from every list method, passing results by position, so the order
     * of these calls must match the JunoRestartState constructor's parameter order. Each list
     * method opens its own db.withConnection call, so the lists are read one after another rather
     * than as one snapshot. Member references are always empty, and handoffs, evaluations and
     * reuse receipts are not loaded.
     */
    fun loadRestartState(): JunoRestartState = JunoRestartState(
        listObjectives(), listRealObjectives(), listCommunities(), listProgrammes(), listEvents(),
        listEducationResources(), listMemberReferences(), listMemberValueRecords(), listMetrics(),
        listHealthAssessments(), listFeedbackSignals(), listFeedbackThemes(), listRoutedSignals(),
        listContributions(), listChampionCandidates(), listAmbassadorCandidates(), listRecognitions(),
        listAdvocacies(), listIncentives(), listExperiments(), listModerationCases(), listIncidents(),
        listConsentReferences(), listCommunications(), listSentiments(), listRisks(), listDecisions(),
        listLessons(), listReuseMatrix()
    )
}
