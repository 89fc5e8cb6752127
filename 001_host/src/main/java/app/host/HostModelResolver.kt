package app.host

import app.host.agent.AgentResponseRuntime
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.shared.contracts.http.ExecutionLocation

/**
 * Resolves the model for an agent run through the ModelRegistry ([registry], the host's own by
 * default). Returns null unless the registry yields a resolved model.
 */
internal class HostModelResolver(
    private val registry: () -> ModelRegistry = { HostRuntime.modelRegistry },
) : AgentResponseRuntime.ModelResolver {
    override suspend fun resolve(
        agentDefinitionId: String,
        conversationId: String?,
        requiredVision: Boolean
    ): AgentResponseRuntime.ModelResolver.ResolvedModel? {
        // Streaming is always required and agent tools never are; only vision follows the caller's
        // flag.
        val modelReq = RequiredCapabilities(
            vision = requiredVision,
            streaming = true,
            agentTools = false
        )
        // No image path is passed. Any outcome other than Resolved becomes null. The wrapped
        // adapter streams each chunk to the run's emit callback.
        val util = registry().resolveModelForRun(
            agentDefinitionId = agentDefinitionId,
            conversationId = conversationId,
            imagePath = null,
            requiredCapabilities = modelReq
        ).let { resolved ->
            if (resolved is ModelRegistry.ResolvedModel.Resolved) resolved else null
        }?.let { r ->
            AgentResponseRuntime.ModelResolver.ResolvedModel(
                modelId = r.modelId,
                modelName = r.displayName,
                isLocal = r.executionLocation == ExecutionLocation.LOCAL,
                stream = { prompt, emit -> r.adapter.stream(prompt, emit) }
            )
        }
        return util
    }
}
