/*
 * Handles agent questions and the activity feed on top of OrchestrationRepository. Reads pass
 * straight through to the repository. answerQuestion validates the request, loads the question,
 * requires it to be OPEN, records the answer and then reloads the question so its response shows
 * the new status. Failures come back as codes in a sealed result, which the routes turn into HTTP
 * statuses.
 */
package app.host.orchestration

import app.host.persistence.OrchestrationRepository
import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.QuestionStatusDto

import java.util.UUID

/**
 * Agent questions to the user and the activity feed that needs the user's action.
 */
class OrchestrationService(
    private val orchestration: OrchestrationRepository,
) {
    /**
     * Ok carries the value; Failure carries one of the Errors codes plus a message, and as
     * InstructionResult<Nothing> it fits any T.
     */
    sealed class InstructionResult<out T> {
        data class Ok<T>(val value: T) : InstructionResult<T>()
        data class Failure(val code: String, val message: String) : InstructionResult<Nothing>()
    }

    /**
     * The routes map these strings to HTTP statuses, so renaming one changes which status a caller
     * gets.
     */
    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val VALIDATION = "VALIDATION"
        const val STATE_CONFLICT = "STATE_CONFLICT"
    }

    /** Open questions of one conversation, oldest first. */
    fun openQuestionsForConversation(conversationId: String): List<AgentQuestionResponse> =
        orchestration.openQuestionsForConversation(conversationId)

    /**
     * Records the user's answer to an open question and marks it ANSWERED. A repeated request with
     * the same idempotency key records nothing new.
     */
    fun answerQuestion(req: AnswerQuestionRequestV2): InstructionResult<AgentQuestionResponse> {
        // Validation runs before the lookup, so an empty answer to an unknown question id reports
        // VALIDATION, not NOT_FOUND; a whitespace-only answer counts as blank.
        if (req.answer.isBlank() && req.selectedOptions.isEmpty()) {
            return InstructionResult.Failure(Errors.VALIDATION, "an answer or a selected option is required")
        }
        val question = orchestration.questionById(req.questionId)
            ?: return InstructionResult.Failure(Errors.NOT_FOUND, "question not found")
        // After a successful answer the question is no longer OPEN, so a later request for it
        // stops here with STATE_CONFLICT and never reaches insertAnswer.
        if (question.status != QuestionStatusDto.OPEN) {
            return InstructionResult.Failure(Errors.STATE_CONFLICT, "question is ${question.status}")
        }
        // Each answer gets a fresh id. Without a client idempotency key a random one is made, so
        // such requests never match an earlier answer.
        val recorded = orchestration.insertAnswer(
            "ans-${UUID.randomUUID()}", question.id, req.answer, req.selectedOptions,
            req.idempotencyKey ?: "answer-${UUID.randomUUID()}",
        )
        // The question is resolved only when insertAnswer reports a new row.
        if (recorded) orchestration.resolveQuestion(question.id, QuestionStatusDto.ANSWERED, null)
        // Reloads the question so the response carries its current status; the non-null assertion
        // expects the row to still exist after the update.
        return InstructionResult.Ok(orchestration.questionById(question.id)!!)
    }

    /** Unresolved activity items that need the user, highest priority first. */
    fun actionableActivity(): List<ActivityItemDto> = orchestration.actionableActivity()
}
