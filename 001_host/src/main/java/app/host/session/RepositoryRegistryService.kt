package app.host.session

import app.host.persistence.Database

/**
 * Registered repositories (the repository_registry table).
 */
class RepositoryRegistryService(
    private val db: Database,
)
