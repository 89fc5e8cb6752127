/*
 * Checks the pieces a local start wires together, each over SQLite files in one temporary
 * directory: workspace bootstrap seeding, the UI preferences HTTP routes with idempotency keys,
 * and serving the local web UI and the hosted single-page app from directories. HTTP tests run
 * inside Ktor's testApplication with only the routes under test installed, so each test sees
 * exactly one routing setup.
 */
package app.host.ops

import app.host.UiPreferencesRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.seed.LocalWorkspaceBootstrap
import app.host.uiPreferencesRoutes
import app.host.web.hostedWebRoutes
import app.host.webUiRoutes
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The local start: workspace seeding, UI preferences and the web UI directories. */
class LocalStartTest {
    private val dir = Files.createTempDirectory("local-start").toFile()
    private val db = Database.open(File(dir, "host.db").path)

    /**
     * Returns the first column of the first row, for COUNT queries.
     */
    private fun count(sql: String) = db.withConnection { c -> c.createStatement().executeQuery(sql).use { it.next(); it.getInt(1) } }

    @Test
    fun `a fresh local start seeds the workspace once, and only on a development channel`() {
        // Runs twice to show the bootstrap is idempotent: the counts below are what a single run
        // leaves.
        repeat(2) { LocalWorkspaceBootstrap.initialize(db, "user-local", dir.path, channel = "dev", developmentFixturesRequested = true) }
        assertEquals(1, count("SELECT COUNT(*) FROM workspace"))
        // One workspace, four agents, one conversation titled Release planning and three messages
        // whose ids start with dev-seed-.
        assertEquals(4, count("SELECT COUNT(*) FROM agent_definition"))
        // The seeded messages start read.
        assertEquals(listOf("Release planning" to 0), ConversationRepository(db).listConversations("user-local").map { it.title to it.unreadCount })
        assertEquals(3, count("SELECT COUNT(*) FROM message WHERE id LIKE 'dev-seed-%'"))

        // A second database on the stable channel stays without agents even though fixtures were
        // requested, so the channel decides, not the flag.
        val other = Database.open(File(dir, "release.db").path)
        LocalWorkspaceBootstrap.initialize(other, "user-local", dir.path, channel = "stable", developmentFixturesRequested = true)
        assertEquals(0, other.withConnection { c -> c.createStatement().executeQuery("SELECT COUNT(*) FROM agent_definition").use { it.next(); it.getInt(1) } })
    }

    @Test
    fun `UI preferences are saved and read back, and a reused key replays or conflicts`() = testApplication {
        application {
            // encodeDefaults writes properties even when they hold their default values, and
            // ignoreUnknownKeys skips JSON keys the target class does not declare.
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            routing { uiPreferencesRoutes(UiPreferencesRepository(db)) }
        }
        // Sends a JSON body to the preferences endpoint and returns the whole response.
        suspend fun put(body: String) = client.put("/api/ui/preferences") { contentType(ContentType.Application.Json); setBody(body) }
        assertEquals(HttpStatusCode.OK, put("""{"idempotencyKey":"k1","appearance":"dark","welcomeSeen":true}""").status)
        // A second key changes a different field; the read-back shows both writes merged and the
        // revision at 2.
        assertEquals(HttpStatusCode.OK, put("""{"idempotencyKey":"k2","textsize":"large"}""").status)
        val stored = Json.parseToJsonElement(client.get("/api/ui/preferences").bodyAsText()).jsonObject
        assertEquals("dark", stored["appearance"]!!.jsonPrimitive.content)
        assertEquals("large", stored["textsize"]!!.jsonPrimitive.content)
        assertEquals("true", stored["welcomeSeen"]!!.jsonPrimitive.content)
        assertEquals("2", stored["revision"]!!.jsonPrimitive.content)
        // Resending k1 with its original body returns an answer reporting a change, and the
        // revision check below shows it wrote nothing new.
        val replay = Json.parseToJsonElement(put("""{"idempotencyKey":"k1","appearance":"dark","welcomeSeen":true}""").bodyAsText()).jsonObject
        assertEquals("true", replay["changed"]!!.jsonPrimitive.content)
        // The same key with a different body is a 409 conflict, and the revision stays 2 after it.
        assertEquals(HttpStatusCode.Conflict, put("""{"idempotencyKey":"k1","appearance":"light"}""").status)
        assertEquals("2", Json.parseToJsonElement(client.get("/api/ui/preferences").bodyAsText()).jsonObject["revision"]!!.jsonPrimitive.content)
    }

    /**
     * Builds a web root with an index page and one asset whose contents embed the directory name,
     * so each response shows which root served it.
     */
    private fun webDir(name: String) = File(dir, name).apply {
        mkdirs()
        File(this, "index.html").writeText("<html>$name</html>")
        File(this, "assets").mkdirs()
        File(this, "assets/app.js").writeText("console.log('$name')")
    }

    @Test
    fun `the local web UI and the hosted SPA are served from a directory with an index html`() {
        val ui = webDir("ui")
        val dist = webDir("dist")
        testApplication {
            // With no hosted distribution, the local UI serves / from its index and assets by
            // path.
            application { webUiRoutes(uiDir = ui.path, distDir = null) }
            assertEquals("<html>ui</html>", client.get("/").bodyAsText())
            assertEquals("console.log('ui')", client.get("/assets/app.js").bodyAsText())
        }
        testApplication {
            application {
                install(ContentNegotiation) { json() }
                routing { hostedWebRoutes(dist.path) }
                // With the hosted distribution set, the local UI does not claim "/" again.
                webUiRoutes(uiDir = ui.path, distDir = dist.path)
            }
            assertEquals("<html>dist</html>", client.get("/").bodyAsText())
            // An unknown client-side route falls back to the dist index, while a missing file
            // under assets is a 404 rather than the index.
            assertEquals("<html>dist</html>", client.get("/some/client/route").bodyAsText())
            assertEquals(HttpStatusCode.NotFound, client.get("/assets/missing.js").status)
            // The asset comes from the dist root, not from the local ui root.
            assertTrue(client.get("/assets/app.js").bodyAsText().contains("dist"))
        }
    }
}
