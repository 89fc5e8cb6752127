package app.host.session

import app.host.persistence.Database

/**
 * Resolutions of scope-claim conflicts (the conflict_resolution table).
 */
class ConflictResolutionService(
    private val db: Database,
)
