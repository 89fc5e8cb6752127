package app.host.agent

import app.shared.contracts.http.AgentSummaryDto

/** Resolves the conversation's provider/model for a single-run dispatch. */
internal suspend fun AgentResponseRuntime.singleRunResolved(
    agent: AgentSummaryDto, conversationId: String,
): AgentResponseRuntime.ModelResolver.ResolvedModel? = modelResolver?.resolve(agent.id, conversationId, false)
