/*
 * Sets up the local workspace and user, and loads DevSeeder demo data only on a development
 * channel when seeding is requested.
 */
package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database

object LocalWorkspaceBootstrap {
    fun initialize(
        database: Database,
        userId: String,
        rootPath: String,
        channel: String? = System.getenv("COLTER_KEYCHAIN_CHANNEL"),
        developmentFixturesRequested: Boolean =
            System.getenv("COLTER_DEV_SEED")?.equals("true", ignoreCase = true) == true
    ) {
        val repository = ConversationRepository(database)
        repository.ensureWorkspace("ws-local", "Local Workspace", rootPath)
        repository.ensureUser(userId, "Local User")
        // The channel counts as development when it is unset, blank, or "dev" after trimming in
        // any case. COLTER_DEV_SEED must also be "true".
        val developmentChannel = channel.isNullOrBlank() || channel.trim().equals("dev", ignoreCase = true)
        if (developmentChannel && developmentFixturesRequested) {
            DevSeeder.seed(database, repository, userId)
        }
    }
}
