/*
 * Reads executive instances, their objectives and their work items from SQL rows, and writes work
 * item status changes. Work items are selected through one shared column list and decoded by one
 * ResultSet mapper, so the queries and the mapper must change together. A status change is a
 * single UPDATE that also stamps start and completion times and keeps the worker run list free of
 * repeats.
 */
package app.host.persistence

import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import app.shared.domain.WorkItemToolPermissions
import java.sql.ResultSet

/** One executive instance (table executive_instance). */
data class ExecutiveInstanceRow(val id: String)

/** Status of an executive objective. */
enum class ObjectiveStatus { ACTIVE, BLOCKED, COMPLETED }

/** One objective of an executive (table executive_objective). */
data class ExecutiveObjectiveRow(val id: String, val status: ObjectiveStatus)

/**
 * Executive instances, objectives and work items over the executive_instance, executive_objective
 * and work_item tables. List columns are stored comma-separated (acceptance criteria one per line).
 */
class ExecutiveRepository(private val db: Database) {

    /**
     * Instances come back sorted by id.
     */
    fun loadAllInstances(): List<ExecutiveInstanceRow> = db.withConnection { c ->
        c.prepareStatement("SELECT id FROM executive_instance ORDER BY id").use { s ->
            s.executeQuery().use { rs ->
                buildList { while (rs.next()) add(ExecutiveInstanceRow(rs.getString(1))) }
            }
        }
    }

    fun loadObjectives(instanceId: String): List<ExecutiveObjectiveRow> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, status FROM executive_objective WHERE executive_id = ? ORDER BY created_at",
        ).use { s ->
            s.setString(1, instanceId)
            s.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // ObjectiveStatus.valueOf throws IllegalArgumentException when the stored
                        // text is not ACTIVE, BLOCKED or COMPLETED.
                        add(ExecutiveObjectiveRow(rs.getString(1), ObjectiveStatus.valueOf(rs.getString(2))))
                    }
                }
            }
        }
    }

    /**
     * Items come back by priority, then by creation time within equal priority.
     */
    fun listWorkItemsForObjective(objectiveId: String): List<WorkItem> = db.withConnection { c ->
        c.prepareStatement("SELECT $WORK_ITEM_COLUMNS FROM work_item WHERE objective_id = ? ORDER BY priority, created_at").use { s ->
            s.setString(1, objectiveId)
            s.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toWorkItem()) } }
        }
    }

    fun loadWorkItem(id: Id): WorkItem? = db.withConnection { c ->
        c.prepareStatement("SELECT $WORK_ITEM_COLUMNS FROM work_item WHERE id = ?").use { s ->
            s.setString(1, id.toString())
            // Null when no row has that id.
            s.executeQuery().use { rs -> if (rs.next()) rs.toWorkItem() else null }
        }
    }

    /**
     * Writes a work item's new status. started_at is set on IN_PROGRESS, completed_at on COMPLETED
     * or FAILED, blocked_reason to [reason], and a new [workerRunId] is appended to worker_run_ids.
     */
    fun updateWorkItemStatus(id: Id, status: WorkItemStatus, at: String, reason: String?, workerRunId: Id?): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                """
                UPDATE work_item SET status = ?,
                    started_at = CASE WHEN ? THEN ? ELSE started_at END,
                    completed_at = CASE WHEN ? THEN ? ELSE completed_at END,
                    blocked_reason = ?,
                    worker_run_ids = CASE WHEN ? IS NULL THEN worker_run_ids
                        WHEN worker_run_ids = '' THEN ?
                        WHEN instr(',' || worker_run_ids || ',', ',' || ? || ',') > 0 THEN worker_run_ids
                        ELSE worker_run_ids || ',' || ? END
                WHERE id = ?
                """.trimIndent(),
            ).use { s ->
                s.setString(1, status.name)
                // Flag for the started_at CASE: only IN_PROGRESS overwrites started_at with at, so
                // entering IN_PROGRESS again moves the start time.
                s.setBoolean(2, status == WorkItemStatus.IN_PROGRESS)
                s.setString(3, at)
                // COMPLETED and FAILED both stamp completed_at; every other status keeps the
                // stored value.
                s.setBoolean(4, status == WorkItemStatus.COMPLETED || status == WorkItemStatus.FAILED)
                s.setString(5, at)
                // blocked_reason is always replaced, so passing null clears an earlier reason.
                s.setString(6, reason)
                // The run id fills four slots of the worker_run_ids CASE. With stored "r1,r2", run
                // r2 finds ",r2," inside ",r1,r2," and leaves the list alone, while r3 yields
                // "r1,r2,r3". An empty list becomes just the id, and a null run changes nothing.
                // The comma padding keeps r1 from matching inside r10.
                val run = workerRunId?.toString()
                s.setString(7, run)
                s.setString(8, run)
                s.setString(9, run)
                s.setString(10, run)
                s.setString(11, id.toString())
                // True only when exactly one row changed; an unknown id gives false.
                s.executeUpdate() == 1
            }
        }

    /**
     * acceptance_criteria is split on newlines and the tool columns on commas, with blank pieces
     * dropped, so an empty column becomes an empty list. high_risk is true for any nonzero value.
     */
    private fun ResultSet.toWorkItem() = WorkItem(
        id = Id(getString("id")),
        executiveId = getString("executive_id"),
        objectiveId = getString("objective_id"),
        title = getString("title"),
        description = getString("description"),
        kind = WorkItemKind.valueOf(getString("kind")),
        status = WorkItemStatus.valueOf(getString("status")),
        highRisk = getInt("high_risk") != 0,
        acceptanceCriteria = getString("acceptance_criteria").split('\n').filter { it.isNotBlank() },
        toolPermissions = WorkItemToolPermissions(
            allowedTools = getString("tool_permissions_allowed").split(',').filter { it.isNotBlank() },
            deniedTools = getString("tool_permissions_denied").split(',').filter { it.isNotBlank() },
        ),
        resolvedModelId = getString("resolved_model_id"),
    )

    private companion object {
        // Both work item queries use this list, so every column that toWorkItem reads by name is
        // selected.
        const val WORK_ITEM_COLUMNS = "id, executive_id, objective_id, title, description, kind, status, high_risk, " +
            "acceptance_criteria, tool_permissions_allowed, tool_permissions_denied, resolved_model_id"
    }
}
