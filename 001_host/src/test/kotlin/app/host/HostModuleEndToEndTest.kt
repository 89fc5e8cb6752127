/*
 * Boots the whole host module once over the real runtime and checks that each mounted route
 * answers with the status the test expects. Order matters here. The data directory is wiped before
 * HostRuntime.startUp, and the workspace is seeded with agents before any request. The caller's
 * SecurityPrincipal is stored in the application attributes before module() installs its routes. A
 * group conversation is then created from the first listed agent, so the conversation and search
 * routes have data. The two security POSTs run last, after the status table has matched.
 */
package app.host

import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.hours

/**
 * Starts [module] with the real [HostRuntime] on the data directory that the test run's
 * APP_DATA_DIR names (a fresh one under the build directory) and reaches one route of each
 * mounted set.
 */
class HostModuleEndToEndTest {
    @Test
    fun `module serves every mounted route set over the real runtime`() {
        // APP_DATA_DIR must be set for the test run; if it is missing, getenv returns null and
        // File rejects it before anything starts.
        val dataDir = File(System.getenv("APP_DATA_DIR"))
        // Wiping first means startUp and the seeding begin from an empty directory, so data left
        // by an earlier run cannot change the statuses checked below.
        dataDir.deleteRecursively()
        HostRuntime.startUp()
        // The development fixtures (COLTER_DEV_SEED=true) give the workspace its agents.
        app.host.seed.LocalWorkspaceBootstrap.initialize(HostRuntime.db, "user-local", dataDir.path, developmentFixturesRequested = true)
        // An owner of tenant _default whose authentication ends one hour from now, which is long
        // enough for the whole test.
        val principal = SecurityPrincipal(
            AuthenticatedHuman("user-local", listOf("_default"), listOf(HumanRole.OWNER), Clock.System.now() + 1.hours),
        )
        testApplication {
            application {
                // The principal is placed under the TEST_SECURITY_PRINCIPAL attribute key inside
                // routing, before module() runs.
                routing { attributes.put(AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL), principal) }
                module()
            }
            val ws = createClient { install(WebSockets) }
            // The realtime socket must send a text frame as its first message after connecting;
            // receive suspends until that frame arrives.
            ws.webSocket("/api/realtime") { assertTrue(incoming.receive() is Frame.Text) }

            suspend fun status(path: String) = client.get(path).status.value
            // Takes the first "id" value the regex finds in the agents JSON, which depends on the
            // seeded agents; with none, find returns null and !! fails the test.
            val agentId = Regex("\"id\":\"([^\"]+)\"").find(client.get("/api/agents").bodyAsText())!!.groupValues[1]
            val created = client.post("/api/conversations") {
                contentType(ContentType.Application.Json)
                setBody("""{"idempotencyKey":"e2e-1","type":"GROUP","title":"E2E","memberAgentIds":["$agentId"]}""")
            }
            // Either 200 or 201 counts as created; on failure the response body is shown as the
            // assertion message.
            assertTrue(created.status.value in 200..201, created.bodyAsText())
            // A linked map keeps insertion order, so the routes are called one by one in the
            // listed order. On a mismatch the whole map is printed. Pairing payload is the one
            // route expected to answer 503.
            val expected = linkedMapOf(
                "/api/health" to 200, "/api/ready" to 200, "/api/auth/config" to 200,
                "/api/account/auth/status?attemptId=" + "0".repeat(64) to 200, "/api/ui/preferences" to 200, "/api/conversations" to 200,
                "/api/attachments?conversationId=none" to 200, "/api/providers" to 200, "/api/models" to 200,
                "/api/agents/profiles" to 200, "/api/skills" to 200, "/api/activity/actionable" to 200,
                "/api/sessions" to 200, "/api/mental-thinking/records" to 200, "/api/remote/status" to 200,
                "/api/pairing/payload" to 503, "/api/diagnostics/remote" to 200, "/api/shell/state" to 200,
                "/api/search/messages?q=E2E" to 200, "/api/connections?tenantId=_default" to 200,
                "/api/capabilities/discover?tenantId=_default" to 200, "/api/hq/roster" to 200, "/api/ops/home" to 200,
            )
            // associateWith keeps the same keys in the same order, so one assertEquals compares
            // every route's expected and actual status at once.
            val actual = expected.keys.associateWith { status(it) }
            assertEquals(expected, actual)
            suspend fun post(path: String, body: String) = client.post(path) {
                contentType(ContentType.Application.Json); setBody(body)
            }.let { it.status.value to it.bodyAsText() }
            // The body asks for READ_ONLY on a payment action; the test only requires a 200 and
            // does not check which risk class comes back.
            val classify = post(
                "/api/security/actions/classify",
                """{"executiveId":"calder","tenantId":"_default","actionType":"payment.send","target":"vendor:acme",
                "contentHash":"h1","purpose":"pay invoice","reversible":true,"requestedRiskClass":"READ_ONLY"}""",
            )
            assertEquals(200, classify.first, classify.second)
            val export = post("/api/security/data-export", """{"tenantId":"_default","scope":"audit"}""")
            assertEquals(200, export.first, export.second)
        }
    }
}
