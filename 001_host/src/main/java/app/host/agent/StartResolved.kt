package app.host.agent

import app.shared.contracts.http.AgentSummaryDto

/** Resolves the provider/model for a start dispatch. */
internal suspend fun AgentResponseRuntime.startResolved(
    agent: AgentSummaryDto, conversationId: String,
): AgentResponseRuntime.ModelResolver.ResolvedModel? = modelResolver?.resolve(agent.id, conversationId, false)
