/*
 * Checks three ways an agent run can end besides completion and cancel, each test on its own
 * ConversationEnv closed by use. The helpers chain together: conversation opens a one-to-one chat
 * with agent-atlas, post stores a user message and then starts a run for it, and runOf finds the
 * single run that message triggered. The start key is derived from the message key. Runs finish in
 * the background, so the tests poll with eventually before asserting.
 */
package app.host.conversation

import app.host.security.DenialOfWalletService
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The end states of an agent run besides completion and cancel: failure, budget refusal, recovery. */
class AgentRunStatesTest {

    /**
     * The cast to ServiceResult.Ok throws on any other result, so a failed creation stops the test
     * right here.
     */
    private fun ConversationEnv.conversation(): String =
        (service.createConversation(CreateConversationRequest("c1", ConversationType.ONE_TO_ONE, null, listOf("agent-atlas"))) as ServiceResult.Ok).value

    private fun ConversationEnv.post(convId: String, body: String, key: String): String {
        val id = (service.postMessage(convId, PostMessageRequest(body = body, idempotencyKey = key)) as ServiceResult.Ok).value
        // The message is stored first because startForMessage takes its id as the trigger; the
        // start key is "start-" plus the message key.
        runtime.startForMessage(convId, id, emptyList(), null, "start-$key")
        return id
    }

    /**
     * single() fails if the message triggered no run or more than one.
     */
    private fun ConversationEnv.runOf(trigger: String): AgentRunDto = runs.forTrigger(trigger).single()

    @Test
    fun `a provider failure fails the run and posts an error message`() = ConversationEnv().use { env ->
        env.connectModel()
        // Closing the model server after connecting makes the provider call fail when the run
        // starts.
        env.ollama.close()
        val convId = env.conversation()
        val trigger = env.post(convId, "hello", "m1")
        runBlocking { eventually { env.runOf(trigger).status == AgentRunStatusDto.FAILED } }
        assertTrue(env.runOf(trigger).failureReason!!.isNotBlank())
        // The last message in the conversation is the error message posted by the failed run.
        assertEquals(MessageKind.ERROR, env.repo.listMessages(convId).last().kind)
        assertTrue(env.events.any { it.type == EventType.AGENT_RESPONSE_FAILED })
    }

    @Test
    fun `a call over the tenant budget fails the run before the model is called`() =
        ConversationEnv(dow = DenialOfWalletService(maxCallsPerMinute = 1)).use { env ->
            env.connectModel()
            val convId = env.conversation()
            val first = env.post(convId, "one", "m1")
            // Waiting for the first run to complete makes sure its call is counted before the
            // second message is sent.
            runBlocking { eventually { env.runOf(first).status == AgentRunStatusDto.COMPLETED } }
            val second = env.post(convId, "two", "m2")
            runBlocking { eventually { env.runOf(second).status == AgentRunStatusDto.FAILED } }
            assertTrue(env.runOf(second).failureReason!!.startsWith("denial-of-wallet: calls_per_minute exceeded for tenant _default"))
            // Only one prompt reached the model, so the second run was refused before any call was
            // made.
            assertEquals(1, env.ollama.prompts.size)
        }

    @Test
    fun `runs left streaming by a stopped host are recovered as interrupted`() = ConversationEnv().use { env ->
        val convId = env.conversation()
        val now = Clock.System.now()
        // Builds by hand the state a stopped host leaves behind: an empty agent message, a
        // STREAMING run pointing at it, and partial text saved for that run.
        env.repo.appendMessage(
            MessageDto(id = "resp", conversationId = convId, authorId = "agent-atlas", authorKind = MemberKind.AGENT, authorName = "Atlas", kind = MessageKind.AGENT, body = "", createdAt = now),
            env.repo.nextSeq(convId),
        )
        val run = AgentRunDto("run-1", convId, "agent-atlas", "Atlas", "m", "m", true, AgentRunStatusDto.STREAMING, "resp", "resp", 0.5, now)
        env.runs.insert(run, "k1")
        env.runs.appendPartial("run-1", "cut off mid", 3, AgentRunStatusDto.STREAMING)

        // Recovery copies the saved partial text into the response message and marks the run
        // INTERRUPTED.
        env.runtime.recoverInterruptedRuns()

        assertEquals(AgentRunStatusDto.INTERRUPTED, env.runs.byId("run-1")!!.status)
        assertEquals("cut off mid", env.repo.messageById("resp")!!.body)
        assertTrue(env.events.any { it.type == EventType.AGENT_RUN_INTERRUPTED })
    }
}
