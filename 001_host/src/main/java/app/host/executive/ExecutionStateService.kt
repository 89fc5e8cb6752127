/*
 * Applies a work-item status change through the repository, then reloads the item so callers get
 * the state as stored.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Instant

/** Moves work items between statuses in the store and hands back the item as it now stands. */
class ExecutionStateService(private val executiveRepository: ExecutiveRepository) {

    /** Stores [toStatus] for [workItemId] at [transitionTimestamp] and returns the updated item. */
    fun transition(
        workItemId: Id,
        toStatus: WorkItemStatus,
        transitionTimestamp: Instant,
        reason: String? = null,
        workerRunId: Id? = null,
    ): WorkItem {
        // The timestamp is stored as ISO-8601 text. A false return means no item matched, and it
        // becomes an IllegalStateException.
        check(executiveRepository.updateWorkItemStatus(workItemId, toStatus, transitionTimestamp.toString(), reason, workerRunId)) {
            "work item $workItemId not found"
        }
        // A reload that returns null also throws, with the same message.
        return checkNotNull(executiveRepository.loadWorkItem(workItemId)) { "work item $workItemId not found" }
    }
}
