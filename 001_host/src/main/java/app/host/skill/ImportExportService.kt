package app.host.skill

import app.host.persistence.Database

/**
 * Import and export of skill definitions.
 */
class ImportExportService(
    private val db: Database,
)
