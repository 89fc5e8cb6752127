// Stand-in for the maker's relay server (the `relayEndpoint` given to RemoteRuntime.enable). It
// forwards encrypted frames between host and devices over loopback, in the relay API that
// RelayOperationClient speaks: `POST /frames` queues one frame; `GET /frames?role=&id=[&sessionId=]
// [&waitMillis=]` long-polls for the frames addressed to that role and id (frames with no
// destination id go to whoever polls with their session id) and answers them as a JSON array. It
// cannot read the frames: they are sealed end to end.
package stubs.relay

import app.host.remote.transport.RelayOperationClient.SendFrameBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RelayStandIn : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val queued = ArrayList<SendFrameBody>()
    private val version = MutableStateFlow(0L)
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    /** Base URL to pass as the relay endpoint. */
    var endpoint: String = ""
        private set

    fun start(): RelayStandIn {
        val port = ServerSocket(0).use { it.localPort }
        server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                post("/frames") {
                    val frame = json.decodeFromString(SendFrameBody.serializer(), call.receiveText())
                    synchronized(queued) { queued.add(frame) }
                    version.value++
                    call.respond(HttpStatusCode.Accepted)
                }
                get("/frames") {
                    val role = call.parameters["role"]
                    val id = call.parameters["id"]
                    if (role == null || id == null) return@get call.respond(HttpStatusCode.BadRequest)
                    val frames = take(role, id, call.parameters["sessionId"], call.parameters["waitMillis"]?.toLongOrNull() ?: 0)
                    call.respondText(json.encodeToString(ListSerializer(SendFrameBody.serializer()), frames), ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        endpoint = "http://127.0.0.1:$port"
        return this
    }

    /** Frames for [role]/[id] (or its [sessionId]), waiting up to [waitMillis] for the first one. */
    suspend fun take(role: String, id: String, sessionId: String?, waitMillis: Long): List<SendFrameBody> {
        val deadline = System.currentTimeMillis() + waitMillis
        while (true) {
            val seen = version.value
            val frames = synchronized(queued) {
                val matching = queued.filter {
                    it.destinationRole == role &&
                        (it.destinationId == id || (it.destinationId == null && sessionId != null && it.sessionId == sessionId))
                }
                queued.removeAll(matching.toSet())
                matching
            }
            val remaining = deadline - System.currentTimeMillis()
            if (frames.isNotEmpty() || remaining <= 0) return frames
            withTimeoutOrNull(remaining) { version.first { it != seen } }
        }
    }

    override fun close() {
        server?.stop(100, 500)
    }
}
