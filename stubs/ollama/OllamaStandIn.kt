// Stand-in for an Ollama model server (the endpoint of an OLLAMA provider): it answers the two
// calls OllamaProviderAdapter makes, GET /api/tags (the model catalogue) and POST /api/chat with
// "stream": true (NDJSON chunks ending with done:true). Each reply is computed from the last user
// turn of the prompt it receives: its words are counted and echoed back in reverse order.
package stubs.ollama

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondBytesWriter
import io.ktor.utils.io.writeStringUtf8
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Ollama stand-in on a free loopback port. [models] maps each model name to its families;
 * [chunkDelayMs] spaces the streamed chunks.
 */
class OllamaStandIn(
    private val models: Map<String, List<String>> = mapOf("llama3.2:latest" to listOf("llama"), "llava:7b" to listOf("llama", "clip")),
    @Volatile var chunkDelayMs: Long = 0,
) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Prompts received by /api/chat, in order. */
    val prompts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration> =
        embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                get("/api/tags") {
                    // Each model entry carries only its name and families, whereas Ollama's
                    // /api/tags also returns fields such as size, digest, modified_at and further
                    // details.
                    val body = buildJsonObject {
                        putJsonArray("models") {
                            for ((name, families) in models) addJsonObject {
                                put("name", name)
                                putJsonObject("details") { putJsonArray("families") { families.forEach { add(it) } } }
                            }
                        }
                    }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
                post("/api/chat") {
                    val req = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val model = req["model"]?.jsonPrimitive?.content
                    if (model !in models) {
                        call.respondText("""{"error":"model '$model' not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                        return@post
                    }
                    val prompt = req["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content
                    prompts += prompt
                    val stream = req["stream"]?.jsonPrimitive?.booleanOrNull ?: true
                    val pieces = reply(prompt)
                    call.respondBytesWriter(ContentType.parse("application/x-ndjson")) {
                        if (!stream) {
                            writeStringUtf8(chunk(pieces.joinToString(""), true) + "\n")
                            return@respondBytesWriter
                        }
                        for (p in pieces) {
                            writeStringUtf8(chunk(p, false) + "\n"); flush()
                            if (chunkDelayMs > 0) delay(chunkDelayMs)
                        }
                        writeStringUtf8(chunk("", true) + "\n"); flush()
                    }
                }
            }
        }.start(wait = false)

    /**
     * Chunks hold only message and done, whereas Ollama also sends model and created_at and adds
     * timing and token-count fields to the final chunk.
     */
    private fun chunk(content: String, done: Boolean): String = buildJsonObject {
        putJsonObject("message") { put("role", "assistant"); put("content", content) }
        put("done", done)
    }.toString()

    /** The reply to the prompt's last "You: " turn (or its last line), split into streamed pieces. */
    private fun reply(prompt: String): List<String> {
        val turn = prompt.lines().lastOrNull { it.startsWith("You: ") }?.removePrefix("You: ")
            ?: prompt.lines().last()
        val words = turn.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return listOf("${words.size} words:") + words.reversed().map { " $it" }
    }

    override fun close() = server.stop(100, 1000)
}
