package app.host.agent

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.MessageDto

/** Streams the reply to the trigger message under the given response id for a start dispatch. */
internal suspend fun AgentResponseRuntime.startJob(
    dto: AgentRunDto, responseId: String, trigger: MessageDto,
    resolvedStream: suspend (model: String, replyHandle: (String) -> Unit) -> Unit,
) {
    // Replaces the run's response id with the given one; the trigger message's body is the prompt.
    streamResponse(dto.copy(responseMessageId = responseId), trigger.body, resolvedStream)
}
