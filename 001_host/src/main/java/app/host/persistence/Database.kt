package app.host.persistence

import com.azure.core.credential.TokenRequestContext
import com.azure.identity.DefaultAzureCredentialBuilder
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties

/**
 * Lightweight wrapper around a single JDBC [Connection].
 *
 *  - Records the dialect the connection was opened with.
 *  - Provides [transaction] for atomic multi-statement units.
 *  - Provides [withConnection] for one-off query/statement execution.
 *  - Thread-safe via an explicit lock guarding the (replaceable) connection.
 *
 * This is intentionally minimal, boilerplate-free persistence (no Spring Data,
 * no JPA).
 *
 * ## Local and hosted boot
 *
 * [open] is for local/test usage (SQLite). Hosted boot calls [openHosted] instead
 * so that schema migrations run against Azure SQL (T-SQL dialect). The [hostDialect]
 * property records which path applied migrations so callers can assert the right one ran.
 *
 * [reopen] replaces the backing connection after a failed-integrity retry; the
 * connection field is therefore `@Volatile` and all accesses go through the lock
 * so the swap is atomic to all query/transaction callers.
 */
class Database(
    connection: Connection,
    private val dialect: Dialect = Dialect.SQLITE,
) : AutoCloseable {

    @Volatile private var connection: Connection = connection
    private val lock = Any()

    /** The dialect in use for this Database instance. */
    val hostDialect: Dialect get() = dialect

    /** Runs [block] with a live connection while holding the lock. */
    fun <T> withConnection(block: (Connection) -> T): T =
        synchronized(lock) { block(connection) }

    /**
     * Runs [block] inside a single atomic transaction. Any [SQLException] or
     * [Throwable] triggers a rollback; the original exception is rethrown.
     */
    fun <T> transaction(block: (Connection) -> T): T = synchronized(lock) {
        // Because synchronized is reentrant, a call to transaction from inside block on the same
        // thread reaches this check. Auto-commit already being off is the sign that a unit is
        // open, so a nested call is rejected rather than committing the outer unit early.
        if (!connection.autoCommit) {
            throw IllegalStateException("nested database transactions are not supported")
        }
        // This is switched off before the try so the finally restores auto-commit even when
        // activation or block fails.
        connection.autoCommit = false
        var primaryFailure: Throwable? = null
        try {
            activateHostedTransaction()
            val result = block(connection)
            connection.commit()
            return@synchronized result
        } catch (failure: Throwable) {
            primaryFailure = failure
            try {
                connection.rollback()
            } catch (rollbackFailure: SQLException) {
                failure.addSuppressed(rollbackFailure)
            }
            throw failure
        } finally {
            try {
                connection.autoCommit = true
            } catch (restoreFailure: SQLException) {
                // If nothing failed before this point, the commit succeeded, so the restore
                // failure is thrown on its own. Otherwise it is attached to the primary failure so
                // the original cause stays the one thrown.
                val failure = primaryFailure ?: throw restoreFailure
                failure.addSuppressed(restoreFailure)
            }
        }
    }

    /**
     * Issues a trivial query at the start of a hosted SQL Server transaction.
     *
     * Guard the check so the SQLite transaction hot path does not execute an
     * extra statement on every commit.
     */
    private fun activateHostedTransaction() {
        if (dialect != Dialect.HOSTED_TSQL) return
        // Both checks must pass. A HOSTED_TSQL instance whose driver reports another product skips
        // the T-SQL query.
        if (!connection.metaData.databaseProductName.contains("Microsoft SQL Server", ignoreCase = true)) {
            return
        }
        connection.createStatement().use { statement ->
            statement.executeQuery(HOSTED_TRANSACTION_ACTIVATION_SQL).use { result ->
                if (!result.next()) {
                    throw SQLException("Hosted transaction activation query returned no row")
                }
            }
        }
    }

    /**
     * Attempts to reopen the SAME file [path], swapping the backing connection
     * atomically. Returns true ONLY when the new connection passes
     * `PRAGMA integrity_check`; on any failure the new connection is closed and
     * the existing connection is left untouched (the caller keeps running).
     */
    fun reopen(path: String): Boolean = synchronized(lock) {
        val previous = connection
        val reopened = try {
            openConnection(path)
        } catch (_: SQLException) {
            return@synchronized false
        }
        // runCatching turns any exception into false, not just SQLException. The check passes only
        // when the first row reads "ok".
        val ok = runCatching {
            reopened.createStatement().use { stmt ->
                stmt.executeQuery("PRAGMA integrity_check").use { rs ->
                    rs.next() && "ok".equals(rs.getString(1), ignoreCase = true)
                }
            }
        }.getOrDefault(false)
        if (ok) {
            // A close failure is ignored so the swap still happens. Callers already inside the
            // lock keep using the old reference until they return.
            try { previous.close() } catch (_: SQLException) { }
            connection = reopened
        } else {
            try { reopened.close() } catch (_: SQLException) { }
        }
        ok
    }

    /**
     * Close failures are swallowed, so close() never throws SQLException.
     */
    override fun close() = synchronized(lock) {
        try { connection.close() } catch (_: SQLException) { }
    }

    companion object {
        private const val HOSTED_TRANSACTION_ACTIVATION_SQL =
            "SELECT TOP (1) object_id FROM sys.objects ORDER BY object_id"

        /**
         * Opens (creating if necessary) the SQLite database at [path], enables
         * WAL + NORMAL synchronous + foreign keys, and applies all schema migrations.
         *
         * This is the local/test path (SQLite). Hosted mode uses [openHosted].
         */
        fun open(path: String): Database {
            ensureDriver()
            return Database(openConnection(path))
        }

        private fun openConnection(path: String): Connection {
            ensureDriver()
            val conn = DriverManager.getConnection("jdbc:sqlite:$path")
            // transaction() treats auto-commit being true as "no transaction open", so every
            // connection starts in that state.
            conn.autoCommit = true
            try {
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate("PRAGMA journal_mode=WAL")
                    stmt.executeUpdate("PRAGMA synchronous=NORMAL")
                    stmt.executeUpdate("PRAGMA foreign_keys=ON")
                }
                // Migrations on the local SQLite path.
                SchemaMigrations.apply(conn)
                // Checkpoint and truncate the WAL file after migration.
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate("PRAGMA wal_checkpoint(TRUNCATE)")
                }
            } catch (e: SQLException) {
                // The connection is closed so a half-initialised handle is not leaked, and the
                // original exception is rethrown unchanged.
                try { conn.close() } catch (_: SQLException) { }
                throw e
            }
            return conn
        }

        /**
         * Opens an Azure SQL database using Managed Identity (Entra access token) and
         * runs T-SQL schema migrations before returning.
         *
         * The connection URL is built from the supplied FQDN/database names and carries
         * no credentials: the access token is obtained via [acquireManagedIdentityToken]
         * and passed as a JDBC connection property (never embedded in the URL string).
         */
        fun openHosted(sqlFqdn: String, database: String): Database {
            // Blank names fail with IllegalArgumentException before any token is requested.
            require(sqlFqdn.isNotBlank()) { "openHosted: sqlFqdn must not be blank" }
            require(database.isNotBlank()) { "openHosted: database must not be blank" }
            ensureHostedDriver()
            val token = acquireManagedIdentityToken()
            val url = "jdbc:sqlserver://$sqlFqdn:1433;database=$database;" +
                "encrypt=true;trustServerCertificate=false;hostNameInCertificate=*.database.windows.net"
            val props = Properties().apply {
                // Entra access token — passed as a property, not embedded in the URL string.
                setProperty("accessToken", token)
                setProperty("encrypt", "true")
                setProperty("hostNameInCertificate", "*.database.windows.net")
            }
            val conn = try {
                DriverManager.getConnection(url, props)
            } catch (e: SQLException) {
                throw SQLException("openHosted: failed to connect to Azure SQL $sqlFqdn/$database", e)
            }
            conn.autoCommit = true
            // Apply T-SQL migrations.
            try {
                SchemaMigrations.apply(conn, Dialect.HOSTED_TSQL)
            } catch (e: SQLException) {
                // The connection is closed before wrapping, so callers never receive one whose
                // schema was only partly migrated.
                try { conn.close() } catch (_: SQLException) { }
                throw SQLException("openHosted: schema migration failed for $sqlFqdn/$database", e)
            }
            return Database(conn, Dialect.HOSTED_TSQL)
        }

        /**
         * Acquires a Managed Identity access token scoped to Azure SQL.
         *
         * The access token is an Entra credential and MUST NOT be logged or embedded in
         * a URL. Callers receive only the blocking token string for use in
         * `DriverManager.getConnection` properties.
         *
         * Credential resolution is delegated to the default Azure credential chain.
         * A failed acquisition does not fall back to SQLite; the cause is surfaced as
         * an [SQLException].
         */
        private fun acquireManagedIdentityToken(): String {
            return try {
                val credential = DefaultAzureCredentialBuilder().build()
                val ctx = TokenRequestContext()
                    .setScopes(listOf("https://database.windows.net/.default"))
                // block() waits synchronously for the token, and a null result is turned into an
                // SQLException.
                val accessToken = credential.getToken(ctx).block()
                    ?: throw SQLException("openHosted: Managed Identity returned no access token")
                accessToken.token!!
            } catch (e: SQLException) {
                // Rethrown as-is so the no-token message is not wrapped a second time.
                throw e
            } catch (e: Exception) {
                // Any other exception, including a null token string, surfaces as an SQLException
                // chained to its cause.
                throw SQLException(
                    "openHosted: Managed Identity token acquisition failed; hosted mode " +
                        "cannot fall back to SQLite for material state (§14/§15). " +
                        "Cause: ${e.message}",
                    e,
                )
            }
        }

        private fun ensureHostedDriver() {
            driverHostedLoaded = true
        }

        // SQLite JDBC driver is loaded on first call.
        @Volatile private var driverLoaded = false
        private var driverHostedLoaded = false

        private fun ensureDriver() {
            // The unsynchronized read relies on @Volatile to see the write at the end of the
            // block. If Class.forName throws, the flag stays false and the next call retries.
            if (!driverLoaded) {
                synchronized(this) {
                    if (!driverLoaded) {
                        Class.forName("org.sqlite.JDBC")
                        driverLoaded = true
                    }
                }
            }
        }
    }
}
