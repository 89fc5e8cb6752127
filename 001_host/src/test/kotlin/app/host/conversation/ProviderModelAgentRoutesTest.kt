/*
 * Tests the provider, model, assignment and agent routes through ConversationEnv. The first test
 * follows one provider through its life. Adding it checks health and stores its API key, its
 * models are then listed, and assignments to them are validated. Removal is blocked while an
 * agent's assignment points at it. The agent tests check profile reads and updates, that a model
 * set through the agent patch is written as an assignment, and that the list, the profile and the
 * next run agree on the model whichever call set it last.
 */
package app.host.conversation

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.jsonArray
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProviderModelAgentRoutesTest {
    private val env = ConversationEnv()

    @AfterTest
    fun close() = env.close()

    @Test
    fun `providers are added, listed and removed, and models listed and assigned`() = env.test {
        val added = parse(client.postJson("/api/providers", """{"type":"OLLAMA","label":"Local","endpoint":"${env.ollama.baseUrl}","apiKey":"k-123"}""").bodyAsText())
        val providerId = added.str("id")
        assertEquals("ONLINE", added.str("healthStatus"))
        // The API key is not echoed back; it is held in the credential store under the returned
        // credentialRef.
        assertEquals("k-123", env.credentials.retrieve(added.str("credentialRef")))
        assertTrue(providerId in parse(client.get("/api/providers").bodyAsText()).jsonArray.map { it.str("id") })

        // The host's registry also holds the providers of other tests, and its keys outlive a run.
        suspend fun models() = parse(client.get("/api/models").bodyAsText()).jsonArray.filter { it.str("providerId") == providerId }
        val models = models()
        assertEquals(setOf("$providerId/llama3.2:latest", "$providerId/llava:7b"), models.map { it.str("id") }.toSet())
        assertEquals("true", models.single { it.str("modelId") == "llava:7b" }.obj.getValue("capabilities").str("vision"))

        val assign = """{"idempotencyKey":"a1-$providerId","level":"AGENT","modelId":"$providerId/llama3.2:latest","agentDefinitionId":"agent-atlas"}"""
        assertTrue(parse(client.postJson("/api/model-assignments", assign).bodyAsText()).str("id").isNotBlank())
        // Reusing an idempotency key with a different agent in the body is refused with 409, not
        // replayed.
        assertEquals(HttpStatusCode.Conflict, client.postJson("/api/model-assignments", assign.replace("agent-atlas", "agent-nova")).status)
        // A model id the registry does not know is rejected with 400.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/model-assignments", """{"idempotencyKey":"a2-$providerId","level":"AGENT","modelId":"nope"}""").status)

        // A cloud endpoint on a loopback address is refused by the SSRF guard.
        val azure = client.postJson("/api/providers", """{"type":"AZURE_AI_FOUNDRY","label":"Cloud","endpoint":"http://127.0.0.1:9","deploymentName":"d"}""")
        assertEquals(HttpStatusCode.BadRequest, azure.status)

        suspend fun remove(key: String) =
            client.delete("/api/providers/$providerId") { contentType(ContentType.Application.Json); setBody("""{"idempotencyKey":"$key"}""") }
        val blocked = remove("r1")
        assertEquals(HttpStatusCode.Conflict, blocked.status)
        // Atlas's assignment refers to this provider's model, so removal is refused with the code
        // ASSIGNED.
        assertEquals("ASSIGNED", parse(blocked.bodyAsText()).str("code"))

        // Once the agent is assigned another provider's model, none of this provider's is in force.
        env.connectModel("agent-atlas")
        // The remove succeeds, then the provider's credential is deleted and its models leave the
        // listing.
        assertEquals(HttpStatusCode.OK, remove("r2").status)
        assertNull(env.credentials.retrieve(added.str("credentialRef")))
        assertEquals(0, models().size)
        // Repeating key r2 replays the earlier success; the new key r3 finds no provider and gets
        // 404.
        assertEquals(HttpStatusCode.OK, remove("r2").status)
        assertEquals(HttpStatusCode.NotFound, remove("r3").status)
    }

    @Test
    fun `agents are listed, read and updated with a model`() = env.test {
        val modelId = env.connectModel("agent-nova")
        // Profiles list both seeded agents by id; only Nova has a model at this point.
        assertEquals(listOf("agent-atlas", "agent-nova"), parse(client.get("/api/agents/profiles").bodyAsText()).jsonArray.map { it.str("id") })
        assertEquals(HttpStatusCode.NotFound, client.get("/api/agents/nope").status)

        val updated = parse(client.patchJson("/api/agents/agent-atlas", """{"displayName":"Atlas Prime","modelId":"$modelId"}""").bodyAsText())
        assertEquals("Atlas Prime", updated.str("name"))
        assertEquals(modelId, updated.str("modelId"))
        assertEquals("Atlas Prime", parse(client.get("/api/agents/agent-atlas").bodyAsText()).str("name"))
        // Setting modelId through the agent patch writes an agent-level assignment, which forAgent
        // reads back.
        assertEquals(modelId, env.assignments.forAgent("agent-atlas"))

        val refused = client.patchJson("/api/agents/agent-atlas", """{"modelId":"missing"}""")
        assertEquals(HttpStatusCode.BadRequest, refused.status)
        // An unknown model id in the agent patch fails with 400 and the error code VALIDATION.
        assertEquals("VALIDATION", parse(refused.bodyAsText()).str("code"))
    }

    @Test
    fun `after either model call the agent list and profile name the model of its next reply`() = env.test {
        val llama = env.connectModel("agent-nova")
        // Both models belong to the same provider, so llava's id is llama's with the model name
        // swapped.
        val llava = llama.replace("llama3.2:latest", "llava:7b")
        val conv = parse(client.postJson("/api/conversations", """{"idempotencyKey":"p1","type":"ONE_TO_ONE","memberAgentIds":["agent-atlas"]}""").bodyAsText()).str("conversationId")
        // Posts a message, then returns the model id from the agent list, from the profile, and
        // from the run recorded for that trigger. The run is read without waiting, so it must
        // exist once the post returns.
        suspend fun listProfileAndReplyModel(key: String): List<String> {
            val trigger = parse(client.postJson("/api/conversations/$conv/messages", """{"body":"hi","idempotencyKey":"$key"}""").bodyAsText()).str("messageId")
            val listed = parse(client.get("/api/agents").bodyAsText()).jsonArray.single { it.str("id") == "agent-atlas" }.str("modelId")
            return listOf(listed, parse(client.get("/api/agents/agent-atlas").bodyAsText()).str("modelId"), env.runs.forTrigger(trigger).single().modelId)
        }
        client.patchJson("/api/agents/agent-atlas", """{"modelId":"$llava"}""")
        // The agent patch sets llava, and all three sources name it.
        assertEquals(listOf(llava, llava, llava), listProfileAndReplyModel("m1"))
        client.postJson("/api/model-assignments", """{"idempotencyKey":"p2-$llama","level":"AGENT","modelId":"$llama","agentDefinitionId":"agent-atlas"}""")
        // An assignment through the model-assignment route then switches Atlas back to llama, and
        // all three sources follow.
        assertEquals(listOf(llama, llama, llama), listProfileAndReplyModel("m2"))
    }
}
