/*
 * Applies the user's session controls as guarded status moves over the session repository. pause,
 * resume and cancel each hand move a check on the current status. move then either writes the new
 * status and reads the session back, or returns NOT_FOUND or STATE_CONFLICT.
 */
package app.host.session

import app.host.persistence.SessionRepository
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto

/**
 * Work sessions: listing, lookup and the user's pause / resume / cancel controls.
 */
class SessionService(
    private val sessions: SessionRepository,
) {
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val STATE_CONFLICT = "STATE_CONFLICT"
    }

    /**
     * Sessions in any of these states can no longer be paused or cancelled.
     */
    private val terminal = setOf(
        SessionStatusDto.COMPLETED, SessionStatusDto.FAILED, SessionStatusDto.CANCELLED, SessionStatusDto.ARCHIVED,
    )

    /** Sessions newest first, optionally only those with [status] and of [conversationId]. */
    fun list(status: SessionStatusDto?, conversationId: String?): List<SessionSummaryDto> =
        sessions.list().filter { (status == null || it.status == status) && (conversationId == null || it.conversationId == conversationId) }

    fun find(id: String): SessionSummaryDto? = sessions.find(id)

    /** Pauses a session that is neither terminal nor already paused. */
    fun pause(id: String, actor: String): Result<SessionSummaryDto> =
        move(id, SessionStatusDto.PAUSED) { it !in terminal && it != SessionStatusDto.PAUSED }

    /** Resumes a paused or interrupted session. */
    fun resume(id: String, actor: String): Result<SessionSummaryDto> =
        move(id, SessionStatusDto.ACTIVE) { it == SessionStatusDto.PAUSED || it == SessionStatusDto.INTERRUPTED }

    /** Cancels a session that is not terminal. */
    fun cancel(id: String, actor: String, reason: String): Result<SessionSummaryDto> =
        move(id, SessionStatusDto.CANCELLED) { it !in terminal }

    /**
     * For example, pausing a PAUSED session fails with "session is PAUSED, cannot move to PAUSED".
     * Pausing an ACTIVE session writes PAUSED and returns the summary read back from the store.
     */
    private fun move(id: String, to: SessionStatusDto, allowedFrom: (SessionStatusDto) -> Boolean): Result<SessionSummaryDto> {
        val current = sessions.find(id) ?: return Result.Failure(Errors.NOT_FOUND, "session not found")
        if (!allowedFrom(current.status)) {
            return Result.Failure(Errors.STATE_CONFLICT, "session is ${current.status}, cannot move to $to")
        }
        sessions.updateStatus(id, to)
        // The reply is a fresh read, so it shows what the store holds after the update.
        return Result.Ok(sessions.find(id)!!)
    }
}
