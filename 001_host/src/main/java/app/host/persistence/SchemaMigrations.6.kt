package app.host.persistence

import java.sql.Statement

class SchemaMigrations {
    private fun repairMissingAgentMessageColors(stmt: Statement, dialect: Dialect) {
        stmt.executeUpdate(
            when (dialect) {
                // Without the EXISTS guard, the correlated subquery would overwrite blank colors
                // with NULL for agents that are missing or have blank colors. Only null or
                // whitespace-only colors are replaced, so rerunning changes nothing.
                Dialect.SQLITE ->
                    """
                    UPDATE message
                    SET author_avatar_color = (
                        SELECT agent_definition.avatar_color
                        FROM agent_definition
                        WHERE agent_definition.id = message.author_id
                    )
                    WHERE author_kind = 'AGENT'
                      AND COALESCE(TRIM(author_avatar_color), '') = ''
                      AND EXISTS (
                          SELECT 1
                          FROM agent_definition
                          WHERE agent_definition.id = message.author_id
                            AND COALESCE(TRIM(agent_definition.avatar_color), '') <> ''
                      )
                    """.trimIndent()
                // The OBJECT_ID checks skip the update when either table is absent. A NULL agent
                // color fails the <> '' test and is never copied.
                Dialect.HOSTED_TSQL ->
                    """
                    IF OBJECT_ID('dbo.message') IS NOT NULL
                       AND OBJECT_ID('dbo.agent_definition') IS NOT NULL
                    UPDATE m
                    SET author_avatar_color = a.avatar_color
                    FROM dbo.message AS m
                    INNER JOIN dbo.agent_definition AS a ON a.id = m.author_id
                    WHERE m.author_kind = 'AGENT'
                      AND (m.author_avatar_color IS NULL OR LTRIM(RTRIM(m.author_avatar_color)) = '')
                      AND LTRIM(RTRIM(a.avatar_color)) <> ''
                    """.trimIndent()
            },
        )
    }

    private fun addColumnIfMissing(stmt: Statement, table: String, column: String, type: String) {
        val cols = mutableListOf<String>()
        stmt.executeQuery("PRAGMA table_info($table)").use { rs -> while (rs.next()) cols.add(rs.getString("name")) }
        // Checking first makes the ALTER safe to rerun.
        if (column !in cols) stmt.execute("ALTER TABLE $table ADD COLUMN $column $type")
    }
}
