/*
 * Wraps the approval repository and turns its outcomes into Result values carrying string error
 * codes, which the session routes map to HTTP statuses. Deciding goes through a fixed order:
 * validate the decision word, check that the request exists, try the store update, and only then
 * check for an idempotent replay.
 */
package app.host.session

import app.host.persistence.ApprovalRequestRepository
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest

import java.util.UUID

/**
 * Approval requests: opening one for a target, listing the undecided ones and recording a
 * decision. The deciding actor is always passed in by the caller from the authenticated
 * principal.
 */
class ApprovalService(
    private val approvals: ApprovalRequestRepository,
) {
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val VALIDATION = "VALIDATION"
        const val STATE_CONFLICT = "STATE_CONFLICT"
        const val INTERNAL_ERROR = "INTERNAL_ERROR"
    }

    fun listOpen(): List<ApprovalRequestDto> = approvals.listOpen()

    fun find(id: String): ApprovalRequestDto? = approvals.find(id)

    /**
     * Opens an approval request for [targetId], or returns the one already active for it.
     */
    fun request(kind: String, targetId: String, requestedBy: String, summary: String): Result<ApprovalRequestDto> =
        try {
            // Each call draws a fresh apr- id. The repository may return the request already
            // active for the target instead.
            Result.Ok(approvals.insertOrReuseActive("apr-${UUID.randomUUID()}", kind, targetId, null, requestedBy, summary))
        } catch (e: Exception) {
            // Any repository exception becomes INTERNAL_ERROR, which the routes answer with 500.
            Result.Failure(Errors.INTERNAL_ERROR, e.message ?: "approval request could not be stored")
        }

    /**
     * Records [decidedBy]'s decision. Only APPROVED and REJECTED may be decided. A decision on a
     * request that is no longer open (or past its deadline) is a STATE_CONFLICT, unless it
     * replays the same idempotency key and request, which answers the stored request.
     */
    fun decide(id: String, req: DecideApprovalRequest, decidedBy: String): Result<ApprovalRequestDto> {
        // Noun and verb forms are accepted in any case, so "approve" becomes APPROVED. Anything
        // else, such as "PENDING", fails VALIDATION before the store is touched.
        val state = when (req.decision.uppercase()) {
            "APPROVED", "APPROVE" -> ApprovalStateDto.APPROVED
            "REJECTED", "REJECT" -> ApprovalStateDto.REJECTED
            else -> return Result.Failure(Errors.VALIDATION, "decision must be APPROVED or REJECTED")
        }
        approvals.find(id) ?: return Result.Failure(Errors.NOT_FOUND, "approval request not found")
        // The fingerprint ties a replay to the same state, decider and reason. A retry with the
        // same key but a different reason is not a replay and ends in STATE_CONFLICT.
        val fingerprint = "${state.name}|$decidedBy|${req.reason.orEmpty()}"
        // If the store refuses the update, control falls through to the replay check.
        // STATE_CONFLICT is returned only when that check fails too.
        if (approvals.decide(id, state, decidedBy, req.reason, req.idempotencyKey, fingerprint)) {
            return Result.Ok(approvals.find(id)!!)
        }
        val key = req.idempotencyKey
        if (key != null && approvals.isDecisionReplay(id, key, fingerprint)) {
            return Result.Ok(approvals.find(id)!!)
        }
        return Result.Failure(Errors.STATE_CONFLICT, "approval request is not open")
    }
}
