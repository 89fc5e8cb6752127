/*
 * Persists the executive coordination model in a SQL database, storing each domain record as one
 * row that pairs a few plain columns with the whole object serialized to JSON. Writes bind the
 * plain columns from the object's fields and the current time, then store the full object through
 * the shared Json instance. Reads select only the JSON column and decode it, so the plain columns
 * serve only for filtering and ORDER BY. Every method borrows a connection through
 * db.withConnection, and the transaction helper lets callers run several of these calls inside one
 * transaction. Each write returns a fresh clock reading taken after its statement runs.
 */
package app.host.persistence

import app.shared.domain.ApprovalStatus
import app.shared.domain.CompanyMetric
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingState
import app.shared.domain.CompanyRisk
import app.shared.domain.CoordinationApproval
import app.shared.domain.DependencyStatus
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.ExecutiveHandoff
import app.shared.domain.PortfolioPriority

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Repository for executive coordination persistence.
 */
class CompanyCoordinationRepository(private val db: Database) {

    /**
     * Every encode and decode in the class uses this instance. ignoreUnknownKeys lets a stored
     * blob that carries keys the current class lacks still decode instead of throwing.
     * encodeDefaults writes properties left at their default values, so each blob holds every
     * field rather than relying on defaults when it is read.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Runs [block] in a new transaction unless the connection is already in one (auto-commit off). */
    fun <T> transaction(block: () -> T): T =
        db.withConnection { conn ->
            if (conn.autoCommit) db.transaction { block() }
            else block()
        }

    // --- Objectives ---

    fun upsertObjective(obj: CompanyObjective): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // INSERT OR REPLACE makes this an upsert: a row that collides with an existing one on a
        // unique key replaces it whole, JSON included, instead of failing. created_at comes from
        // the object, so saving the same objective again keeps its place in listObjectives.
        // updated_at takes the time captured at the start of this call.
        conn.prepareStatement(
            """INSERT OR REPLACE INTO company_objective(
                 objective_id, title, lifecycle, priority, lead_executive, created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, obj.objectiveId); ps.setString(2, obj.title)
            // Enums are stored by their name, so renaming a constant changes the text that later
            // rows hold in these columns, while rows already written keep the old text.
            ps.setString(3, obj.lifecycleStage.name); ps.setString(4, obj.priority.name)
            ps.setString(5, obj.leadExecutive)
            ps.setString(6, obj.createdAt.toString()); ps.setString(7, now)
            // The blob is the only source for loadObjective and listObjectives; the columns bound
            // above are copies used to filter and sort.
            ps.setString(8, json.encodeToString(CompanyObjective.serializer(), obj))
            ps.executeUpdate()
        }
        // This is a second clock reading, taken after the write, so it need not equal the
        // updated_at text stored above. Every write method in this class returns its time the same
        // way.
        Clock.System.now()
    }

    /**
     * Looks up one objective by id and returns null when no row matches. The JSON is decoded in
     * full, so a blob the serializer rejects throws rather than yielding null.
     */
    fun loadObjective(objectiveId: String): CompanyObjective? = db.withConnection { conn ->
        conn.prepareStatement("SELECT objective_json FROM company_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            // Only the first matching row is read.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(CompanyObjective.serializer(), rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * Rows are sorted by the created_at text, which is written in Instant.toString form, so the
     * order follows string comparison of those timestamps.
     */
    fun listObjectives(): List<CompanyObjective> = db.withConnection { conn ->
        conn.prepareStatement("SELECT objective_json FROM company_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(CompanyObjective.serializer(), rs.getString("objective_json"))) }
            }
        }
    }

    /**
     * COUNT(*) always yields one row, so the 0 branch is only a guard and is not reached.
     */
    fun objectiveCount(): Int = db.withConnection { conn ->
        conn.prepareStatement("SELECT COUNT(*) FROM company_objective").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    // --- Assignments ---

    fun upsertAssignment(assignment: ExecutiveAssignment): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // This is also an upsert, but created_at is set to this call's time. When a save replaces
        // an earlier row, the assignment therefore moves to the end of the listAssignments order.
        conn.prepareStatement(
            """INSERT OR REPLACE INTO executive_assignment(
                 assignment_id, objective_id, executive_id, status, created_at, assignment_json)
               VALUES(?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, assignment.assignmentId); ps.setString(2, assignment.objectiveId)
            ps.setString(3, assignment.executiveId); ps.setString(4, assignment.status.name)
            // The assignment object supplies no creation time to this column; the time captured at
            // the start of this call is used.
            ps.setString(5, now)
            ps.setString(6, json.encodeToString(ExecutiveAssignment.serializer(), assignment))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every assignment across all objectives, oldest write first.
     */
    fun listAssignments(): List<ExecutiveAssignment> = db.withConnection { conn ->
        conn.prepareStatement("SELECT assignment_json FROM executive_assignment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveAssignment.serializer(), rs.getString("assignment_json"))) }
            }
        }
    }

    /**
     * This query has no ORDER BY, so rows come back in whatever order the database chooses, unlike
     * listAssignments. An objective with no assignments yields an empty list.
     */
    fun listAssignmentsForObjective(objectiveId: String): List<ExecutiveAssignment> = db.withConnection { conn ->
        conn.prepareStatement("SELECT assignment_json FROM executive_assignment WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveAssignment.serializer(), rs.getString("assignment_json"))) }
            }
        }
    }

    // --- Dependencies ---

    fun insertDependency(dep: ExecutiveDependency): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // This is a plain INSERT, unlike the upserts: a row that breaks a unique constraint makes
        // executeUpdate throw instead of overwriting. Later status changes go through
        // updateDependencyStatus.
        conn.prepareStatement(
            """INSERT INTO executive_dependency(
                 dependency_id, objective_id, from_executive, to_executive, status, created_at, dependency_json)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, dep.dependencyId); ps.setString(2, dep.objectiveId)
            ps.setString(3, dep.fromExecutiveId); ps.setString(4, dep.toExecutiveId)
            // The status column starts as the dependency's own status. updateDependencyStatus
            // keeps this column in step with the blob.
            ps.setString(5, dep.status.name); ps.setString(6, now)
            ps.setString(7, json.encodeToString(ExecutiveDependency.serializer(), dep))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every dependency in created_at order, which is the insert time.
     */
    fun listDependencies(): List<ExecutiveDependency> = db.withConnection { conn ->
        conn.prepareStatement("SELECT dependency_json FROM executive_dependency ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveDependency.serializer(), rs.getString("dependency_json"))) }
            }
        }
    }

    /**
     * This query has no ORDER BY, so the order of the result is left to the database. An unknown
     * objectiveId gives an empty list.
     */
    fun listDependenciesForObjective(objectiveId: String): List<ExecutiveDependency> = db.withConnection { conn ->
        conn.prepareStatement("SELECT dependency_json FROM executive_dependency WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveDependency.serializer(), rs.getString("dependency_json"))) }
            }
        }
    }

    /**
     * Writes the status column and the status held in dependency_json. An unknown dependencyId
     * matches no rows and returns without error.
     */
    fun updateDependencyStatus(dependencyId: String, status: DependencyStatus) {
        // Reads, modifies and writes on one borrowed connection. The stored blob is decoded, given
        // the new status, re-encoded, and then written back together with the status column. The
        // SELECT and UPDATE are separate statements, so they form one unit only when the caller
        // runs this inside transaction.
        db.withConnection { conn ->
            val updatedJson = conn.prepareStatement(
                "SELECT dependency_json FROM executive_dependency WHERE dependency_id = ?"
            ).use { ps ->
                ps.setString(1, dependencyId)
                // copy changes only status and keeps every other field of the stored dependency.
                // The block yields the re-encoded JSON when the id exists and null otherwise.
                ps.executeQuery().use { rs ->
                    if (rs.next()) json.encodeToString(
                        ExecutiveDependency.serializer(),
                        json.decodeFromString(ExecutiveDependency.serializer(), rs.getString("dependency_json")).copy(status = status)
                    ) else null
                }
            } ?: return@withConnection
            // This is reached only when the SELECT found the row. On null, the elvis operator
            // above returns Unit from withConnection, so no UPDATE is issued.
            conn.prepareStatement(
                "UPDATE executive_dependency SET status = ?, dependency_json = ? WHERE dependency_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, updatedJson)
                ps.setString(3, dependencyId)
                ps.executeUpdate()
            }
        }
    }

    // --- Handoffs ---

    fun insertHandoff(handoff: ExecutiveHandoff): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // This is a plain INSERT, and nothing in this class updates a handoff after it is stored,
        // so the row keeps the status it had when inserted.
        conn.prepareStatement(
            """INSERT INTO executive_handoff(
                 handoff_id, objective_id, from_executive, to_executive, status, created_at, handoff_json)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, handoff.handoffId); ps.setString(2, handoff.objectiveId)
            ps.setString(3, handoff.fromExecutiveId); ps.setString(4, handoff.toExecutiveId)
            ps.setString(5, handoff.status.name); ps.setString(6, now)
            ps.setString(7, json.encodeToString(ExecutiveHandoff.serializer(), handoff))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every handoff in created_at order; this class has no per-objective query for
     * handoffs.
     */
    fun listHandoffs(): List<ExecutiveHandoff> = db.withConnection { conn ->
        conn.prepareStatement("SELECT handoff_json FROM executive_handoff ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveHandoff.serializer(), rs.getString("handoff_json"))) }
            }
        }
    }

    // --- Approvals ---

    fun insertApproval(approval: CoordinationApproval): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // created_at is the insert time rather than a field of the approval, so listApprovals
        // orders approvals by when each row was written.
        conn.prepareStatement(
            """INSERT INTO coordination_approval(
                 approval_id, objective_id, requesting_executive, approver_executive, status, created_at, approval_json)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, approval.approvalId); ps.setString(2, approval.objectiveId)
            ps.setString(3, approval.requestingExecutiveId); ps.setString(4, approval.approverExecutiveId)
            ps.setString(5, approval.status.name); ps.setString(6, now)
            ps.setString(7, json.encodeToString(CoordinationApproval.serializer(), approval))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns all approvals, whatever their status.
     */
    fun listApprovals(): List<CoordinationApproval> = db.withConnection { conn ->
        conn.prepareStatement("SELECT approval_json FROM coordination_approval ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(CoordinationApproval.serializer(), rs.getString("approval_json"))) }
            }
        }
    }

    /**
     * Loads every approval and filters in memory on the status decoded from JSON, not on the
     * status column. The result keeps the order of listApprovals and is an empty list when nothing
     * is pending.
     */
    fun listPendingApprovals(): List<CoordinationApproval> =
        listApprovals().filter { it.status == ApprovalStatus.PENDING }

    // --- Conflicts ---

    fun insertConflict(conflict: ExecutiveConflict): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Conflicts are only inserted here; nothing in this class changes their status afterward.
        conn.prepareStatement(
            """INSERT INTO executive_conflict(
                 conflict_id, objective_id, domain, status, created_at, conflict_json)
               VALUES(?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, conflict.conflictId); ps.setString(2, conflict.objectiveId)
            // domain is stored as given, as a plain string rather than an enum name.
            ps.setString(3, conflict.domain); ps.setString(4, conflict.status.name)
            ps.setString(5, now)
            ps.setString(6, json.encodeToString(ExecutiveConflict.serializer(), conflict))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every conflict, oldest insert first.
     */
    fun listConflicts(): List<ExecutiveConflict> = db.withConnection { conn ->
        conn.prepareStatement("SELECT conflict_json FROM executive_conflict ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveConflict.serializer(), rs.getString("conflict_json"))) }
            }
        }
    }

    // --- Escalations ---

    fun insertEscalation(escalation: ExecutiveEscalation): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Only the escalating executive is stored as a column; any other parties stay inside the
        // JSON blob.
        conn.prepareStatement(
            """INSERT INTO executive_escalation(
                 escalation_id, objective_id, escalating_executive, status, created_at, escalation_json)
               VALUES(?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, escalation.escalationId); ps.setString(2, escalation.objectiveId)
            ps.setString(3, escalation.escalatingExecutiveId); ps.setString(4, escalation.status.name)
            ps.setString(5, now)
            ps.setString(6, json.encodeToString(ExecutiveEscalation.serializer(), escalation))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every escalation in created_at order.
     */
    fun listEscalations(): List<ExecutiveEscalation> = db.withConnection { conn ->
        conn.prepareStatement("SELECT escalation_json FROM executive_escalation ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveEscalation.serializer(), rs.getString("escalation_json"))) }
            }
        }
    }

    // --- Decisions ---

    fun insertDecision(decision: ExecutiveDecision): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // type and outcome are both stored as enum names, and decided_by is the plain string from
        // the decision.
        conn.prepareStatement(
            """INSERT INTO executive_decision(
                 decision_id, objective_id, type, outcome, decided_by, created_at, decision_json)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, decision.decisionId); ps.setString(2, decision.objectiveId)
            ps.setString(3, decision.type.name); ps.setString(4, decision.outcome.name)
            ps.setString(5, decision.decidedBy); ps.setString(6, now)
            ps.setString(7, json.encodeToString(ExecutiveDecision.serializer(), decision))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns all decisions across objectives in insert order.
     */
    fun listDecisions(): List<ExecutiveDecision> = db.withConnection { conn ->
        conn.prepareStatement("SELECT decision_json FROM executive_decision ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveDecision.serializer(), rs.getString("decision_json"))) }
            }
        }
    }

    // --- Cycles ---

    fun upsertCycle(cycle: ExecutiveCycle): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // This is an upsert like upsertObjective, but created_at is reset to the time of each
        // call. A cycle whose save replaces its earlier row therefore sorts as the newest in
        // listCycles.
        conn.prepareStatement(
            """INSERT OR REPLACE INTO executive_cycle(
                 cycle_id, type, status, created_at, cycle_json)
               VALUES(?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, cycle.cycleId); ps.setString(2, cycle.type.name)
            ps.setString(3, cycle.status.name); ps.setString(4, now)
            ps.setString(5, json.encodeToString(ExecutiveCycle.serializer(), cycle))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns null for an unknown cycleId.
     */
    fun loadCycle(cycleId: String): ExecutiveCycle? = db.withConnection { conn ->
        conn.prepareStatement("SELECT cycle_json FROM executive_cycle WHERE cycle_id = ?").use { ps ->
            ps.setString(1, cycleId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ExecutiveCycle.serializer(), rs.getString("cycle_json")) else null
            }
        }
    }

    /**
     * Returns every cycle, ordered by the time of its most recent write.
     */
    fun listCycles(): List<ExecutiveCycle> = db.withConnection { conn ->
        conn.prepareStatement("SELECT cycle_json FROM executive_cycle ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveCycle.serializer(), rs.getString("cycle_json"))) }
            }
        }
    }

    // --- Cycle Contributions ---

    fun insertCycleContribution(contribution: ExecutiveCycleContribution): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Each contribution points at a cycle through cycle_id. This method does not check that
        // the cycle exists.
        conn.prepareStatement(
            """INSERT INTO executive_cycle_contribution(
                 contribution_id, cycle_id, executive_id, created_at, contribution_json)
               VALUES(?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, contribution.contributionId); ps.setString(2, contribution.cycleId)
            ps.setString(3, contribution.executiveId); ps.setString(4, now)
            ps.setString(5, json.encodeToString(ExecutiveCycleContribution.serializer(), contribution))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns the contributions for one cycle, in no stated order. An unknown cycleId gives an
     * empty list.
     */
    fun listCycleContributions(cycleId: String): List<ExecutiveCycleContribution> = db.withConnection { conn ->
        conn.prepareStatement("SELECT contribution_json FROM executive_cycle_contribution WHERE cycle_id = ?").use { ps ->
            ps.setString(1, cycleId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ExecutiveCycleContribution.serializer(), rs.getString("contribution_json"))) }
            }
        }
    }

    // --- Priorities ---

    fun upsertPriority(priority: PortfolioPriority): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Upserts a priority. rank is bound as an integer, so listPriorities sorts numerically:
        // ranks 2, 10 and 1 come back as 1, 2, 10, where a text sort would give 1, 10, 2.
        conn.prepareStatement(
            """INSERT OR REPLACE INTO portfolio_priority(
                 priority_id, objective_id, rank, created_at, priority_json)
               VALUES(?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, priority.priorityId); ps.setString(2, priority.objectiveId)
            ps.setInt(3, priority.rank); ps.setString(4, now)
            ps.setString(5, json.encodeToString(PortfolioPriority.serializer(), priority))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Ties in rank have no defined order between them.
     */
    fun listPriorities(): List<PortfolioPriority> = db.withConnection { conn ->
        conn.prepareStatement("SELECT priority_json FROM portfolio_priority ORDER BY rank").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(PortfolioPriority.serializer(), rs.getString("priority_json"))) }
            }
        }
    }

    // --- Risks ---

    fun insertCompanyRisk(risk: CompanyRisk): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Risks are only inserted. severity and status are stored as enum names, and owner is
        // copied as is.
        conn.prepareStatement(
            """INSERT INTO company_risk(
                 risk_id, title, severity, status, owner, created_at, risk_json)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, risk.riskId); ps.setString(2, risk.title)
            ps.setString(3, risk.severity.name); ps.setString(4, risk.status.name)
            ps.setString(5, risk.owner); ps.setString(6, now)
            ps.setString(7, json.encodeToString(CompanyRisk.serializer(), risk))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every risk in created_at order.
     */
    fun listCompanyRisks(): List<CompanyRisk> = db.withConnection { conn ->
        conn.prepareStatement("SELECT risk_json FROM company_risk ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(CompanyRisk.serializer(), rs.getString("risk_json"))) }
            }
        }
    }

    // --- Metrics ---

    fun upsertMetric(metric: CompanyMetric): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // This is an upsert, and created_at is reset on each call as in upsertCycle.
        conn.prepareStatement(
            """INSERT OR REPLACE INTO company_metric(
                 metric_id, name, owner, created_at, metric_json)
               VALUES(?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, metric.metricId); ps.setString(2, metric.name)
            ps.setString(3, metric.owner); ps.setString(4, now)
            ps.setString(5, json.encodeToString(CompanyMetric.serializer(), metric))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every metric, ordered by the time of its most recent write.
     */
    fun listMetrics(): List<CompanyMetric> = db.withConnection { conn ->
        conn.prepareStatement("SELECT metric_json FROM company_metric ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(CompanyMetric.serializer(), rs.getString("metric_json"))) }
            }
        }
    }

    // --- Operating State ---

    fun insertOperatingState(state: CompanyOperatingState): Instant = db.withConnection { conn ->
        val now = Clock.System.now().toString()
        // Each call adds a new snapshot row rather than replacing one, so the table keeps a
        // history of operating states.
        conn.prepareStatement(
            """INSERT INTO company_operating_state(
                 state_id, version, created_at, state_json)
               VALUES(?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, state.stateId); ps.setInt(2, state.version)
            ps.setString(3, now)
            ps.setString(4, json.encodeToString(CompanyOperatingState.serializer(), state))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Picks the row with the greatest created_at text, which is the most recently inserted
     * snapshot, whatever its version. An empty table yields null.
     */
    fun latestOperatingState(): CompanyOperatingState? = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT state_json FROM company_operating_state ORDER BY created_at DESC LIMIT 1"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(CompanyOperatingState.serializer(), rs.getString("state_json")) else null
            }
        }
    }

    // --- Events ---

    fun insertEvent(eventType: String, executiveId: String, objectiveId: String?, payloadJson: String): Instant =
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            // The event id is generated here from a random UUID and is not returned, so callers
            // learn it only through listEvents.
            val eventId = UUID.randomUUID().toString()
            conn.prepareStatement(
                """INSERT INTO coordination_event(
                 event_id, event_type, executive_id, objective_id, created_at, payload_json)
               VALUES(?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, eventId); ps.setString(2, eventType)
                // objectiveId may be null; it is handed straight to setString for the objective_id
                // column.
                ps.setString(3, executiveId); ps.setString(4, objectiveId)
                // payloadJson is stored exactly as given, without parsing, unlike the typed
                // writers that encode through json.
                ps.setString(5, now); ps.setString(6, payloadJson)
                ps.executeUpdate()
            }
            Clock.System.now()
        }

    /**
     * Counts all events. COUNT(*) returns one row even on an empty table, which gives 0.
     */
    fun eventCount(): Int = db.withConnection { conn ->
        conn.prepareStatement("SELECT COUNT(*) FROM coordination_event").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Returns one Triple of event_id, event_type and executive_id per event, in created_at order;
     * objective and payload are not read. For example, insertEvent("x", "e1", null, "{}") later
     * appears as a Triple of its generated id, "x" and "e1".
     */
    fun listEvents(): List<Triple<String, String, String>> = db.withConnection { conn ->
        conn.prepareStatement("SELECT event_id, event_type, executive_id FROM coordination_event ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(Triple(rs.getString(1), rs.getString(2), rs.getString(3))) }
            }
        }
    }
}
