package app.host.session

import app.host.persistence.Database

/**
 * Finds sessions whose work has gone stale.
 */
class StaleSessionDetector(
    private val db: Database,
)
