/*
 * Opens the hosted database or throws DurableStorageUnavailableException with a step code; it
 * never returns a fallback store.
 */
package app.host.governance

import app.host.persistence.Database

/**
 * Hosted durable storage (Azure SQL) could not be opened or migrated. Hosted mode never falls back
 * to local SQLite, so startup refuses to continue; [code] names the failing step for the operator.
 */
class DurableStorageUnavailableException(
    val code: String,
    cause: Throwable? = null,
) : RuntimeException("Hosted durable storage unavailable: $code", cause)

/**
 * Opens the hosted store on server [fqdn], database [database] (Managed Identity, T-SQL
 * migrations). Missing settings fail with `sql_settings_missing`; any failure to get a token,
 * connect or migrate fails with `sql_unavailable`.
 */
fun openHostedDurableStorage(fqdn: String?, database: String?): Database {
    /**
     * Null and whitespace-only settings both become empty, so they fail as sql_settings_missing
     * before any connection is tried.
     */
    val server = fqdn?.trim().orEmpty()
    val name = database?.trim().orEmpty()
    if (server.isEmpty() || name.isEmpty()) throw DurableStorageUnavailableException("sql_settings_missing")
    return try {
        Database.openHosted(server, name)
    } catch (failure: Exception) {
        throw DurableStorageUnavailableException("sql_unavailable", failure)
    }
}
