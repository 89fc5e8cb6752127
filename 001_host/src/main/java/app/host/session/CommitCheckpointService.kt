package app.host.session

import app.host.persistence.Database

/**
 * Commit checkpoints of sessions (the commit_checkpoint table).
 */
class CommitCheckpointService(
    private val db: Database,
)
