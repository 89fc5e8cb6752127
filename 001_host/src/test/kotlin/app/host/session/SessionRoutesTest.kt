/*
 * Mounts sessionRoutes over one temporary database with all of its services, then checks session
 * lifecycle, worktree reads, staging and committing in a real git repository, scope-claim
 * conflicts and ownership, and approval decisions. One broadcaster is shared by the scope-claim
 * service, the shell boundary and the git service. The approval service is kept as a field so
 * tests can create and inspect requests directly, on the same store the routes use. Rows are
 * seeded through repositories or raw SQL before the requests that read them.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.persistence.ScopeClaimRepository
import app.host.persistence.SessionRepository
import app.host.security.SecurityAuditService

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Routing

import java.io.File
import java.nio.file.Files

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SessionRoutesTest {
    private val db = tempDatabase()
    private val broadcaster = RealtimeBroadcaster()
    /**
     * Kept as a field so tests can call request and find outside HTTP, against the same repository
     * the routes use.
     */
    private val approvals = ApprovalService(ApprovalRequestRepository(db))

    private val routes: Routing.() -> Unit = {
        sessionRoutes(
            RepositoryRegistryService(db), SessionService(SessionRepository(db)), WorktreeService(db),
            ScopeClaimService(ScopeClaimRepository(db), broadcaster),
            GitService(ShellExecutionBoundary(broadcaster), broadcaster), approvals,
            CommitCheckpointService(db), ConflictResolutionService(db), StaleSessionDetector(db),
            ToolSecurityRegistry(db), SecurityAuditService(db),
        )
    }

    private fun obj(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * INSERT OR IGNORE lets later calls reuse repo-1; the first call's directory stays its
     * canonical path. The worktree insert is plain, so reusing a worktree id fails.
     */
    private fun addWorktree(db: Database, id: String, sessionId: String, dir: File) {
        val now = Clock.System.now().toString()
        db.exec("INSERT OR IGNORE INTO repository_registry(id, canonical_path, display_name, registered_at, updated_at) VALUES(?,?,?,?,?)", "repo-1", dir.path, "repo", now, now)
        db.exec("INSERT INTO worktree(id, repository_id, session_id, branch, canonical_path, status, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?)", id, "repo-1", sessionId, "main", dir.path, "ACTIVE", now, now)
    }

    @Test
    fun `sessions are listed, read, paused, resumed and cancelled, and their worktrees served`() = routesTest(routes = routes) {
        // Two sessions in different conversations, so filtering by c1 returns only s1.
        SessionRepository(db).insert("s1", "c1", null, "agent-1", null, "main", null, "fix it")
        SessionRepository(db).insert("s2", "c2", null, "agent-1", null, "main", null, "other")
        addWorktree(db, "w1", "s1", Files.createTempDirectory("wt").toFile())

        assertEquals(listOf("s1"), Json.parseToJsonElement(client.get("/api/sessions?conversationId=c1").bodyAsText()).jsonArray.map { it.jsonObject.str("id") })
        // A newly inserted session reads as CREATED.
        assertEquals("CREATED", obj(client.get("/api/sessions/s1").bodyAsText()).str("status"))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/sessions/nope").status)
        // The session moves from pause to PAUSED, resume to ACTIVE and cancel to CANCELLED, in
        // that order.
        assertEquals("PAUSED", obj(client.postJson("/api/sessions/s1/pause", "{}").bodyAsText()).str("status"))
        assertEquals("ACTIVE", obj(client.postJson("/api/sessions/s1/resume", "{}").bodyAsText()).str("status"))
        assertEquals("CANCELLED", obj(client.postJson("/api/sessions/s1/cancel", "{}").bodyAsText()).str("status"))
        // A cancelled session cannot be resumed.
        assertEquals(HttpStatusCode.Conflict, client.postJson("/api/sessions/s1/resume", "{}").status)

        // w1 was linked to s1 by addWorktree, so it is the only worktree listed for s1.
        assertEquals(listOf("w1"), Json.parseToJsonElement(client.get("/api/sessions/s1/worktrees").bodyAsText()).jsonArray.map { it.jsonObject.str("id") })
        assertEquals("s1", obj(client.get("/api/worktrees/w1").bodyAsText()).str("sessionId"))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/worktrees/nope").status)
    }

    @Test
    fun `a commit in a real repository answers its sha, and a failing commit is reported as failed`() = routesTest(routes = routes) {
        val dir = Files.createTempDirectory("repo").toFile()
        // Runs git in dir with stderr merged into stdout. It reads all output before waitFor, so a
        // full pipe cannot stall the process, and returns that text.
        fun git(vararg args: String) = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
            .let { p -> String(p.inputStream.readAllBytes()).also { p.waitFor() } }
        // The branch is named main to match the worktree row that addWorktree writes.
        git("init", "-q", "-b", "main")
        // A local user identity is set so that git commit can succeed.
        git("config", "user.email", "t@example.com"); git("config", "user.name", "T")
        File(dir, "a.txt").writeText("hello\n")
        SessionRepository(db).insert("s1", null, null, null, null, "main", null, null)
        addWorktree(db, "w1", "s1", dir)

        // Staging and committing both carry an approvalId.
        assertEquals(HttpStatusCode.OK, client.postJson("/api/worktrees/w1/git/stage", """{"paths":["a.txt"],"approvalId":"ap-1"}""").status)
        val committed = client.postJson("/api/worktrees/w1/git/commit", """{"message":"first","approvalId":"ap-1"}""")
        assertEquals(HttpStatusCode.OK, committed.status)
        val head = git("rev-parse", "HEAD").trim()
        // The commit answers the new HEAD sha, compared with what git rev-parse reports directly.
        assertEquals(head, obj(committed.bodyAsText()).str("output"))
        // Each log line ends with the message after a '|', so the first commit's line ends with
        // "|first".
        assertTrue(obj(client.get("/api/worktrees/w1/git/log").bodyAsText()).str("output").endsWith("|first"))

        // Nothing staged: git exits non-zero, and the commit is reported as failed.
        val failed = client.postJson("/api/worktrees/w1/git/commit", """{"message":"again","approvalId":"ap-1"}""")
        // The failed commit answers 409 with the code GIT_FAILED.
        assertEquals(HttpStatusCode.Conflict, failed.status)
        assertEquals("GIT_FAILED", obj(failed.bodyAsText()).str("code"))
    }

    @Test
    fun `scope claims conflict on an overlapping path, and only the owner releases or transfers`() = routesTest(routes = routes) {
        // The path holds "src/..", so it is not canonical. The second claim uses its canonical
        // form, tempdir/a.kt, and the conflict shows that both are compared as the same file.
        val path = Files.createTempDirectory("claims").toFile().path + "/src/../a.kt"
        val first = obj(client.postJson("/api/scope-claims", """{"agentRunId":"run-a","claimType":"FILE","claimMode":"EXCLUSIVE","canonicalPath":"$path"}""").bodyAsText())
        assertEquals("ACTIVE", first.str("status"))
        val second = obj(client.postJson("/api/scope-claims", """{"agentRunId":"run-b","claimType":"FILE","claimMode":"SHARED_READ","canonicalPath":"${File(path).canonicalPath}"}""").bodyAsText())
        // A SHARED_READ claim on a path held EXCLUSIVE is recorded as CONFLICTED, pointing at the
        // first claim.
        assertEquals("CONFLICTED", second.str("status"))
        assertEquals(first.str("claimId"), second.str("conflictingClaimId"))

        val id = first.str("claimId")
        // run-b does not own the claim, so its release is forbidden.
        assertEquals(HttpStatusCode.Forbidden, client.postJson("/api/scope-claims/$id/release", """{"agentRunId":"run-b"}""").status)
        // A transfer by the owner yields a new claim with its own id for run-b, and the original
        // claim reads as RELEASED.
        val moved = obj(client.postJson("/api/scope-claims/$id/transfer", """{"toAgentRunId":"run-b","byAgentRunId":"run-a"}""").bodyAsText())
        assertEquals("run-b", moved.str("agentRunId"))
        assertEquals("RELEASED", obj(client.get("/api/scope-claims/$id").bodyAsText()).str("status"))
        assertEquals("RELEASED", obj(client.postJson("/api/scope-claims/${moved.str("id")}/release", """{"agentRunId":"run-b"}""").bodyAsText()).str("status"))
        // A blank canonicalPath answers 400.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/scope-claims", """{"agentRunId":"run-a","claimType":"FILE","claimMode":"EXCLUSIVE","canonicalPath":" "}""").status)
    }

    @Test
    fun `approvals are listed and read, and a decision needs a principal and an open request`() {
        // The request is created directly through the service and is expected to return Ok.
        val open = (approvals.request("MODULE_CAPABILITY", "op-1", "caller", "do it") as ApprovalService.Result.Ok).value
        routesTest(routes = routes) {
            assertEquals(listOf(open.id), Json.parseToJsonElement(client.get("/api/approvals/open").bodyAsText()).jsonArray.map { it.jsonObject.str("id") })
            assertEquals("REQUESTED", obj(client.get("/api/approvals/${open.id}").bodyAsText()).str("state"))
            // Deciding without a principal answers 401 and leaves the request REQUESTED.
            assertEquals(HttpStatusCode.Unauthorized, client.postJson("/api/approvals/${open.id}/decide", """{"decision":"APPROVED"}""").status)
            assertEquals("REQUESTED", approvals.find(open.id)!!.state.name)
        }
        routesTest(userId = "owner-1", routes = routes) {
            // An unknown decision value answers 400.
            assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/approvals/${open.id}/decide", """{"decision":"MAYBE"}""").status)
            // decidedBy comes from the signed-in user, owner-1, since the body carries no decider.
            val decided = obj(client.postJson("/api/approvals/${open.id}/decide", """{"decision":"APPROVED","idempotencyKey":"k1"}""").bodyAsText())
            assertEquals("APPROVED", decided.str("state"))
            assertEquals("owner-1", decided.str("decidedBy"))
            // The same decision replayed under its key answers the stored request; another decision conflicts.
            assertEquals(HttpStatusCode.OK, client.postJson("/api/approvals/${open.id}/decide", """{"decision":"APPROVED","idempotencyKey":"k1"}""").status)
            // A different decision on a decided request conflicts, an unknown id answers 404, and
            // the decided request leaves the open list.
            assertEquals(HttpStatusCode.Conflict, client.postJson("/api/approvals/${open.id}/decide", """{"decision":"REJECTED"}""").status)
            assertEquals(HttpStatusCode.NotFound, client.postJson("/api/approvals/nope/decide", """{"decision":"APPROVED"}""").status)
            assertEquals("[]", client.get("/api/approvals/open").bodyAsText())
        }
    }
}
