package app.host.agent

import app.shared.contracts.http.AgentRunDto

/** Streams the reply to the prompt under the given response id for a single-run dispatch. */
internal suspend fun AgentResponseRuntime.singleRunJob(
    dto: AgentRunDto, responseId: String, prompt: String,
    resolvedStream: suspend (model: String, replyHandle: (String) -> Unit) -> Unit,
) {
    // Replaces the run's response id with the given one before streaming the prompt.
    streamResponse(dto.copy(responseMessageId = responseId), prompt, resolvedStream)
}
