/*
 * Checks two host routes in a Ktor test application: the realtime websocket, which greets a client
 * and then forwards what the `RealtimeBroadcaster` sends, and the shell state summary. The summary
 * test seeds a database with two paired devices and one approval request, then expects the route
 * to count them together with the agent runtime's active runs and the remote runtime's sessions
 * and handshakes.
 */
package app.host.remote

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.model.NoModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.ConversationRepository
import app.host.realtimeRoutes
import app.host.session.ApprovalService
import app.host.shellStateRoutes
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.server.websocket.WebSockets
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets

class RealtimeAndSummaryRoutesTest {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }

    @Test
    fun `realtime socket greets and then delivers broadcaster events`() = testApplication {
        // The same broadcaster is passed to the route and used below, so whatever the test
        // broadcasts reaches the connected socket.
        val broadcaster = RealtimeBroadcaster()
        application {
            install(WebSockets)
            routing { realtimeRoutes(broadcaster) }
        }
        // The client needs its own WebSockets plugin, imported under another name so it does not
        // clash with the server's.
        createClient { install(ClientWebSockets) }.webSocket("/api/realtime") {
            // The first frame is the greeting; it is read before broadcasting, so the next frame
            // received can only be the broadcast event.
            assertTrue("SESSION_ACTIVATED" in (incoming.receive() as Frame.Text).readText())
            broadcaster.broadcast(
                EventEnvelope(EventType.SESSION_ACTIVATED, Clock.System.now(), EventPayload.MobileSyncApplied("phone-1", listOf("a"))),
            )
            // The event is sent as JSON with its payload nested under `payload`, where the device
            // id from `MobileSyncApplied` appears.
            val event = json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject
            assertEquals("phone-1", event["payload"]!!.jsonObject["deviceId"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `shell state reports open approvals, run counts and the remote summary`() = testApplication {
        val db = tempDatabase()
        val runtime = RemoteRuntime(db)
        // Two devices are paired and neither starts a handshake, which is where the expected
        // counts of 2 devices, 0 sessions and 0 pending handshakes come from.
        runtime.pairDevice("phone-a", "A")
        runtime.pairDevice("phone-b", "B")
        val approvals = ApprovalService(ApprovalRequestRepository(db))
        // One request through the service leaves exactly one open approval.
        approvals.request("COMMIT", "target-1", "agent-1", "Commit the change")
        // No run is ever started on this runtime, so its active run count is 0.
        val agentRuntime = AgentResponseRuntime(ConversationRepository(db), AgentRunRepository(db), RealtimeBroadcaster(), NoModelAdapter)
        application {
            install(ContentNegotiation) { json(json) }
            routing { shellStateRoutes(approvals, agentRuntime, runtime) }
        }
        val shell = json.parseToJsonElement(client.get("/api/shell/state").bodyAsText()).jsonObject
        assertEquals(1, shell["openApprovals"]!!.jsonPrimitive.int)
        assertEquals(0, shell["activeRuns"]!!.jsonPrimitive.int)
        val remote = shell["remote"]!!.jsonObject
        assertEquals(2, remote["trustedDevices"]!!.jsonPrimitive.int)
        assertEquals(0, remote["activeSessions"]!!.jsonPrimitive.int)
        assertEquals(0, remote["pendingHandshakes"]!!.jsonPrimitive.int)
    }
}
