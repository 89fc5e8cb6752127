/*
 * Shared enums for conversation membership, model adapter engines and the agent run lifecycle;
 * MemberKind and ModelProvider are serializable, while AgentRunStatus is not.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether a conversation member (or message author) is the user or an agent. */
@Serializable
enum class MemberKind { USER, AGENT }

/** Engine behind a model adapter. */
@Serializable
enum class ModelProvider { OLLAMA, AZURE_AI_FOUNDRY }

/** Lifecycle status of an agent run (the names of AgentRunStatusDto). */
enum class AgentRunStatus {
    QUEUED, STARTING, UNDERSTANDING, PLANNING, WAITING_FOR_DEPENDENCY, RUNNING, STREAMING,
    STOPPING, PAUSING, PAUSED, WAITING_FOR_USER, COMPLETED, FAILED, CANCELLED, INTERRUPTED,
}
