package app.host.persistence

import java.sql.Statement

/**
 * Every statement checks before acting, so the set can run again on an already migrated database.
 */
internal object SchemaMigrations {

    // Columns added to hosted tables that were created before these fields existed.
    private fun Statement.applyHostedLegacyColumnEvolution() {
        // Existing rows start at revision 1.
        tsqlAddColumnIfMissing("provider_config", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("model_definition", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("agent_definition", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("skill_version", "revision", "BIGINT NOT NULL DEFAULT 1")
        // This column must be added before the index at the end of this function, which references
        // it.
        tsqlAddColumnIfMissing("evaluation_run", "content_hash", "NVARCHAR(64)")
        tsqlAddColumnIfMissing("approval_request", "decision_idempotency_key", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("approval_request", "decision_request_fingerprint", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("remote_device_trust", "device_public_key_b64", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("remote_device_trust", "device_fingerprint", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("remote_device_trust", "device_credential_version", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("remote_device_trust", "revision", "BIGINT NOT NULL DEFAULT 1")
        // NOT NULL columns carry a DEFAULT so SQL Server can fill rows that already exist. Without
        // it, the ALTER fails on any non-empty table.
        tsqlAddColumnIfMissing("work_item", "resolved_model_id", "NVARCHAR(450) NOT NULL DEFAULT ''")
        tsqlAddColumnIfMissing("work_item", "tool_permissions_allowed", "NVARCHAR(450) NOT NULL DEFAULT ''")
        tsqlAddColumnIfMissing("work_item", "tool_permissions_denied", "NVARCHAR(450) NOT NULL DEFAULT ''")
        tsqlAddColumnIfMissing("work_item", "high_risk", "BIGINT NOT NULL DEFAULT 0")
        // Nullable, so existing work items get NULL here, not a tenant.
        tsqlAddColumnIfMissing("work_item", "tenant_id", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("executive_objective", "tenant_id", "NVARCHAR(200)")

        // Index on evaluation_run by skill version and content hash.
        tsqlIndexIfTableExists("idx_evaluation_run_content", "evaluation_run", "skill_version_id, content_hash", unique = false)
    }

    private fun Statement.tsqlAddColumnIfMissing(
        table: String,
        column: String,
        definition: String,
    ) {
        execute(tsqlAddColumnIfMissingSql(table, column, definition))
    }

    // SQL Server has no ADD COLUMN IF NOT EXISTS, so the column is added only when the table
    // exists and does not have it yet.
    internal fun tsqlAddColumnIfMissingSql(
        table: String,
        column: String,
        definition: String,
    ): String =
        "IF OBJECT_ID('dbo.$table') IS NOT NULL AND COL_LENGTH('dbo.$table', '$column') IS NULL " +
            "ALTER TABLE dbo.$table ADD [$column] $definition"

    private fun Statement.tsqlTable(
        name: String,
        body: String,
    ) {
        execute(tsqlTableSql(name, body))
    }

    internal fun tsqlTableSql(
        name: String,
        body: String,
    ): String = "IF OBJECT_ID('dbo.$name') IS NULL CREATE TABLE dbo.$name ($body)"

    private fun Statement.tsqlIndex(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ) {
        execute(tsqlIndexSql(indexName, table, columns, unique))
    }

    internal fun tsqlIndexSql(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ): String {
        val u = if (unique) "UNIQUE " else ""
        // The name match is scoped to this table's object_id, so an index with the same name on
        // another table does not block creation. A missing table is not checked for here, so
        // CREATE then fails.
        return "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$indexName' AND object_id = " +
            "OBJECT_ID('dbo.$table')) CREATE $u INDEX $indexName ON dbo.$table ($columns)"
    }

    // Creates the index only if the target table exists and the index does not exist yet.
    private fun Statement.tsqlIndexIfTableExists(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ) {
        execute(tsqlIndexIfTableExistsSql(indexName, table, columns, unique))
    }

    internal fun tsqlIndexIfTableExistsSql(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ): String {
        val u = if (unique) "UNIQUE " else ""
        // The table check comes first, so a missing table is skipped instead of failing.
        return "IF OBJECT_ID('dbo.$table') IS NOT NULL AND NOT EXISTS (SELECT 1 FROM sys.indexes " +
            "WHERE name = '$indexName' AND object_id = OBJECT_ID('dbo.$table')) " +
            "CREATE $u INDEX $indexName ON dbo.$table ($columns)"
    }

    /**
     * A unique index restricted to rows matching [filter], created only if it does not exist yet.
     */
    private fun Statement.tsqlFilteredUniqueIndex(
        indexName: String,
        table: String,
        columns: String,
        filter: String,
    ) {
        execute(tsqlFilteredUniqueIndexSql(indexName, table, columns, filter))
    }

    /**
     * Rows outside filter are not covered, so they may repeat values. The table is not checked for
     * existence.
     */
    internal fun tsqlFilteredUniqueIndexSql(
        indexName: String,
        table: String,
        columns: String,
        filter: String,
    ): String =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$indexName' AND object_id = " +
            "OBJECT_ID('dbo.$table')) CREATE UNIQUE INDEX $indexName ON dbo.$table " +
            "($columns) WHERE $filter"

}
