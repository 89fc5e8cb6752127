/*
 * Installs the HTTP routes for sessions, worktrees, git in a worktree, scope claims and approvals.
 * Each handler reads path and query parameters or a JSON body, calls one service, and sends either
 * the value or the service's Failure code through failure, which picks the HTTP status. Git
 * results take the same path through respondGit. Only the approval decision requires an
 * authenticated principal. Session controls fall back to a fixed local actor when no principal is
 * set.
 */
package app.host.session

import app.host.security.SecurityAuditService
import app.host.security.securityPrincipal
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SessionStatusDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import java.io.File

import kotlinx.serialization.Serializable

/** Body of POST /api/scope-claims/{id}/release. */
@Serializable
data class ReleaseScopeClaimRequest(val agentRunId: String)

/** Body of POST /api/scope-claims/{id}/transfer. */
@Serializable
data class TransferScopeClaimRequest(val toAgentRunId: String, val byAgentRunId: String)

/** Body of POST /api/worktrees/{id}/git/stage. */
@Serializable
data class GitStageRequest(val paths: List<String>, val approvalId: String)

/** Body of POST /api/worktrees/{id}/git/commit. */
@Serializable
data class GitCommitRequest(val message: String, val approvalId: String)

/** Text result of a git operation (status, diff, log, show, branch, head, commit sha). */
@Serializable
data class GitOutputResponse(val output: String)

/**
 * Sessions, worktrees, scope claims, git in a worktree and approvals:
 * - GET /api/sessions[?conversationId][&status], GET /api/sessions/{id}, GET /api/sessions/{id}/worktrees,
 *   POST /api/sessions/{id}/pause|resume|cancel.
 * - GET /api/worktrees/{id}; git in the worktree: GET /api/worktrees/{id}/git/status|diff|log|branch|head,
 *   GET /api/worktrees/{id}/git/show/{sha}, POST /api/worktrees/{id}/git/stage|commit.
 * - Scope claims: POST /api/scope-claims, GET /api/scope-claims/{id}, GET /api/worktrees/{id}/scope-claims,
 *   POST /api/scope-claims/{id}/release|transfer|expire.
 * - GET /api/approvals/open, GET /api/approvals/{id}, POST /api/approvals/{id}/decide (the decider is
 *   the authenticated principal; refused without one).
 */
fun Routing.sessionRoutes(
    repositoryRegistryService: RepositoryRegistryService,
    sessionService: SessionService,
    worktreeService: WorktreeService,
    scopeClaimService: ScopeClaimService,
    toolRuntime: GitService,
    approvalService: ApprovalService,
    commitCheckpointService: CommitCheckpointService,
    conflictResolutionService: ConflictResolutionService,
    staleSessionDetector: StaleSessionDetector,
    toolSecurityRegistry: ToolSecurityRegistry,
    securityAuditService: SecurityAuditService,
) {
    // --- sessions ---
    get("/api/sessions") {
        val q = call.request.queryParameters
        // Matching is case-sensitive against the enum names, so "PAUSED" passes and "paused" is
        // answered with a 400. Leaving out status lists sessions of every status.
        val status = q["status"]?.let { s -> SessionStatusDto.entries.firstOrNull { it.name == s } ?: return@get call.failure("VALIDATION", "unknown status") }
        call.respond(sessionService.list(status, q["conversationId"]))
    }
    get("/api/sessions/{id}") {
        sessionService.find(call.parameters["id"]!!)?.let { call.respond(it) } ?: call.failure("NOT_FOUND", "session not found")
    }
    get("/api/sessions/{id}/worktrees") {
        call.respond(worktreeService.listForSession(call.parameters["id"]!!))
    }
    post("/api/sessions/{id}/{op}") {
        val id = call.parameters["id"]!!
        // With no authenticated principal the actor falls back to local-user, whereas approval
        // decisions are refused in that case.
        val actor = securityPrincipal(call)?.human?.userId ?: "local-user"
        // Only pause, resume and cancel are known. Any other op segment is answered with 404
        // before the service is called, and cancel always records the same fixed reason.
        val r = when (call.parameters["op"]) {
            "pause" -> sessionService.pause(id, actor)
            "resume" -> sessionService.resume(id, actor)
            "cancel" -> sessionService.cancel(id, actor, "cancelled by user")
            else -> return@post call.failure("NOT_FOUND", "unknown session operation")
        }
        when (r) {
            is SessionService.Result.Ok -> call.respond(r.value)
            is SessionService.Result.Failure -> call.failure(r.code, r.message)
        }
    }

    // --- worktrees and git ---
    get("/api/worktrees/{id}") {
        worktreeService.find(call.parameters["id"]!!)?.let { call.respond(it) } ?: call.failure("NOT_FOUND", "worktree not found")
    }
    get("/api/worktrees/{id}/git/{op}") {
        // Git commands run in the worktree's stored canonical path. An unknown worktree id is
        // answered with 404 before the op is looked at.
        val dir = worktreeService.find(call.parameters["id"]!!)?.let { File(it.canonicalPath) }
            ?: return@get call.failure("NOT_FOUND", "worktree not found")
        val r = when (call.parameters["op"]) {
            "status" -> toolRuntime.status(dir)
            "diff" -> toolRuntime.diff(dir)
            "log" -> toolRuntime.log(dir, call.request.queryParameters["limit"]?.toIntOrNull() ?: 50)
            "branch" -> toolRuntime.currentBranch(dir)
            "head" -> toolRuntime.currentHead(dir)
            else -> return@get call.failure("NOT_FOUND", "unknown git operation")
        }
        call.respondGit(r) { GitOutputResponse(it) }
    }
    get("/api/worktrees/{id}/git/show/{sha}") {
        val dir = worktreeService.find(call.parameters["id"]!!)?.let { File(it.canonicalPath) }
            ?: return@get call.failure("NOT_FOUND", "worktree not found")
        call.respondGit(toolRuntime.show(dir, call.parameters["sha"]!!)) { GitOutputResponse(it) }
    }
    post("/api/worktrees/{id}/git/stage") {
        val dir = worktreeService.find(call.parameters["id"]!!)?.let { File(it.canonicalPath) }
            ?: return@post call.failure("NOT_FOUND", "worktree not found")
        val req = call.receive<GitStageRequest>()
        // The stage result is sent as it is. The other git results are text and are wrapped in
        // GitOutputResponse.
        call.respondGit(toolRuntime.stage(dir, req.paths, req.approvalId)) { it }
    }
    post("/api/worktrees/{id}/git/commit") {
        val dir = worktreeService.find(call.parameters["id"]!!)?.let { File(it.canonicalPath) }
            ?: return@post call.failure("NOT_FOUND", "worktree not found")
        val req = call.receive<GitCommitRequest>()
        call.respondGit(toolRuntime.commit(dir, req.message, req.approvalId)) { GitOutputResponse(it) }
    }

    // --- scope claims ---
    get("/api/worktrees/{id}/scope-claims") {
        call.respond(scopeClaimService.listForWorktree(call.parameters["id"]!!))
    }
    post("/api/scope-claims") {
        when (val r = scopeClaimService.acquire(call.receive<CreateScopeClaimRequest>())) {
            is ScopeClaimService.Result.Ok -> call.respond(r.value)
            is ScopeClaimService.Result.Failure -> call.failure(r.code, r.message)
        }
    }
    get("/api/scope-claims/{id}") {
        scopeClaimService.find(call.parameters["id"]!!)?.let { call.respond(it) } ?: call.failure("NOT_FOUND", "claim not found")
    }
    post("/api/scope-claims/{id}/{op}") {
        val id = call.parameters["id"]!!
        // Each op reads its own body type, and expire reads no body at all.
        val r = when (call.parameters["op"]) {
            "release" -> scopeClaimService.release(id, call.receive<ReleaseScopeClaimRequest>().agentRunId)
            "transfer" -> call.receive<TransferScopeClaimRequest>().let { scopeClaimService.transfer(id, it.toAgentRunId, it.byAgentRunId) }
            "expire" -> scopeClaimService.expire(id)
            else -> return@post call.failure("NOT_FOUND", "unknown claim operation")
        }
        when (r) {
            is ScopeClaimService.Result.Ok -> call.respond(r.value)
            is ScopeClaimService.Result.Failure -> call.failure(r.code, r.message)
        }
    }

    // --- approvals ---
    get("/api/approvals/open") {
        call.respond(approvalService.listOpen())
    }
    get("/api/approvals/{id}") {
        approvalService.find(call.parameters["id"]!!)?.let { call.respond(it) } ?: call.failure("NOT_FOUND", "approval request not found")
    }
    post("/api/approvals/{id}/decide") {
        // The decider is the authenticated principal, never a request body field.
        val principal = securityPrincipal(call)
            ?: return@post call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        // The body is read only after the principal check, so an unauthenticated call gets 401
        // whatever it sends.
        when (val r = approvalService.decide(call.parameters["id"]!!, call.receive<DecideApprovalRequest>(), principal.human.userId)) {
            is ApprovalService.Result.Ok -> call.respond(r.value)
            is ApprovalService.Result.Failure -> call.failure(r.code, r.message)
        }
    }
}

/** Answers a service failure code with its HTTP status. */
private suspend fun RoutingCall.failure(code: String, message: String) {
    // Codes not listed, such as STATE_CONFLICT, map to 409. For example, deciding an approval that
    // is no longer open gives 409, while an unknown decision word gives 400.
    val status = when (code) {
        "NOT_FOUND" -> HttpStatusCode.NotFound
        "VALIDATION", "SHELL_EXPANSION" -> HttpStatusCode.BadRequest
        "NOT_OWNER", "PERMISSION_DENIED" -> HttpStatusCode.Forbidden
        "INTERNAL_ERROR" -> HttpStatusCode.InternalServerError
        else -> HttpStatusCode.Conflict
    }
    respond(status, ErrorResponse(code, message))
}

/**
 * Inline and reified so that respond can serialise the mapped body type R. Git failures go through
 * the same code-to-status mapping as service failures.
 */
private suspend inline fun <T, reified R : Any> RoutingCall.respondGit(r: GitService.Result<T>, body: (T) -> R) = when (r) {
    is GitService.Result.Ok -> respond(body(r.value))
    is GitService.Result.Failure -> failure(r.code, r.message)
}
