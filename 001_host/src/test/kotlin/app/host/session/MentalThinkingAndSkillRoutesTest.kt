/*
 * Seeds one temporary database with raw SQL or repositories, mounts the skill, orchestration,
 * mental-thinking and message-search routes over it, and checks their answers through routesTest
 * and postJson. Rows must be inserted before the requests, because every service reads this same
 * database. Calls made with no userId act as anonymous: reads work, but state changes answer 401.
 * Calls made with a userId may move a skill through review to publication and answer questions.
 */
package app.host.session

import app.host.mentalthinking.CompactionService
import app.host.mentalthinking.ContextAssemblyService
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PermissionService
import app.host.mentalthinking.mentalThinkingRoutes
import app.host.orchestration.OrchestrationService
import app.host.orchestration.orchestrationRoutes
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.OrchestrationRepository
import app.host.search.messageSearchRoutes
import app.host.skill.ImportExportService
import app.host.skill.ImprovementService
import app.host.skill.SkillService
import app.host.skill.skillRoutes
import app.shared.contracts.http.ActivityKindDto
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.MemberKind

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Routing

import kotlin.test.Test
import kotlin.test.assertEquals

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MentalThinkingAndSkillRoutesTest {
    private val db = tempDatabase()
    private val now = Clock.System.now().toString()

    /**
     * The services are built inside the lambda each time it is mounted, all over the one db, so
     * each routesTest call sees the rows seeded so far.
     */
    private val routes: Routing.() -> Unit = {
        skillRoutes(SkillService(db), ImprovementService(db), ImportExportService(db))
        orchestrationRoutes(OrchestrationService(OrchestrationRepository(db)))
        val pointers = ActiveContextPointerRepository(db)
        mentalThinkingRoutes(MentalThinkingService(db), ContextAssemblyService(pointers), CompactionService(pointers), PermissionService(db))
        messageSearchRoutes(ConversationRepository(db))
    }

    private fun obj(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
    /**
     * Parses a JSON array of objects and collects one key from each, so checks can compare ordered
     * id lists.
     */
    private fun ids(text: String, key: String = "id") = Json.parseToJsonElement(text).jsonArray.map { it.jsonObject.getValue(key).jsonPrimitive.content }
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `a skill draft is listed, submitted for review by the principal, and published`() {
        // The skill starts as DRAFT with draft_version_id v1, and v1 is the version that publish
        // later reports.
        db.exec("INSERT INTO skill(id, workspace_id, name, purpose, category, owner, scope, status, draft_version_id, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            "sk1", "ws1", "Review", "reviews code", "ENG", "u1", "WORKSPACE", "DRAFT", "v1", now, now)
        db.exec("INSERT INTO skill_version(id, skill_id, version, instructions, changelog, created_by, created_at) VALUES(?,?,?,?,?,?,?)",
            "v1", "sk1", "1.0.0", "read the diff", "first", "u1", now)
        // An anonymous caller can list and read the skill, but submit-review and publish answer
        // 401.
        routesTest(routes = routes) {
            assertEquals(listOf("sk1"), ids(client.get("/api/skills").bodyAsText()))
            assertEquals("read the diff", obj(client.get("/api/skills/sk1").bodyAsText()).str("instructions"))
            assertEquals(HttpStatusCode.NotFound, client.get("/api/skills/nope").status)
            assertEquals(HttpStatusCode.Unauthorized, client.postJson("/api/skills/sk1/submit-review", "{}").status)
            assertEquals(HttpStatusCode.Unauthorized, client.postJson("/api/skills/sk1/publish", "{}").status)
        }
        // A second session signed in as u2, who is not the skill's owner u1.
        routesTest(userId = "u2", routes = routes) {
            // Publishing needs a draft in review.
            assertEquals(HttpStatusCode.Conflict, client.postJson("/api/skills/sk1/publish", "{}").status)
            // submit-review moves the draft into review once. A second submit conflicts, because
            // the draft is no longer a plain draft.
            assertEquals(HttpStatusCode.NoContent, client.postJson("/api/skills/sk1/submit-review", "{}").status)
            assertEquals(HttpStatusCode.Conflict, client.postJson("/api/skills/sk1/submit-review", "{}").status)
            // Publish answers the draft's version v1. The detail then reports both status and
            // lifecycle as PUBLISHED, with v1 as the current published version.
            assertEquals("v1", obj(client.postJson("/api/skills/sk1/publish", "{}").bodyAsText()).str("versionId"))
            val detail = obj(client.get("/api/skills/sk1").bodyAsText())
            assertEquals("PUBLISHED", detail.str("status"))
            assertEquals("PUBLISHED", detail.str("lifecycle"))
            assertEquals("v1", detail.str("currentPublishedVersionId"))
        }
    }

    @Test
    fun `open questions of a conversation are answered once, and actionable activity is served`() {
        // The instruction id returned by the insert links the question and both activity items to
        // conversation c1.
        val instruction = InstructionRepository(db).insert("k1", "c1", "m1", "u1", "do it", "ref", listOf("a1"), null).instructionId
        val orchestration = OrchestrationRepository(db)
        orchestration.insertQuestion("q1", instruction, "run-1", "a1", "Which?", AnswerTypeDto.FREE_TEXT, emptyList(), null, emptyList())
        // Only act-1 is inserted with a true last argument, and only act-1 is served later as
        // actionable. act-2 is served neither way.
        orchestration.insertActivityItem("act-1", "c1", instruction, ActivityKindDto.AGENT_RUN_STARTED, 5, "q1", "question", null, true)
        orchestration.insertActivityItem("act-2", "c1", instruction, ActivityKindDto.AGENT_RUN_STARTED, 1, "run-1", "started", null, false)
        routesTest(routes = routes) {
            assertEquals(listOf("q1"), ids(client.get("/api/questions/open?conversationId=c1").bodyAsText()))
            // A conversation with no questions answers an empty array, not 404.
            assertEquals("[]", client.get("/api/questions/open?conversationId=c2").bodyAsText())
            // A whitespace-only answer counts as blank and is rejected.
            assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/questions/q1/answer", """{"answer":" "}""").status)
            // The body's questionId "other" does not redirect the answer: the path's q1 is the
            // question answered.
            assertEquals("ANSWERED", obj(client.postJson("/api/questions/q1/answer", """{"questionId":"other","answer":"this one"}""").bodyAsText()).str("status"))
            // An answered question cannot be answered again, and it then drops out of the open
            // list.
            assertEquals(HttpStatusCode.Conflict, client.postJson("/api/questions/q1/answer", """{"answer":"again"}""").status)
            assertEquals(HttpStatusCode.NotFound, client.postJson("/api/questions/nope/answer", """{"answer":"x"}""").status)
            assertEquals("[]", client.get("/api/questions/open?conversationId=c1").bodyAsText())
            assertEquals(listOf("act-1"), ids(client.get("/api/activity/actionable").bodyAsText()))
        }
    }

    @Test
    fun `mental-thinking records are listed, read and searched, and an agent's live permissions served`() {
        // Two records in different workspaces. Each is also written to mt_record_fts, since search
        // reads that table rather than mt_record. The tags column holds the JSON array ["ops"].
        for ((id, ws, title) in listOf(Triple("r1", "ws1", "Deploy checklist"), Triple("r2", "ws2", "Holiday plan"))) {
            db.exec("""INSERT INTO mt_record(id, type, title, summary, body, state, owner, workspace_id, tags, source_refs,
                related_conversation_ids, related_message_ids, related_instruction_ids, related_session_ids, related_agent_ids,
                related_skill_version_ids, related_repository_ids, related_commit_checkpoint_ids, created_at, updated_at, content_hash)
                VALUES(?,?,?,?,?,?,?,?,'["ops"]','[]','[]','[]','[]','[]','[]','[]','[]','[]',?,?,?)""",
                id, "NOTE", title, "summary of $title", "body", "ACTIVE", "u1", ws, now, now, "h-$id")
            db.exec("INSERT INTO mt_record_fts(record_id, title, summary, body, tags) VALUES(?,?,?,?,?)", id, title, "summary of $title", "body", "ops")
        }
        // p1 is a live READ grant. p2 has revoked_at set, so only p1 is served as a live
        // permission.
        db.exec("INSERT INTO mt_permission(id, agent_id, capability, restricted_record_ids, granted_at) VALUES(?,?,?,?,?)", "p1", "a1", "READ", "[]", now)
        db.exec("INSERT INTO mt_permission(id, agent_id, capability, restricted_record_ids, granted_at, revoked_at) VALUES(?,?,?,?,?,?)", "p2", "a1", "WRITE", "[]", now, now)
        routesTest(routes = routes) {
            assertEquals(listOf("r1"), ids(client.get("/api/mental-thinking/records?workspaceId=ws1").bodyAsText()))
            // Without a workspaceId filter both records are listed.
            assertEquals(2, ids(client.get("/api/mental-thinking/records").bodyAsText()).size)
            assertEquals(listOf("ops"), obj(client.get("/api/mental-thinking/records/r2").bodyAsText()).getValue("tags").jsonArray.map { it.jsonPrimitive.content })
            assertEquals(HttpStatusCode.NotFound, client.get("/api/mental-thinking/records/nope").status)
            // The query is one phrase, so FTS syntax in it is matched as text rather than failing.
            assertEquals(listOf("r1"), obj(client.get("/api/mental-thinking/search?q=deploy").bodyAsText()).getValue("records").jsonArray.map { it.jsonObject.str("id") })
            // An unbalanced quote followed by AND still answers 200. Only the status is checked
            // here.
            assertEquals(200, client.get("/api/mental-thinking/search?query=%22deploy%20AND").status.value)
            assertEquals(listOf("p1"), ids(client.get("/api/mental-thinking/permissions?agentId=a1").bodyAsText()))
        }
    }

    @Test
    fun `messages are found through the full-text index`() {
        val conversations = ConversationRepository(db)
        val c = conversations.createConversation("k-c", ConversationType.ONE_TO_ONE, "t", emptyList(), "u1")
        for ((i, body) in listOf("the release is blocked", "lunch at noon").withIndex()) {
            // Messages get sequence numbers 1 and 2 from i + 1.
            conversations.appendMessage(MessageDto("m$i", c, "u1", MemberKind.USER, "U", kind = MessageKind.HUMAN, body = body, createdAt = Clock.System.now()), i + 1L)
        }
        routesTest(routes = routes) {
            assertEquals(listOf("m0"), ids(client.get("/api/search/messages?q=release").bodyAsText()))
            // An unclosed quote in message search answers 400, unlike the mental-thinking search
            // above. A missing q also answers 400.
            assertEquals(HttpStatusCode.BadRequest, client.get("/api/search/messages?q=%22unclosed").status)
            assertEquals(HttpStatusCode.BadRequest, client.get("/api/search/messages").status)
        }
    }
}
