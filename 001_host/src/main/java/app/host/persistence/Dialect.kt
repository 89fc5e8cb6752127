package app.host.persistence

/** SQL dialect a [Database] was opened with; [SchemaMigrations] runs one path per value. */
enum class Dialect {
    /** Local and test storage: one SQLite file. */
    SQLITE,

    /** Hosted storage: Azure SQL (T-SQL). */
    HOSTED_TSQL,
}
