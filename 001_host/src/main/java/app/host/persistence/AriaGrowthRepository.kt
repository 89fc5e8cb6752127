/*
 * Stores the ARIA growth records in SQL tables and reads them back. Each record gets one row: a
 * few plain columns are copied from it for filtering and ordering, and the whole object is kept as
 * a JSON column. Every read method decodes only that JSON column, so the object that comes back is
 * the one that was written, not the plain columns. Writes either upsert by id, where a conflict
 * overwrites chosen columns and bumps a row version, or insert only. loadRestartState gathers most
 * of the list methods into one snapshot object.
 */
package app.host.persistence

import app.shared.domain.AriaCapabilityReuse
import app.shared.domain.AriaObjective
import app.shared.domain.AriaRealObjective
import app.shared.domain.AriaReuseMatrix
import app.shared.domain.AriaRuntimeEvaluation
import app.shared.domain.DataQualityAssessment
import app.shared.domain.DataQualityState
import app.shared.domain.GrowthApprovalRequest
import app.shared.domain.GrowthDecisionRecord
import app.shared.domain.GrowthExperiment
import app.shared.domain.GrowthFunnel
import app.shared.domain.GrowthHypothesis
import app.shared.domain.GrowthLessonRecord
import app.shared.domain.GrowthMetric
import app.shared.domain.GrowthResult
import app.shared.domain.GrowthRiskRecord
import app.shared.domain.NorthStarCandidate

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists and reloads ARIA growth state. */
class AriaGrowthRepository(private val db: Database) {
  /**
   * encodeDefaults writes fields that still hold default values into every blob, so stored JSON is
   * complete. ignoreUnknownKeys lets an older model decode a blob that carries extra fields
   * instead of throwing.
   */
  private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
  /**
   * This serializer is built once for the reuse matrix, whose blob is a bare list of capabilities
   * rather than a whole domain object.
   */
  private val reuseList: KSerializer<List<AriaCapabilityReuse>> = ListSerializer(AriaCapabilityReuse.serializer())

  /**
   * Exposes the same configured Json instance, so callers that build payloads such as the handoff
   * JSON get the same defaults and unknown-key handling.
   */
  fun json(): Json = json

  /**
   * On the first insert all columns come from the metric. On a conflict, created_at and trace_id
   * keep their first values, the version column becomes the stored value plus one and the rest are
   * overwritten. The returned Instant is the wall-clock time written to updated_at.
   */
  fun upsertMetric(metric: GrowthMetric): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_metric(
        metric_id, metric_name, hierarchy_level, metric_state, data_source,
        instrumentation_complete, version, created_at, updated_at, trace_id,
        metric_json)
      VALUES(?,?,?,?,?,?,?,?,?,?,?)
      ON CONFLICT(metric_id) DO UPDATE SET
        metric_name=excluded.metric_name, hierarchy_level=excluded.hierarchy_level,
        metric_state=excluded.metric_state, data_source=excluded.data_source,
        instrumentation_complete=excluded.instrumentation_complete,
        version=aria_growth_metric.version+1, updated_at=excluded.updated_at,
        metric_json=excluded.metric_json
      """).use { ps ->
      ps.setString(1, metric.metricId)
      ps.setString(2, metric.canonicalName)
      ps.setString(3, metric.hierarchyLevel.name)
      ps.setString(4, metric.state.name)
      ps.setString(5, metric.systemOfRecord)
      // instrumentation_complete is 1 for every data quality state except UNTRUSTED. For example,
      // UNTRUSTED stores 0 and any other state stores 1.
      ps.setInt(6, if (metric.dataQualityState != DataQualityState.UNTRUSTED) 1 else 0)
      // The caller's version is used only on the first insert. After that the column counts
      // writes, while the JSON blob keeps whatever version the object carried. The two can
      // therefore differ.
      ps.setInt(7, metric.version)
      ps.setString(8, metric.createdAt.toString())
      // updated_at comes from the clock, not from the metric, so the row records when it was last
      // written.
      ps.setString(9, now)
      ps.setString(10, metric.traceId)
      ps.setString(11, json.encodeToString(GrowthMetric.serializer(), metric))
      ps.executeUpdate()
    }
    // Parsing the same string that was bound makes the returned Instant match the stored
    // updated_at text exactly.
    Instant.parse(now)
  }

  /**
   * Only a row whose superseded_by is null is returned. If the id exists but was superseded, or
   * does not exist at all, the result is null.
   */
  fun loadMetric(metricId: String): GrowthMetric? = db.withConnection { c ->
    c.prepareStatement("SELECT metric_json FROM aria_growth_metric WHERE metric_id = ? AND superseded_by IS NULL").use { ps ->
      ps.setString(1, metricId)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(GrowthMetric.serializer(), rs.getString("metric_json")) else null }
    }
  }

  /**
   * Unlike loadMetric, this list has no superseded_by filter, so it returns superseded rows as
   * well. Rows come back sorted by the created_at text.
   */
  fun listMetrics(): List<GrowthMetric> = db.withConnection { c ->
    c.prepareStatement("SELECT metric_json FROM aria_growth_metric ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthMetric.serializer(), rs.getString("metric_json"))) } }
    }
  }

  /**
   * created_at and updated_at are both set to the current time on insert. Because a conflict does
   * not touch created_at, the first write time is kept while updated_at and the version move on.
   */
  fun upsertFunnel(funnel: GrowthFunnel): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_funnel(
        funnel_id, funnel_name, version, created_at, updated_at, trace_id, funnel_json)
      VALUES(?,?,?,?,?,?,?)
      ON CONFLICT(funnel_id) DO UPDATE SET
        funnel_name=excluded.funnel_name,
        version=aria_growth_funnel.version+1, updated_at=excluded.updated_at,
        funnel_json=excluded.funnel_json
      """).use { ps ->
      ps.setString(1, funnel.funnelId)
      // The funnel_name column is filled from the funnel's audience field.
      ps.setString(2, funnel.audience)
      ps.setInt(3, funnel.version)
      ps.setString(4, now)
      ps.setString(5, now)
      ps.setString(6, funnel.traceId)
      ps.setString(7, json.encodeToString(GrowthFunnel.serializer(), funnel))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listFunnels(): List<GrowthFunnel> = db.withConnection { c ->
    c.prepareStatement("SELECT funnel_json FROM aria_growth_funnel ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthFunnel.serializer(), rs.getString("funnel_json"))) } }
    }
  }

  /**
   * A conflict updates only the state, version, updated_at and JSON columns. objective_id keeps
   * the value from the first insert even if a later hypothesis object names a different one, while
   * the blob holds the new value.
   */
  fun upsertHypothesis(hypothesis: GrowthHypothesis): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_hypothesis(
        hypothesis_id, objective_id, hypothesis_state, version, created_at,
        updated_at, trace_id, hypothesis_json)
      VALUES(?,?,?,?,?,?,?,?)
      ON CONFLICT(hypothesis_id) DO UPDATE SET
        hypothesis_state=excluded.hypothesis_state,
        version=aria_growth_hypothesis.version+1, updated_at=excluded.updated_at,
        hypothesis_json=excluded.hypothesis_json
      """).use { ps ->
      ps.setString(1, hypothesis.hypothesisId)
      ps.setString(2, hypothesis.objectiveId)
      ps.setString(3, hypothesis.status.name)
      ps.setInt(4, hypothesis.version)
      ps.setString(5, hypothesis.createdAt.toString())
      ps.setString(6, now)
      ps.setString(7, hypothesis.traceId)
      ps.setString(8, json.encodeToString(GrowthHypothesis.serializer(), hypothesis))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  /**
   * Returns null when no row has the id. There is no superseded filter here, unlike loadMetric.
   */
  fun loadHypothesis(hypothesisId: String): GrowthHypothesis? = db.withConnection { c ->
    c.prepareStatement("SELECT hypothesis_json FROM aria_growth_hypothesis WHERE hypothesis_id = ?").use { ps ->
      ps.setString(1, hypothesisId)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(GrowthHypothesis.serializer(), rs.getString("hypothesis_json")) else null }
    }
  }

  fun listHypotheses(): List<GrowthHypothesis> = db.withConnection { c ->
    c.prepareStatement("SELECT hypothesis_json FROM aria_growth_hypothesis ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthHypothesis.serializer(), rs.getString("hypothesis_json"))) } }
    }
  }

  /**
   * A conflict rewrites only experiment_state, version, updated_at and the JSON. hypothesis_id,
   * objective_id and assignment_method stay as first written, so queries on those columns see the
   * original values.
   */
  fun upsertExperiment(experiment: GrowthExperiment): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_experiment(
        experiment_id, hypothesis_id, objective_id, experiment_state,
        assignment_method, version, created_at, updated_at, trace_id, experiment_json)
      VALUES(?,?,?,?,?,?,?,?,?,?)
      ON CONFLICT(experiment_id) DO UPDATE SET
        experiment_state=excluded.experiment_state,
        version=aria_growth_experiment.version+1, updated_at=excluded.updated_at,
        experiment_json=excluded.experiment_json
      """).use { ps ->
      ps.setString(1, experiment.experimentId)
      ps.setString(2, experiment.hypothesisId)
      ps.setString(3, experiment.objectiveId)
      ps.setString(4, experiment.status.name)
      ps.setString(5, experiment.assignmentMethod.name)
      ps.setInt(6, experiment.version)
      ps.setString(7, experiment.createdAt.toString())
      ps.setString(8, now)
      ps.setString(9, experiment.traceId)
      ps.setString(10, json.encodeToString(GrowthExperiment.serializer(), experiment))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  /**
   * Returns the decoded blob of the matching experiment, or null if no row matches.
   */
  fun loadExperiment(experimentId: String): GrowthExperiment? = db.withConnection { c ->
    c.prepareStatement("SELECT experiment_json FROM aria_growth_experiment WHERE experiment_id = ?").use { ps ->
      ps.setString(1, experimentId)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(GrowthExperiment.serializer(), rs.getString("experiment_json")) else null }
    }
  }

  fun listExperiments(): List<GrowthExperiment> = db.withConnection { c ->
    c.prepareStatement("SELECT experiment_json FROM aria_growth_experiment ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthExperiment.serializer(), rs.getString("experiment_json"))) } }
    }
  }

  /**
   * Results are insert-only: there is no conflict clause, so an existing row is never changed by
   * this method. Both created_at and the returned Instant come from the result's own createdAt,
   * not from the clock.
   */
  fun insertResult(result: GrowthResult): Instant = db.withConnection { c ->
    val now = result.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_growth_result(
        result_id, experiment_id, causal_confidence, data_quality_state,
        created_at, trace_id, result_json)
      VALUES(?,?,?,?,?,?,?)""").use { ps ->
      ps.setString(1, result.resultId)
      ps.setString(2, result.experimentId)
      ps.setString(3, result.causalConfidence.name)
      ps.setString(4, result.dataQualityState.name)
      ps.setString(5, now)
      ps.setString(6, result.traceId)
      ps.setString(7, json.encodeToString(GrowthResult.serializer(), result))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  /**
   * The order follows the result's own createdAt text, as written by insertResult.
   */
  fun listResults(): List<GrowthResult> = db.withConnection { c ->
    c.prepareStatement("SELECT result_json FROM aria_growth_result ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthResult.serializer(), rs.getString("result_json"))) } }
    }
  }

  /**
   * Decisions are written once with no conflict clause. The timestamp stored and returned is the
   * decision's createdAt, so calling this twice with one record returns the same Instant both
   * times.
   */
  fun insertDecision(decision: GrowthDecisionRecord): Instant = db.withConnection { c ->
    val now = decision.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_growth_decision(
        decision_id, objective_id, decision_type, decision_status, created_at,
        trace_id, decision_json)
      VALUES(?,?,?,?,?,?,?)""").use { ps ->
      ps.setString(1, decision.decisionId)
      ps.setString(2, decision.objectiveId)
      ps.setString(3, decision.type.name)
      ps.setString(4, decision.status.name)
      ps.setString(5, now)
      ps.setString(6, decision.traceId)
      ps.setString(7, json.encodeToString(GrowthDecisionRecord.serializer(), decision))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listDecisions(): List<GrowthDecisionRecord> = db.withConnection { c ->
    c.prepareStatement("SELECT decision_json FROM aria_growth_decision ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthDecisionRecord.serializer(), rs.getString("decision_json"))) } }
    }
  }

  /**
   * Lessons are insert-only, keyed by lessonId. The created_at column and the returned value both
   * come from lesson.createdAt.
   */
  fun insertLesson(lesson: GrowthLessonRecord): Instant = db.withConnection { c ->
    val now = lesson.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_growth_lesson(
        lesson_id, objective_id, created_at, trace_id, lesson_json)
      VALUES(?,?,?,?,?)""").use { ps ->
      ps.setString(1, lesson.lessonId)
      ps.setString(2, lesson.objectiveId)
      ps.setString(3, now)
      ps.setString(4, lesson.traceId)
      ps.setString(5, json.encodeToString(GrowthLessonRecord.serializer(), lesson))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listLessons(): List<GrowthLessonRecord> = db.withConnection { c ->
    c.prepareStatement("SELECT lesson_json FROM aria_growth_lesson ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthLessonRecord.serializer(), rs.getString("lesson_json"))) } }
    }
  }

  /**
   * A conflict updates only risk_status, the version and the blob. risk_type and created_at stay
   * as first written.
   */
  fun upsertRisk(risk: GrowthRiskRecord): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_risk(
        risk_id, risk_type, risk_status, version, created_at, updated_at, trace_id,
        risk_json)
      VALUES(?,?,?,?,?,?,?,?)
      ON CONFLICT(risk_id) DO UPDATE SET
        risk_status=excluded.risk_status,
        version=aria_growth_risk.version+1, updated_at=excluded.updated_at,
        risk_json=excluded.risk_json
      """).use { ps ->
      ps.setString(1, risk.riskId)
      ps.setString(2, risk.type.name)
      ps.setString(3, risk.status.name)
      // The version is always 1 on the first insert and each later upsert adds one. For example,
      // three calls with one riskId leave version 3.
      ps.setInt(4, 1)
      ps.setString(5, risk.createdAt.toString())
      ps.setString(6, now)
      ps.setString(7, risk.traceId)
      ps.setString(8, json.encodeToString(GrowthRiskRecord.serializer(), risk))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listRisks(): List<GrowthRiskRecord> = db.withConnection { c ->
    c.prepareStatement("SELECT risk_json FROM aria_growth_risk ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthRiskRecord.serializer(), rs.getString("risk_json"))) } }
    }
  }

  /**
   * A conflict overwrites approval_state and approver, so repeated upserts can record a decision
   * on an existing request. approval_domain, requested_approver and created_at keep their first
   * values.
   */
  fun upsertApproval(approval: GrowthApprovalRequest): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_approval(
        approval_request_id, approval_domain, requested_approver, approval_state,
        approver, version, created_at, updated_at, trace_id, approval_json)
      VALUES(?,?,?,?,?,?,?,?,?,?)
      ON CONFLICT(approval_request_id) DO UPDATE SET
        approval_state=excluded.approval_state, approver=excluded.approver,
        version=aria_growth_approval.version+1, updated_at=excluded.updated_at,
        approval_json=excluded.approval_json
      """).use { ps ->
      ps.setString(1, approval.requestId)
      ps.setString(2, approval.domain.name)
      ps.setString(3, approval.approverId)
      ps.setString(4, approval.state.name)
      // The approver column is bound from approvedBy, while requested_approver above comes from
      // approverId.
      ps.setString(5, approval.approvedBy)
      // As with risks, the version starts at 1 and counts the upserts of this request id.
      ps.setInt(6, 1)
      ps.setString(7, approval.createdAt.toString())
      ps.setString(8, now)
      ps.setString(9, approval.traceId)
      ps.setString(10, json.encodeToString(GrowthApprovalRequest.serializer(), approval))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun loadApproval(requestId: String): GrowthApprovalRequest? = db.withConnection { c ->
    c.prepareStatement("SELECT approval_json FROM aria_growth_approval WHERE approval_request_id = ?").use { ps ->
      ps.setString(1, requestId)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(GrowthApprovalRequest.serializer(), rs.getString("approval_json")) else null }
    }
  }

  fun listApprovals(): List<GrowthApprovalRequest> = db.withConnection { c ->
    c.prepareStatement("SELECT approval_json FROM aria_growth_approval ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(GrowthApprovalRequest.serializer(), rs.getString("approval_json"))) } }
    }
  }

  /**
   * The payload is stored as given, with no encoding here, so the caller is responsible for
   * producing the JSON. The row is insert-only and its created_at is the current clock time.
   */
  fun insertHandoffJson(handoffId: String, targetExecutive: String, handoffType: String, traceId: String, payloadJson: String): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_growth_handoff(
        handoff_id, target_executive, handoff_type, created_at, trace_id, handoff_json)
      VALUES(?,?,?,?,?,?)""").use { ps ->
      ps.setString(1, handoffId)
      ps.setString(2, targetExecutive)
      ps.setString(3, handoffType)
      ps.setString(4, now)
      ps.setString(5, traceId)
      ps.setString(6, payloadJson)
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  /**
   * Despite the name, this returns a count of handoff rows rather than the rows themselves. It
   * gives 0 if the query yields no row.
   */
  fun listHandoffs(): Int = db.withConnection { c ->
    c.prepareStatement("SELECT COUNT(*) FROM aria_growth_handoff").use { ps ->
      ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
    }
  }

  /**
   * The assessment's assessedAt is used as both created_at and the returned Instant. The row is
   * never updated here.
   */
  fun insertDataQuality(assessment: DataQualityAssessment): Instant = db.withConnection { c ->
    val now = assessment.assessedAt.toString()
    c.prepareStatement("""INSERT INTO aria_data_quality_assessment(
        assessment_id, data_quality_state, blocks_conclusion, created_at, trace_id,
        assessment_json)
      VALUES(?,?,?,?,?,?)""").use { ps ->
      ps.setString(1, assessment.assessmentId)
      ps.setString(2, assessment.state.name)
      // blocks_conclusion copies the state's own blocksConclusion flag as 1 or 0, so queries can
      // filter blocking assessments without decoding the JSON.
      ps.setInt(3, if (assessment.state.blocksConclusion) 1 else 0)
      ps.setString(4, now)
      ps.setString(5, assessment.traceId)
      ps.setString(6, json.encodeToString(DataQualityAssessment.serializer(), assessment))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listDataQuality(): List<DataQualityAssessment> = db.withConnection { c ->
    c.prepareStatement("SELECT assessment_json FROM aria_data_quality_assessment ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(DataQualityAssessment.serializer(), rs.getString("assessment_json"))) } }
    }
  }

  /**
   * Reuse matrices are insert-only and keyed by matrixId, with created_at taken from publishedAt.
   * No list method reads them back, so loadRestartState does not include them.
   */
  fun insertReuseMatrix(matrix: AriaReuseMatrix): Instant = db.withConnection { c ->
    val now = matrix.publishedAt.toString()
    c.prepareStatement("""INSERT INTO aria_reuse_matrix(
        matrix_id, created_at, source_prompt, reuse_count, reuse_items_json)
      VALUES(?,?,?,?,?)""").use { ps ->
      ps.setString(1, matrix.matrixId)
      ps.setString(2, now)
      // source_prompt is the same fixed literal for every matrix and is not taken from the matrix
      // object.
      ps.setString(3, "prompt-25")
      // reuse_count adds the sizes of two lists, for example 3 reused as is plus 2 extended gives
      // 5. It is not derived from the capabilities list that is stored below.
      ps.setInt(4, matrix.reusedAsIs.size + matrix.extended.size)
      // Only the capabilities list is serialized, using reuseList, so the blob is a JSON array
      // rather than an encoded AriaReuseMatrix.
      ps.setString(5, json.encodeToString(reuseList, matrix.capabilities))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  /**
   * A conflict updates validation_state, the version, updated_at and the blob. created_at keeps
   * the time of the first upsert because it is excluded from the update.
   */
  fun upsertNorthStar(candidate: NorthStarCandidate): Instant = db.withConnection { c ->
    val now = Clock.System.now().toString()
    c.prepareStatement("""INSERT INTO aria_north_star_candidate(
        candidate_id, validation_state, version, created_at, updated_at, trace_id,
        candidate_json)
      VALUES(?,?,?,?,?,?,?)
      ON CONFLICT(candidate_id) DO UPDATE SET
        validation_state=excluded.validation_state,
        version=aria_north_star_candidate.version+1, updated_at=excluded.updated_at,
        candidate_json=excluded.candidate_json
      """).use { ps ->
      ps.setString(1, candidate.candidateId)
      ps.setString(2, candidate.validationState.name)
      ps.setInt(3, candidate.version)
      ps.setString(4, now)
      ps.setString(5, now)
      // trace_id is a fixed literal for every candidate rather than a value taken from the
      // candidate.
      ps.setString(6, "aria-north-star")
      ps.setString(7, json.encodeToString(NorthStarCandidate.serializer(), candidate))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listNorthStars(): List<NorthStarCandidate> = db.withConnection { c ->
    c.prepareStatement("SELECT candidate_json FROM aria_north_star_candidate ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(NorthStarCandidate.serializer(), rs.getString("candidate_json"))) } }
    }
  }

  /**
   * Despite the name, this upserts. assigned_by, from requester, is not in the update list, so the
   * first requester is kept. There is no version column for objectives.
   */
  fun insertObjective(objective: AriaObjective): Instant = db.withConnection { c ->
    val now = objective.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_objective(
        objective_id, objective_type, lifecycle_stage, company_objective,
        assigned_by, is_real_objective, created_at, updated_at, objective_json)
      VALUES(?,?,?,?,?,?,?,?,?)
      ON CONFLICT(objective_id) DO UPDATE SET
        objective_type=excluded.objective_type,
        lifecycle_stage=excluded.lifecycle_stage,
        company_objective=excluded.company_objective,
        is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
        objective_json=excluded.objective_json
      """).use { ps ->
      ps.setString(1, objective.objectiveId)
      ps.setString(2, objective.objectiveType.name)
      ps.setString(3, objective.lifecycleStage.name)
      ps.setString(4, objective.companyObjective)
      ps.setString(5, objective.requester)
      ps.setInt(6, if (objective.isRealObjective) 1 else 0)
      // Both created_at and updated_at take objective.createdAt, so an overwrite sets updated_at
      // to the object's creation time rather than the time of the write.
      ps.setString(7, now)
      ps.setString(8, now)
      ps.setString(9, json.encodeToString(AriaObjective.serializer(), objective))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun loadObjective(objectiveId: String): AriaObjective? = db.withConnection { c ->
    c.prepareStatement("SELECT objective_json FROM aria_objective WHERE objective_id = ?").use { ps ->
      ps.setString(1, objectiveId)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(AriaObjective.serializer(), rs.getString("objective_json")) else null }
    }
  }

  fun listObjectives(): List<AriaObjective> = db.withConnection { c ->
    c.prepareStatement("SELECT objective_json FROM aria_objective ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(AriaObjective.serializer(), rs.getString("objective_json"))) } }
    }
  }

  /**
   * This upserts in the same way as insertObjective. assigned_by keeps the first writer, and
   * updated_at takes the object's own updatedAt, so the row reflects whatever timestamp the caller
   * set.
   */
  fun insertRealObjective(objective: app.shared.domain.AriaRealObjective): Instant = db.withConnection { c ->
    val now = objective.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_real_objective(
        objective_id, title, lifecycle, description, objective_scope, assigned_by,
        is_real_objective, created_at, updated_at, objective_json)
      VALUES(?,?,?,?,?,?,?,?,?,?)
      ON CONFLICT(objective_id) DO UPDATE SET
        title=excluded.title, lifecycle=excluded.lifecycle,
        description=excluded.description,
        objective_scope=excluded.objective_scope,
        is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
        objective_json=excluded.objective_json
      """).use { ps ->
      ps.setString(1, objective.objectiveId)
      ps.setString(2, objective.title)
      ps.setString(3, objective.lifecycle.name)
      ps.setString(4, objective.description)
      ps.setString(5, objective.objectiveScope)
      ps.setString(6, objective.assignedBy)
      ps.setInt(7, if (objective.isRealObjective) 1 else 0)
      ps.setString(8, now)
      // Unlike insertObjective, updated_at comes from the object's updatedAt field rather than
      // repeating createdAt.
      ps.setString(9, objective.updatedAt.toString())
      ps.setString(10, json.encodeToString(app.shared.domain.AriaRealObjective.serializer(), objective))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun loadRealObjective(id: String): app.shared.domain.AriaRealObjective? = db.withConnection { c ->
    c.prepareStatement("SELECT objective_json FROM aria_real_objective WHERE objective_id = ?").use { ps ->
      ps.setString(1, id)
      ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(app.shared.domain.AriaRealObjective.serializer(), rs.getString("objective_json")) else null }
    }
  }

  fun listRealObjectives(): List<app.shared.domain.AriaRealObjective> = db.withConnection { c ->
    c.prepareStatement("SELECT objective_json FROM aria_real_objective ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(app.shared.domain.AriaRealObjective.serializer(), rs.getString("objective_json"))) } }
    }
  }

  /**
   * Evaluations are insert-only. created_at and the returned Instant come from
   * evaluation.createdAt, and classification copies finalClassification for queries.
   */
  fun insertEvaluation(evaluation: AriaRuntimeEvaluation): Instant = db.withConnection { c ->
    val now = evaluation.createdAt.toString()
    c.prepareStatement("""INSERT INTO aria_evaluation(
        evaluation_id, objective_id, classification, created_at, trace_id, evaluation_json)
      VALUES(?,?,?,?,?,?)""").use { ps ->
      ps.setString(1, evaluation.evaluationId)
      // objective_id is always bound as SQL NULL, so evaluations cannot be filtered by objective
      // through this column.
      ps.setString(2, null)
      ps.setString(3, evaluation.finalClassification.name)
      ps.setString(4, now)
      // trace_id is the same fixed literal for every evaluation.
      ps.setString(5, "aria-evaluation")
      ps.setString(6, json.encodeToString(AriaRuntimeEvaluation.serializer(), evaluation))
      ps.executeUpdate()
    }
    Instant.parse(now)
  }

  fun listEvaluations(): List<AriaRuntimeEvaluation> = db.withConnection { c ->
    c.prepareStatement("SELECT evaluation_json FROM aria_evaluation ORDER BY created_at").use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(AriaRuntimeEvaluation.serializer(), rs.getString("evaluation_json"))) } }
    }
  }

  /**
   * Counts every metric row, including superseded ones, and returns 0 if no row is produced.
   */
  fun metricCount(): Int = db.withConnection { c -> c.prepareStatement("SELECT COUNT(*) FROM aria_growth_metric").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } } }

  /**
   * Counts all experiment rows. Upserts of an existing id do not add rows, so this is the number
   * of distinct experiment ids written.
   */
  fun experimentCount(): Int = db.withConnection { c -> c.prepareStatement("SELECT COUNT(*) FROM aria_growth_experiment").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } } }

  /**
   * Builds the restart snapshot from fourteen separate list calls, each running its own
   * withConnection block. The arguments are positional, so their order must match the
   * AriaRestartState constructor. Handoffs and reuse matrices are not part of the snapshot.
   */
  fun loadRestartState(): AriaRestartState = AriaRestartState(
    listMetrics(), listFunnels(), listHypotheses(), listExperiments(), listResults(),
    listDecisions(), listLessons(), listRisks(), listObjectives(), listRealObjectives(), listApprovals(),
    listDataQuality(), listNorthStars(), listEvaluations(),
  )
}
