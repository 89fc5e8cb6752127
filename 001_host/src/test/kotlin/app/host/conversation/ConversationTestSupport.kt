/*
 * Assembles the conversation area for route tests. It sets up a temp directory with a SQLite
 * database and a broadcaster whose events are all copied into a thread-safe list. The
 * repositories, services and agent runtime share that broadcaster, and their routes are mounted on
 * a Ktor test application. Provider, assignment and model-registry objects are the process-wide
 * ones from HostRuntime, while the database and services are new per env. The file also holds
 * small JSON and HTTP helpers and a suspending poll for waiting on asynchronous agent replies.
 */
package app.host.conversation

import app.host.HostModelResolver
import app.host.HostRuntime
import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentService
import app.host.agent.agentRoutes
import app.host.attachment.AttachmentService
import app.host.attachment.attachmentRoutes
import app.host.model.NoModelAdapter
import app.host.model.ssrf.SsrfGuard
import app.host.persistence.AgentRunRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.host.persistence.Database
import app.host.persistence.TestHistoryRepository
import app.host.provider.ModelRegistry
import app.host.provider.modelRoutes
import app.host.provider.providerRoutes
import app.host.security.DenialOfWalletService
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.events.EventEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.ollama.OllamaStandIn
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The conversation area joined as HostRuntime joins it, over a temp SQLite database; models come
 * from the host's own registry ([HostRuntime.modelRegistry]), where [connectModel] adds the model
 * stand-in as an Ollama provider.
 */
class ConversationEnv(
    dow: DenialOfWalletService? = null,
    val ollama: OllamaStandIn = OllamaStandIn(),
) : AutoCloseable {
    val dir: File = Files.createTempDirectory("conversation-test").toFile()
    val db: Database = Database.open(File(dir, "host.db").path)
    val broadcaster = RealtimeBroadcaster()
    /**
     * Registered before any service emits, so every event is captured. The list is copy-on-write
     * because the runtime adds events from its coroutines while the test thread reads them.
     */
    val events = CopyOnWriteArrayList<EventEnvelope>().also { list -> broadcaster.addListener { list += it } }
    val repo = ConversationRepository(db)
    val runs = AgentRunRepository(db)
    /**
     * Service and runtime share repo and broadcaster, so messages and events from routes and from
     * agent runs land in the same places the tests inspect.
     */
    val service = ConversationService(repo, broadcaster)
    val providers = HostRuntime.providerRepository
    val assignments = HostRuntime.modelAssignmentRepository
    val credentials = InMemoryCredentialStore()
    val registry = HostRuntime.modelRegistry
    /**
     * A null dow leaves the denial-of-wallet service unset; the model resolver and
     * coordination-turn repository are passed by name.
     */
    val runtime = AgentResponseRuntime(
        repo, runs, broadcaster, NoModelAdapter,
        modelResolver = HostModelResolver(),
        denialOfWallet = dow,
        coordinationTurnRepository = CoordinationTurnRepository(db),
    )
    val attachments = AttachmentService(AttachmentRepository(db), repo, broadcaster, File(dir, "attachments").path)
    /**
     * AgentService reads the registry and assignments so agent routes can report and change an
     * agent's model.
     */
    val agents = AgentService(db, repo, registry, assignments)

    /**
     * Both agents are seeded on construction, so every test starts with Atlas and Nova in the
     * database.
     */
    init {
        seedAgent("agent-atlas", "Atlas")
        seedAgent("agent-nova", "Nova")
    }

    /**
     * Parameters 1 to 8 fill the eight placeholders. is_local and presence are fixed in the SQL,
     * and both timestamps take the same ISO instant.
     */
    fun seedAgent(id: String, name: String) = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,1,'ONLINE',?,?)",
        ).use {
            val now = Clock.System.now().toString()
            it.setString(1, id); it.setString(2, "ws-local"); it.setString(3, name); it.setString(4, "#123456")
            it.setString(5, "Helper"); it.setString(6, "Helps."); it.setString(7, now); it.setString(8, now); it.executeUpdate()
        }
    }

    /** Adds the stand-in as a provider and assigns its chat model to [agentIds]; returns the model id. */
    fun connectModel(vararg agentIds: String = arrayOf("agent-atlas", "agent-nova")): String = runBlocking {
        val p = registry.addProvider(
            app.shared.contracts.http.AddProviderRequest(app.shared.contracts.http.ProviderType.OLLAMA, "Local", ollama.baseUrl),
            ModelRegistry.newProviderId(), null,
        )
        val modelId = "${p.id}/llama3.2:latest"
        // The key "k-<agent>-<providerId>" is new for every provider, so calling connectModel
        // again in one test makes new assignments rather than replaying old ones.
        for (a in agentIds) assignments.set("k-$a-${p.id}", "AGENT", modelId, a, null, registry::availability)
        modelId
    }

    /** Runs [block] against an application with the area's routes mounted as module() mounts them. */
    fun test(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            install(ContentNegotiation) { json() }
            routing {
                conversationRoutes(service, runtime, attachments)
                attachmentRoutes(attachments)
                providerRoutes(registry, providers, credentials, broadcaster, SsrfGuard)
                modelRoutes(registry, assignments, TestHistoryRepository(db), broadcaster)
                agentRoutes(agents)
            }
        }
        // block runs inside ApplicationTestBuilder, which gives it the test client.
        block()
    }

    override fun close() {
        runtime.shutdown()
        ollama.close()
    }
}

/**
 * The body is sent as the raw string with a JSON content type; nothing is serialized here.
 */
suspend fun HttpClient.postJson(path: String, json: String): HttpResponse = post(path) {
    contentType(ContentType.Application.Json); setBody(json)
}

suspend fun HttpClient.patchJson(path: String, json: String): HttpResponse = patch(path) {
    contentType(ContentType.Application.Json); setBody(json)
}

fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

/**
 * getValue throws when the key is absent, and jsonPrimitive throws for objects and arrays. content
 * gives unquoted text, e.g. 1 becomes "1".
 */
fun JsonElement.str(key: String): String = jsonObject.getValue(key).jsonPrimitive.content

val JsonElement.obj: JsonObject get() = jsonObject

/** Polls [check] for up to 10 s, suspending (not blocking) between polls. */
suspend fun eventually(check: () -> Boolean) {
    // The check runs before the deadline test, so a condition already true returns at once. A
    // false one is retried every 25 ms until it holds or 10 s pass, and then throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        if (System.currentTimeMillis() > end) error("condition not met in time")
        kotlinx.coroutines.delay(25)
    }
}
