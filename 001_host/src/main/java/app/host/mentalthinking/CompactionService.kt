package app.host.mentalthinking

import app.host.persistence.ActiveContextPointerRepository

/**
 * Compaction of a target's context; the active compaction is kept in active_context_pointer.
 */
class CompactionService(
    private val pointers: ActiveContextPointerRepository,
)
