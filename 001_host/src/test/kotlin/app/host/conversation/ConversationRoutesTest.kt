package app.host.conversation

import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.jsonArray
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConversationRoutesTest {
    private val env = ConversationEnv()

    @AfterTest
    fun close() = env.close()

    /**
     * The idempotency key comes from the agents and type, e.g. "c-agent-atlas, agent-nova-GROUP",
     * so a repeat with the same arguments in one test would reuse the key. The helper returns the
     * new conversationId.
     */
    private suspend fun io.ktor.server.testing.ApplicationTestBuilder.create(type: String, vararg agents: String): String =
        parse(
            client.postJson(
                "/api/conversations",
                """{"idempotencyKey":"c-${agents.joinToString()}-$type","type":"$type","memberAgentIds":[${agents.joinToString { "\"$it\"" }}]}""",
            ).bodyAsText(),
        ).str("conversationId")

    /**
     * Keeps only messages whose author id begins with "agent-", the prefix of the seeded agents,
     * dropping the user's posts and system notices.
     */
    private fun agentMessages(convId: String) = env.repo.listMessages(convId).filter { it.authorId.startsWith("agent-") }

    @Test
    fun `conversations are created, listed, read, renamed, pinned and archived`() = env.test {
        val id = create("GROUP", "agent-atlas")
        // A blank idempotency key is rejected, as is a ONE_TO_ONE conversation with an empty
        // member list.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/conversations", """{"idempotencyKey":" ","type":"GROUP"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/conversations", """{"idempotencyKey":"x","type":"ONE_TO_ONE","memberAgentIds":[]}""").status)

        assertEquals(HttpStatusCode.NoContent, client.patchJson("/api/conversations/$id", """{"title":"Release","pinned":true}""").status)
        val detail = parse(client.get("/api/conversations/$id").bodyAsText())
        assertEquals("Release", detail.str("title"))
        // str returns primitive content, so the JSON boolean true reads as the string "true".
        assertEquals("true", detail.str("pinned"))
        assertEquals(listOf(id), parse(client.get("/api/conversations?pinned=true").bodyAsText()).jsonArray.map { it.str("conversationId") })

        assertEquals(HttpStatusCode.NoContent, client.patchJson("/api/conversations/$id", """{"archived":true}""").status)
        // Archiving removes the conversation from the default listing, shows it only under
        // archived=true, and appends a "Conversation archived" message.
        assertEquals(0, parse(client.get("/api/conversations").bodyAsText()).jsonArray.size)
        assertEquals(1, parse(client.get("/api/conversations?archived=true").bodyAsText()).jsonArray.size)
        assertEquals("Conversation archived", env.repo.listMessages(id).last().body)
        val refused = client.postJson("/api/conversations/$id/messages", """{"body":"hi","idempotencyKey":"m1"}""")
        // Posting to an archived conversation is refused with 409.
        assertEquals(HttpStatusCode.Conflict, refused.status)
        assertEquals(HttpStatusCode.NotFound, client.get("/api/conversations/nope").status)
    }

    @Test
    fun `a posted message gets an agent reply streamed from the model and completed`() = env.test {
        env.connectModel()
        val id = create("ONE_TO_ONE", "agent-atlas")
        val posted = client.postJson("/api/conversations/$id/messages", """{"body":"plan the release now","idempotencyKey":"m1"}""")
        assertEquals(HttpStatusCode.OK, posted.status)
        // The POST returns before the reply is written, so the test waits for the completion
        // event.
        eventually { env.events.any { it.type == EventType.AGENT_RESPONSE_COMPLETED } }

        val reply = agentMessages(id).single()
        // The expected reply holds the prompt's word count, then its four words in reverse order.
        assertEquals("4 words: now release the plan", reply.body)
        // The prompt sent to the model ends with the user's message, labelled "You:".
        assertTrue(env.ollama.prompts.single().endsWith("You: plan the release now"))
        val chunks = env.events.mapNotNull { it.payload as? EventPayload.AgentResponseChunk }
        assertEquals(reply.body, chunks.joinToString("") { it.delta })
        // Chunk sequence numbers run 1, 2, … up to the chunk count with no gap, and the deltas
        // joined give exactly the stored reply.
        assertEquals((1L..chunks.size).toList(), chunks.map { it.seq })
        assertEquals(AgentRunStatusDto.COMPLETED, env.runs.byId(reply.agentRunId!!)!!.status)
        // With the run completed there is no active run, so the agent-run route answers 204.
        assertEquals(HttpStatusCode.NoContent, client.get("/api/conversations/$id/agent-run").status)

        // The second message carries the first exchange as context.
        client.postJson("/api/conversations/$id/messages", """{"body":"and then?","idempotencyKey":"m2"}""")
        eventually { env.events.count { it.type == EventType.AGENT_RESPONSE_COMPLETED } == 2 }
        // Context lines use the agent's display name, so the earlier reply appears as "Atlas: …".
        assertTrue(env.ollama.prompts.last().contains("Atlas: 4 words: now release the plan"))
    }

    @Test
    fun `a mention or an assignment picks the replying agent`() = env.test {
        env.connectModel()
        val id = create("GROUP", "agent-atlas", "agent-nova")
        client.postJson("/api/conversations/$id/messages", """{"body":"nova please","mentions":["agent-nova"],"idempotencyKey":"m1"}""")
        // An agent message can exist with an empty body while streaming, so the wait is for a
        // non-empty one.
        eventually { agentMessages(id).any { it.body.isNotEmpty() } }
        assertEquals(listOf("agent-nova"), agentMessages(id).map { it.authorId })

        // Nova is still mentioned, yet assignedAgentId picks Atlas, so the assignment wins over
        // the mention.
        client.postJson("/api/conversations/$id/messages", """{"body":"atlas please","mentions":["agent-nova"],"assignedAgentId":"agent-atlas","idempotencyKey":"m2"}""")
        eventually { agentMessages(id).size == 2 && agentMessages(id).all { it.body.isNotEmpty() } }
        assertEquals("agent-atlas", agentMessages(id).last().authorId)

        // Two mentions answer one after the other, as a recorded coordination turn.
        val posted = parse(client.postJson("/api/conversations/$id/messages", """{"body":"both","mentions":["agent-atlas","agent-nova"],"idempotencyKey":"m3"}""").bodyAsText())
        // Four agent messages in all: one each for m1 and m2, and two for m3.
        eventually { agentMessages(id).size == 4 && agentMessages(id).all { it.body.isNotEmpty() } }
        assertEquals(listOf("agent-atlas", "agent-nova"), agentMessages(id).takeLast(2).map { it.authorId })
        val turn = parse(client.get("/api/conversations/$id/coordination-turn/${posted.str("messageId")}").bodyAsText())
        // The turn record is read right after posting; its state is then polled on the runtime
        // until COMPLETED.
        eventually { env.runtime.coordinationTurn(posted.str("messageId"))!!.state.name == "COMPLETED" }
        assertEquals(2, turn.obj.getValue("participants").jsonArray.size)
    }

    @Test
    fun `a run is started explicitly, read while streaming, stopped before its reply arrives`() = env.test {
        env.connectModel()
        env.ollama.chunkDelayMs = 300
        val id = create("ONE_TO_ONE", "agent-atlas")
        // Posting through the service rather than the route leaves the explicit start as the only
        // source of an agent message, as the single() check below relies on.
        val trigger = env.service.postMessage(id, app.shared.contracts.http.PostMessageRequest(body = "a b c d e f", idempotencyKey = "t1")) as ServiceResult.Ok
        val start = """{"triggerMessageId":"${trigger.value}","idempotencyKey":"s1"}"""
        val runId = parse(client.postJson("/api/conversations/$id/agent-response/start", start).bodyAsText()).str("runId")
        // A second start with the same idempotency key returns the same run id instead of starting
        // another run.
        assertEquals(runId, parse(client.postJson("/api/conversations/$id/agent-response/start", start).bodyAsText()).str("runId"))

        val active = parse(client.get("/api/conversations/$id/agent-run").bodyAsText())
        assertEquals(runId, active.str("id"))
        assertEquals("STREAMING", active.str("status"))

        val stop = """{"runId":"$runId","idempotencyKey":"x1"}"""
        assertEquals(HttpStatusCode.NoContent, client.postJson("/api/conversations/$id/agent-response/stop", stop).status)
        // The run reads as CANCELLED as soon as the stop call returns.
        assertEquals(AgentRunStatusDto.CANCELLED, env.runs.byId(runId)!!.status)
        // The model's whole reply arrives after the stop and is dropped.
        kotlinx.coroutines.delay(2500)
        assertEquals(AgentRunStatusDto.CANCELLED, env.runs.byId(runId)!!.status)
        // The agent message created for the run stays, with an empty body, because no streamed
        // text was kept.
        assertEquals("", agentMessages(id).single().body)
        assertTrue(env.ollama.prompts.isNotEmpty())
        // Stopping an already-cancelled run gives 409; an unknown run id gives 404.
        assertEquals(HttpStatusCode.Conflict, client.postJson("/api/conversations/$id/agent-response/stop", stop).status)
        assertEquals(HttpStatusCode.NotFound, client.postJson("/api/conversations/$id/agent-response/stop", """{"runId":"nope","idempotencyKey":"x2"}""").status)
    }

    @Test
    fun `members are added and removed, agents listed, and the conversation marked read`() = env.test {
        val id = create("GROUP", "agent-atlas")
        assertEquals(HttpStatusCode.NoContent, client.postJson("/api/conversations/$id/members", """{"agentId":"agent-nova"}""").status)
        val refs = { env.repo.listMembers(id).map { it.refId } }
        assertTrue("agent-nova" in refs())
        assertTrue("agent-nova" in parse(client.get("/api/conversations/$id").bodyAsText()).obj.getValue("members").jsonArray.map { it.str("refId") })
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/conversations/$id/members/agent-nova").status)
        assertTrue("agent-nova" !in refs())
        // The agents route lists both seeded agents by display name.
        assertEquals(listOf("Atlas", "Nova"), parse(client.get("/api/agents").bodyAsText()).jsonArray.map { it.str("name") })

        env.service.postMessage(id, app.shared.contracts.http.PostMessageRequest(body = "one", idempotencyKey = "r1"))
        // A message posted through the service counts as unread; the read route brings the count
        // back to zero.
        assertEquals(1, parse(client.get("/api/conversations/$id").bodyAsText()).str("unreadCount").toInt())
        assertEquals(HttpStatusCode.NoContent, client.postJson("/api/conversations/$id/read", """{"conversationId":"$id"}""").status)
        assertEquals(0, parse(client.get("/api/conversations/$id").bodyAsText()).str("unreadCount").toInt())
    }
}
