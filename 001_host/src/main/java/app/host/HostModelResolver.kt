/*
 * Adapts the host-wide model registry to the agent runtime's resolver interface. It turns a
 * registry lookup for an agent definition and conversation into the runtime's resolved-model
 * record, whose adapter forwards prompts to the registry adapter.
 */
package app.host

import app.host.agent.AgentResponseRuntime
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.shared.contracts.http.ExecutionLocation

/**
 * Resolves the model for an agent run through the ModelRegistry.
 * Returns null unless the registry yields a resolved model.
 */
internal class HostModelResolver : AgentResponseRuntime.ModelResolver {
    override suspend fun resolve(
        agentDefinitionId: String,
        conversationId: String?,
        requiredVision: Boolean
    ): AgentResponseRuntime.ModelResolver.ResolvedModel? {
        // Streaming is always required and agent tools never are; only the vision requirement
        // comes from the caller.
        val modelReq = RequiredCapabilities(
            vision = requiredVision,
            streaming = true,
            agentTools = false
        )
        // No image path is passed, so the capability flags drive selection, and any registry
        // outcome other than Resolved becomes null. The resulting adapter ignores its second
        // argument and calls generate, not stream.
        val util = HostRuntime.modelRegistry.resolveModelForRun(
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
                modelAdapter = { prompt, _ -> r.adapter.generate(prompt) }
            )
        }
        return util
    }
}
