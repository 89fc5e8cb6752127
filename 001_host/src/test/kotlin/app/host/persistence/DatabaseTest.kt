/*
 * Opens SQLite files through Database and checks the schema migrations and the transaction helper.
 * schema snapshots every sqlite_master object as name to SQL so two opens can be compared for
 * equality, and count reads a single integer result. Each test uses its own file in one temporary
 * directory.
 */
package app.host.persistence

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DatabaseTest {
    private val dir: File = Files.createTempDirectory("persistence-db").toFile().apply { deleteOnExit() }

    /**
     * Sorted by type and name so snapshots compare equal whenever the same objects exist with the
     * same SQL.
     */
    private fun Database.schema(): Map<String, String?> = withConnection { c ->
        c.createStatement().use { st ->
            st.executeQuery("SELECT name, sql FROM sqlite_master ORDER BY type, name").use { rs ->
                buildMap { while (rs.next()) put(rs.getString(1), rs.getString(2)) }
            }
        }
    }

    private fun Database.count(sql: String): Int = withConnection { c ->
        c.createStatement().use { st -> st.executeQuery(sql).use { rs -> rs.next(); rs.getInt(1) } }
    }

    @Test
    fun `a fresh data file gets the whole schema and opening it again changes nothing`() {
        val path = File(dir, "host.db").path
        val first = Database.open(path)
        val schema = first.schema()
        // Every SQLite table the migrations declare exists after the first open.
        val declared = Regex("""CREATE (?:VIRTUAL )?TABLE IF NOT EXISTS (\w+)\s*(?:\(|USING)""")
            .findAll(File("001_host/src/main/java/app/host/persistence/SchemaMigrations.kt").readText())
            .map { it.groupValues[1] }.toSet()
        // More than 150 declared tables guards against the regex silently matching almost nothing.
        assertTrue(declared.size > 150, "declared tables: ${declared.size}")
        assertEquals(emptySet(), declared - schema.keys)
        // An agent message stored without a colour is repaired by the next migration run.
        first.withConnection { c ->
            c.createStatement().use { st ->
                st.executeUpdate(
                    "INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, created_at, updated_at) " +
                        "VALUES ('a1', 'ws-local', 'Ada', '#123456', 'r', 'p', 't', 't')",
                )
                // The message has a blank avatar colour and an author id that matches agent a1.
                st.executeUpdate(
                    "INSERT INTO message(id, conversation_id, author_id, author_kind, author_name, author_avatar_color, kind, body, created_at, seq) " +
                        "VALUES ('m1', 'c1', 'a1', 'AGENT', 'Ada', ' ', 'AGENT', 'hi', 't', 1)",
                )
            }
        }
        first.close()

        val second = Database.open(path)
        assertEquals(schema, second.schema())
        // On reopen the migrations fill the blank colour from agent a1's #123456, while the schema
        // stays the same.
        assertEquals(1, second.count("SELECT COUNT(*) FROM message WHERE author_avatar_color = '#123456'"))
        // A direct third run on the live connection is a no-op too.
        second.withConnection { SchemaMigrations.apply(it) }
        assertEquals(schema, second.schema())
        second.close()
    }

    @Test
    fun `transaction commits, rolls back on a throw and refuses nesting`() {
        val db = Database.open(File(dir, "tx.db").path)
        db.withConnection { c -> c.createStatement().use { it.execute("CREATE TABLE t (v TEXT)") } }
        // Builds a transaction body that inserts one value, so the same shape serves plain,
        // failing and nested calls.
        val insert = { v: String -> { c: java.sql.Connection -> c.createStatement().use { it.executeUpdate("INSERT INTO t VALUES ('$v')") } } }

        db.transaction(insert("kept"))
        assertFailsWith<IllegalArgumentException> {
            // The throw rolls back lost and reaches the caller as the same exception type.
            db.transaction { c -> insert("lost")(c); throw IllegalArgumentException("boom") }
        }
        val nested = assertFailsWith<IllegalStateException> {
            // Nesting is refused with an IllegalStateException whose message mentions nesting, and
            // the outer insert is undone too, as the final listing holds only kept.
            db.transaction { c -> insert("outer")(c); db.transaction(insert("inner")) }
        }
        assertTrue(nested.message!!.contains("nested"))
        // Only the committed row stays, and auto-commit is back on for plain statements.
        assertEquals(listOf("kept"), db.withConnection { c ->
            c.createStatement().use { st -> st.executeQuery("SELECT v FROM t").use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } } }
        })
        assertTrue(db.withConnection { it.autoCommit })
        db.close()
    }
}
