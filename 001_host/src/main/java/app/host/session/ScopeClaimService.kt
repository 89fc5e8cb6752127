/*
 * Manages path-scoped claims held by agent runs. Claims are stored through ScopeClaimRepository,
 * and each state change is announced through RealtimeBroadcaster. acquire canonicalizes the path,
 * compares it with the active claims on that path, and stores the new claim as ACTIVE or
 * CONFLICTED. release, transfer and expire move an existing claim to RELEASED or EXPIRED after
 * status checks, and release and transfer also check ownership. Every state change is written to
 * the repository before it is broadcast, and methods returning a ScopeClaimDto read it back from
 * the repository.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto

import java.io.File
import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Scope Claim service.
 *
 * Agents claim intended scope before, during, and after changes.
 *
 * Rules:
 * - Only active claims are checked for conflicts.
 * - shared-read vs shared-read is compatible.
 * - an existing shared-read claim is compatible with a requested shared-read-write claim.
 * - All other combinations are incompatible and recorded as CONFLICTED.
 * - Only the owning agent may release or transfer its claim.
 */
class ScopeClaimService(
    private val claims: ScopeClaimRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * Ok carries the value, and Failure carries an Errors code with a readable message; because
     * Failure is a Result<Nothing>, it fits any Result<T> return type.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val CONFLICT = "CONFLICT"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val NOT_OWNER = "NOT_OWNER"
        const val VALIDATION = "VALIDATION"
    }

    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = claims.listForWorktree(worktreeId)

    fun find(id: String): ScopeClaimDto? = claims.find(id)

    /**
     * Returns Failure only for a blank path; a conflicting request still returns Ok with status
     * CONFLICTED and the id of the blocking claim, and the rejected claim stays stored so it can
     * be released later.
     */
    fun acquire(req: CreateScopeClaimRequest): Result<CreateScopeClaimResponse> {
        if (req.canonicalPath.isBlank()) {
            return fail(Errors.VALIDATION, "canonical path required")
        }
        // Conflicts are looked up by the canonical form, so "a/./b" and "a/b" under the same
        // working directory meet the same claims; canonicalPath can throw IOException, which is
        // not caught here.
        val canonical = File(req.canonicalPath).canonicalPath

        // Compatibility is judged only against the claims findActiveForPath returns for this exact
        // canonical path.
        val existing = claims.findActiveForPath(canonical)
        // The first incompatible claim ends the loop, so the response names only that claim even
        // if several conflict.
        for (other in existing) {
            if (!isCompatible(other.claimMode, req.claimMode)) {
                val claimId = "claim-${UUID.randomUUID()}"
                claims.insert(
                    id = claimId,
                    agentRunId = req.agentRunId,
                    sessionId = req.sessionId,
                    repositoryId = req.repositoryId,
                    worktreeId = req.worktreeId,
                    claimType = req.claimType,
                    claimMode = req.claimMode,
                    canonicalPath = canonical,
                    reason = req.reason,
                )
                // On both the conflict and the grant path, the status is set by a separate write
                // after the insert.
                claims.updateStatus(claimId, ScopeClaimStatusDto.CONFLICTED)
                broadcast(
                    EventType.SCOPE_CLAIM_CONFLICT,
                    EventPayload.ScopeClaimConflictDetected(
                        claimId = claimId,
                        conflictingClaimId = other.id,
                        path = canonical,
                    )
                )
                return Result.Ok(
                    CreateScopeClaimResponse(
                        claimId = claimId,
                        status = ScopeClaimStatusDto.CONFLICTED,
                        conflictingClaimId = other.id,
                    )
                )
            }
        }

        val claimId = "claim-${UUID.randomUUID()}"
        claims.insert(
            id = claimId,
            agentRunId = req.agentRunId,
            sessionId = req.sessionId,
            repositoryId = req.repositoryId,
            worktreeId = req.worktreeId,
            claimType = req.claimType,
            claimMode = req.claimMode,
            canonicalPath = canonical,
            reason = req.reason,
        )
        claims.updateStatus(claimId, ScopeClaimStatusDto.ACTIVE)
        // A grant sends two events, requested then active, and both carry the same id, agent, path
        // and mode name.
        broadcast(
            EventType.SCOPE_CLAIM_REQUESTED,
            EventPayload.ScopeClaimRequested(
                claimId = claimId,
                agentId = req.agentRunId,
                path = canonical,
                mode = req.claimMode.name,
            )
        )
        broadcast(
            EventType.SCOPE_CLAIM_ACTIVE,
            EventPayload.ScopeClaimGranted(
                claimId = claimId,
                agentId = req.agentRunId,
                path = canonical,
                mode = req.claimMode.name,
            )
        )

        return Result.Ok(
            CreateScopeClaimResponse(
                claimId = claimId,
                status = ScopeClaimStatusDto.ACTIVE,
            )
        )
    }

    /**
     * Checks run in the order not found, wrong status, wrong owner, so a foreign agent releasing
     * an EXPIRED claim gets ILLEGAL_TRANSITION rather than NOT_OWNER.
     */
    fun release(id: String, byAgentRunId: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        // CONFLICTED claims can also be released, which clears the rows acquire stores for
        // rejected requests.
        if (claim.status != ScopeClaimStatusDto.ACTIVE && claim.status != ScopeClaimStatusDto.CONFLICTED) {
            return fail(Errors.ILLEGAL_TRANSITION, "only active/conflicted claims can be released")
        }
        if (claim.agentRunId != byAgentRunId) {
            return fail(Errors.NOT_OWNER, "only the owning agent may release")
        }
        claims.updateStatus(id, ScopeClaimStatusDto.RELEASED)
        broadcast(
            EventType.SCOPE_CLAIM_RELEASED,
            EventPayload.ScopeClaimReleased(claimId = id, agentId = byAgentRunId)
        )
        // Re-reads the row so the returned DTO shows RELEASED; the !! throws NullPointerException
        // if the row is gone by then.
        return Result.Ok(claims.find(id)!!)
    }

    fun transfer(id: String, toAgentRunId: String, byAgentRunId: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        // Only ACTIVE claims qualify, so a CONFLICTED claim can be released but not transferred.
        if (claim.status != ScopeClaimStatusDto.ACTIVE) {
            return fail(Errors.ILLEGAL_TRANSITION, "only active claims can be transferred")
        }
        if (claim.agentRunId != byAgentRunId) {
            return fail(Errors.NOT_OWNER, "only the owning agent may transfer")
        }
        // The old claim passes through TRANSFERRING to RELEASED and is never reused; the recipient
        // gets a fresh id with the same session, repository, worktree, type, mode and path, and
        // its reason points back to the old id.
        claims.updateStatus(id, ScopeClaimStatusDto.TRANSFERRING)
        // Record transferred new claim, but keep same canonical path.
        claims.updateStatus(id, ScopeClaimStatusDto.RELEASED)
        val newClaimId = "claim-${UUID.randomUUID()}"
        // The new claim is written without running isCompatible against other active claims on the
        // path.
        claims.insert(
            id = newClaimId,
            agentRunId = toAgentRunId,
            sessionId = claim.sessionId,
            repositoryId = claim.repositoryId,
            worktreeId = claim.worktreeId,
            claimType = claim.claimType,
            claimMode = claim.claimMode,
            canonicalPath = claim.canonicalPath,
            reason = "transferred from ${claim.id}",
        )
        claims.updateStatus(newClaimId, ScopeClaimStatusDto.ACTIVE)
        // Sent under SCOPE_CLAIM_REVOKED with the old claim id, but the new claim is what gets
        // returned; for example, transferring claim-A to agent B returns a fresh claim id owned by
        // B.
        broadcast(
            EventType.SCOPE_CLAIM_REVOKED,
            EventPayload.ScopeClaimTransferred(
                claimId = id,
                fromAgentId = byAgentRunId,
                toAgentId = toAgentRunId,
                path = claim.canonicalPath,
            )
        )
        return Result.Ok(claims.find(newClaimId)!!)
    }

    /**
     * There is no owner argument, so any caller can expire an ACTIVE claim; the event reuses the
     * ScopeClaimReleased payload with the claim's own agentRunId.
     */
    fun expire(id: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        if (claim.status != ScopeClaimStatusDto.ACTIVE) {
            return fail(Errors.ILLEGAL_TRANSITION, "only active claims can be expired")
        }
        claims.updateStatus(id, ScopeClaimStatusDto.EXPIRED)
        broadcast(
            EventType.SCOPE_CLAIM_EXPIRED,
            EventPayload.ScopeClaimReleased(claimId = id, agentId = claim.agentRunId)
        )
        return Result.Ok(claims.find(id)!!)
    }

    /**
     * Compatible only when the existing claim is SHARED_READ and the request is SHARED_READ or
     * SHARED_READ_WRITE; the order matters, since an existing SHARED_READ_WRITE with a requested
     * SHARED_READ returns false.
     */
    private fun isCompatible(
        existingMode: ClaimModeDto,
        requestedMode: ClaimModeDto,
    ): Boolean {
        if (existingMode == ClaimModeDto.SHARED_READ && requestedMode == ClaimModeDto.SHARED_READ) {
            return true
        }
        if (existingMode == ClaimModeDto.SHARED_READ && requestedMode == ClaimModeDto.SHARED_READ_WRITE) {
            return true
        }
        return false
    }

    /**
     * Each event is stamped with the clock time at broadcast, taken after the repository writes
     * have finished.
     */
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
