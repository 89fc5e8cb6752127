package app.host.agent

import app.host.conversation.RealtimeBroadcaster
import app.host.model.ModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.host.security.DenialOfWalletService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.AgentRunStatus
import app.shared.domain.MemberKind
import app.shared.domain.statemachine.AgentRunEvent
import app.shared.domain.statemachine.AgentRunLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

public class AgentResponseRuntime(
    private val conversationRepository: ConversationRepository,
    private val agentRunRepository: AgentRunRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val modelAdapter: ModelAdapter,
    private val userId: () -> String = { "user-local" },
    /**
     * Optional server-owned resolver. When supplied, each run's model and
     * stream are resolved before the run starts.
     *
     * Null (default) falls back to the agent's own model settings and the
     * shared [modelAdapter].
     */
    internal val modelResolver: ModelResolver? = null,
    /**
     * Optional denial-of-wallet budget gate. When non-null, each streamed
     * response is admitted through [DenialOfWalletService.checkModelCall]
     * BEFORE it reaches the model; an exceeded cap fails the run with a
     * typed reason. Null (the default) skips the check.
     */
    private val denialOfWallet: DenialOfWalletService? = null,
    /**
     * Resolves the tenant id to charge a model call against. When absent or
     * blank, the call is charged to the "_default" tenant.
     */
    private val tenantResolver: (suspend (conversationId: String, agentId: String) -> String)? = null,
    /**
     * Optional coordination timeline. When supplied, a multi-agent start
     * records its ordered plan, emits a COORDINATION_TURN_UPDATED, and
     * [coordinationTurn] derives the timeline from the agent runs. Null
     * skips plan recording.
     */
    private val coordinationTurnRepository: CoordinationTurnRepository? = null,
) {
    // SupervisorJob keeps one failed stream from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Maps a run id to its stream job. Entries are removed on stop, when the stream exits, and
    // after awaitTerminal joins.
    private val active = ConcurrentHashMap<String, Job>()
    // Written by stop() and read by stream callbacks on other threads. An absent entry means no
    // cancel was requested.
    private val cancelRequested = ConcurrentHashMap<String, Boolean>()

    /** Result of attempting to start a run. */
    public sealed class StartResult {
        public data class Started(val runId: String) : StartResult()
        public data class AlreadyStarted(val runId: String, val status: AgentRunStatusDto) : StartResult()
        public data class Rejected(val reason: String) : StartResult()
        public data class NotFound(val reason: String) : StartResult()
    }

    /**
     * Start an agent run for [conversationId] responding to [triggerMessageId].
     * Resolves the routed agent ([assignedAgentId] if it is a member, otherwise
     * the single or first agent member), creates a STARTING run keyed by
     * [idempotencyKey], inserts the in-progress agent message, transitions to
     * STREAMING, and launches the stream inside the runtime scope.
     */
    public fun start(
        conversationId: String,
        triggerMessageId: String,
        assignedAgentId: String?,
        idempotencyKey: String,
    ): StartResult {
        // The key is checked before any other validation, so a retried start returns the existing
        // run and its current status.
        agentRunRepository.byIdempotencyKey(idempotencyKey)?.let {
            return StartResult.AlreadyStarted(it.id, it.status)
        }
        val conversation = conversationRepository.getConversation(conversationId, userId())
            ?: return StartResult.NotFound("conversation not found")
        if (conversation.archived) return StartResult.Rejected("conversation is archived")

        val agentId = resolveAgent(conversationId, assignedAgentId, conversation.members.map { it.refId })
            ?: return StartResult.Rejected(
                "no eligible agent to route to; mention an agent or configure a default",
            )
        val agent = conversationRepository.agentById(agentId) ?: return StartResult.Rejected("agent not found")
        val trigger = conversationRepository.messageById(triggerMessageId)
            ?: return StartResult.Rejected("trigger message not found")

        val runId = "run-${UUID.randomUUID()}"
        val now = Clock.System.now()
        val resolved = modelResolver?.let {
            // runBlocking holds the calling thread until the resolver returns. A null result falls
            // back to the agent's settings, then the adapter's.
            runBlocking { it.resolve(agent.id, conversationId, agent.isVisionCapable) }
        }
        // The model fields fall back from the resolver to the agent to the adapter. isLocal has no
        // adapter fallback.
        val run = AgentRunDto(
            id = runId,
            conversationId = conversationId,
            agentId = agent.id,
            agentName = agent.name,
            modelId = resolved?.modelId ?: agent.modelId ?: modelAdapter.modelId,
            modelName = resolved?.modelName ?: agent.modelName ?: modelAdapter.modelName,
            isLocal = resolved?.isLocal ?: agent.isLocal,
            status = AgentRunStatusDto.STARTING,
            triggerMessageId = triggerMessageId,
            progress = 0.0,
            startedAt = now,
        )
        // The run is stored before the message so the response id can be attached to it. stop()
        // and recovery use that id to write partial text.
        agentRunRepository.insert(run, idempotencyKey)
        publishState(run, AgentRunStatusDto.STARTING)

        // Insert the in-progress agent message (id stable for the run).
        val responseId = "msg-${UUID.randomUUID()}"
        conversationRepository.appendMessage(
            MessageDto(
                id = responseId,
                conversationId = conversationId,
                authorId = agent.id,
                authorKind = MemberKind.AGENT,
                authorName = agent.name,
                authorAvatarColor = agent.avatarColor,
                kind = MessageKind.AGENT,
                body = "",
                modelId = run.modelId,
                modelName = run.modelName,
                isLocal = run.isLocal,
                agentRunId = runId,
                createdAt = now,
            ),
            conversationRepository.nextSeq(conversationId),
        )
        agentRunRepository.updateResponseMessage(runId, responseId)
        broadcast(
            EventType.MESSAGE_POSTED,
            EventPayload.MessagePosted(responseId, conversationId, agent.id),
        )

        transition(runId, AgentRunEvent.BEGIN_STREAM, AgentRunStatusDto.STREAMING)

        val resolvedStream = resolved?.stream
        // This path streams the trigger body as it is, without the prior-turn context that
        // startSingleRun assembles.
        val job = scope.launch {
            streamResponse(run.copy(responseMessageId = responseId), trigger.body, resolvedStream)
        }
        // The job is registered after launch, and stop() and awaitTerminal look it up here.
        active[runId] = job
        return StartResult.Started(runId)
    }

    /**
     * Validates the conversation ([conversationId]) and resolves the ordered
     * agent set for the incoming [mentionedAgentIds]. Each resolved agent gets
     * its own run, started one after another.
     *
     * [mentionedAgentIds] — the agent ids mentioned in the message.
     * [assignedAgentId] — explicit per-start agent assignment; when it is an
     * existing member it overrides the mention set and routes to that agent alone.
     */
    public fun startForMessage(
        conversationId: String,
        triggerMessageId: String,
        mentionedAgentIds: List<String>,
        assignedAgentId: String?,
        idempotencyKey: String,
    ): StartResult {
        val conversation = conversationRepository.getConversation(conversationId, userId())
            ?: return StartResult.NotFound("conversation not found")
        if (conversation.archived) return StartResult.Rejected("conversation is archived")
        val memberRefs = conversation.members.map { it.refId }

        // Resolve the ordered agent set for this fan-out (override, mentions, or fallback).
        val agentSet = resolveAgentsForMessage(conversationId, assignedAgentId, mentionedAgentIds, memberRefs)
            ?: return StartResult.Rejected(
                "no eligible agent to route to; mention an agent or configure a default",
            )

        // Single-agent path: one run keyed by the caller's idempotency key.
        if (agentSet.size == 1) {
            // The single-agent path keeps the caller's key unchanged. The multi-agent path
            // suffixes the key with each agent id, so one key never names two runs.
            val agentId = agentSet.first()
            return startSingleRun(conversationId, triggerMessageId, agentId, idempotencyKey)
        }

        // A multi-mention start is a coordination turn. Record and broadcast the
        // ordered plan BEFORE any run starts; it is only recorded when every
        // agent in the set resolves.
        coordinationTurnRepository?.let { repo ->
            val plan = agentSet.mapNotNull { id ->
                conversationRepository.agentById(id)?.let {
                    CoordinationTurnRepository.AgentPlanEntry(id = it.id, name = it.name, avatarColor = it.avatarColor)
                }
            }
            // The plan is recorded only when every agent in the set resolves. Otherwise the runs
            // still start, but no plan is stored and no COORDINATION_TURN_UPDATED is sent. The
            // plan uses the base key, while the runs use "<key>-<agentId>".
            if (plan.size == agentSet.size) {
                repo.recordPlan(conversationId, triggerMessageId, plan, idempotencyKey)
                publishCoordinationTurn(conversationId, triggerMessageId)
            }
        }

        // Multi-mention path: each subsequent agent starts only after the previous
        // run reaches a terminal state, and the sequence halts when a run does
        // not complete.
        val firstStartResult = startSingleRun(
            conversationId,
            triggerMessageId,
            agentSet.first(),
            "$idempotencyKey-${agentSet.first()}",
        )
        // If the first run did not start, surface the result without fanning out.
        val firstRunId = (firstStartResult as? StartResult.Started)?.runId
            ?: return firstStartResult

        // Reached only when the first run was newly Started. A repeat call with the same key gets
        // AlreadyStarted above and launches no second fan-out.
        scope.launch {
            coordinateFanOut(conversationId, triggerMessageId, idempotencyKey, agentSet, firstRunId)
        }

        return StartResult.Started(firstRunId)
    }

    /**
     * Starts the remaining [agents] (after the first) one at a time, each waiting
     * for the preceding run to reach a terminal state. Stops when a run does not
     * complete or a start is not accepted.
     */
    private suspend fun coordinateFanOut(
        conversationId: String,
        triggerMessageId: String,
        baseIdempotencyKey: String,
        agents: List<String>,
        firstRunId: String,
    ) {
        var previousRunId = firstRunId
        for (agentId in agents.drop(1)) {
            // Wait for the previous run to reach a terminal state.
            val finalStatus = awaitTerminal(previousRunId)
            // Any status other than COMPLETED, including a non-terminal one left after the poll
            // limit, stops the remaining agents, and their runs are never created.
            if (finalStatus != AgentRunStatusDto.COMPLETED) {
                // A failed or cancelled run halts the remaining fan-out.
                return
            }
            // Start the next agent on the Default dispatcher.
            val result = withContext(Dispatchers.Default) {
                // startSingleRun may block in runBlocking while the model is resolved.
                startSingleRun(
                    conversationId,
                    triggerMessageId,
                    agentId,
                    "$baseIdempotencyKey-$agentId",
                )
            }
            // A later start that comes back AlreadyStarted, Rejected or NotFound also ends the
            // sequence.
            previousRunId = (result as? StartResult.Started)?.runId
                ?: return
        }
    }

    /**
     * Suspends until the agent run identified by [runId] reaches a terminal
     * status ([AgentRunStatusDto.COMPLETED], [AgentRunStatusDto.FAILED],
     * [AgentRunStatusDto.CANCELLED], or [AgentRunStatusDto.INTERRUPTED]).
     *
     * Joins the run's [Job] from [active] when available, then polls the
     * repository for the final status.
     */
    private suspend fun awaitTerminal(runId: String): AgentRunStatusDto {
        val job = active[runId]
        if (job != null) {
            // Joining first avoids polling while the stream is still running, and the entry is
            // removed afterwards.
            job.join()
            active.remove(runId)
        }
        // After the job completes (or if there was no job), read the final status.
        // Retry briefly in case the repository update lags behind the job.
        var status = agentRunRepository.byId(runId)?.status
        var attempts = 0
        // Polls at most 100 times at 50 ms, about 5 s in all. If the run is still not terminal by
        // then, that non-terminal status is returned, and the fan-out treats it as not completed.
        // A run id with no stored row yields INTERRUPTED.
        while (status != null && !isTerminal(status) && attempts < 100) {
            delay(50)
            status = agentRunRepository.byId(runId)?.status
            attempts++
        }
        return status ?: AgentRunStatusDto.INTERRUPTED
    }

    /**
     * Resolves the list of agent ids that should receive a run for this message.
     *
     * - If [assignedAgentId] is an existing agent and a member: return `[id]`.
     * - Otherwise, filter [mentionedAgentIds] to non-blank ids of existing agents
     *   that are members, preserving order and deduplicating; return them if any.
     * - Otherwise: fall back to the first member that is an agent, or null.
     */
    private fun resolveAgentsForMessage(
        conversationId: String,
        assignedAgentId: String?,
        mentionedAgentIds: List<String>,
        memberRefs: List<String>,
    ): List<String>? {
        // Explicit assignment takes precedence over mentions.
        if (assignedAgentId != null && conversationRepository.agentExists(assignedAgentId) &&
            conversationRepository.isMember(conversationId, assignedAgentId)
        ) {
            // The assignment wins only when the id is an existing agent and a member; otherwise it
            // is ignored and the mentions are used.
            return listOf(assignedAgentId)
        }
        // Filter mentions to agents that exist and are members.
        val eligible = mentionedAgentIds
            .filter { it.isNotBlank() }
            .filter { id -> conversationRepository.agentExists(id) &&
                conversationRepository.isMember(conversationId, id) }
            .distinct()
        // distinct keeps the first occurrence, so the order follows each agent's first mention,
        // and every derived "<key>-<agentId>" key is unique.
        if (eligible.isNotEmpty()) return eligible

        // Fallback: first member that is an agent.
        val defaultAgent = memberRefs.firstOrNull { conversationRepository.agentExists(it) }
        // A null result makes startForMessage reject the start.
        return if (defaultAgent != null) listOf(defaultAgent) else null
    }

    /**
     * Starts one agent run for [agentId] responding to [triggerMessageId].
     * [idempotencyKey] must be unique per (agent, trigger) so retries do not
     * start the same run twice.
     *
     * Each call creates its own [AgentRunDto], agent message, and stream job.
     */
    private fun startSingleRun(
        conversationId: String,
        triggerMessageId: String,
        agentId: String,
        idempotencyKey: String,
    ): StartResult {
        agentRunRepository.byIdempotencyKey(idempotencyKey)?.let {
            return StartResult.AlreadyStarted(it.id, it.status)
        }

        val agent = conversationRepository.agentById(agentId)
            ?: return StartResult.Rejected("agent not found")
        val trigger = conversationRepository.messageById(triggerMessageId)
            ?: return StartResult.Rejected("trigger message not found")

        val runId = "run-${UUID.randomUUID()}"
        val now = Clock.System.now()
        val resolved = modelResolver?.let {
            runBlocking { it.resolve(agent.id, conversationId, agent.isVisionCapable) }
        }
        val run = AgentRunDto(
            id = runId,
            conversationId = conversationId,
            agentId = agent.id,
            agentName = agent.name,
            modelId = resolved?.modelId ?: agent.modelId ?: modelAdapter.modelId,
            modelName = resolved?.modelName ?: agent.modelName ?: modelAdapter.modelName,
            isLocal = resolved?.isLocal ?: agent.isLocal,
            status = AgentRunStatusDto.STARTING,
            triggerMessageId = triggerMessageId,
            progress = 0.0,
            startedAt = now,
        )
        agentRunRepository.insert(run, idempotencyKey)
        publishState(run, AgentRunStatusDto.STARTING)

        val responseId = "msg-${UUID.randomUUID()}"
        conversationRepository.appendMessage(
            MessageDto(
                id = responseId,
                conversationId = conversationId,
                authorId = agent.id,
                authorKind = MemberKind.AGENT,
                authorName = agent.name,
                authorAvatarColor = agent.avatarColor,
                kind = MessageKind.AGENT,
                body = "",
                modelId = run.modelId,
                modelName = run.modelName,
                isLocal = run.isLocal,
                agentRunId = runId,
                createdAt = now,
            ),
            conversationRepository.nextSeq(conversationId),
        )
        agentRunRepository.updateResponseMessage(runId, responseId)
        broadcast(
            EventType.MESSAGE_POSTED,
            EventPayload.MessagePosted(responseId, conversationId, agent.id),
        )

        transition(runId, AgentRunEvent.BEGIN_STREAM, AgentRunStatusDto.STREAMING)

        val resolvedStream = resolved?.stream
        // Build the prompt (system-intent text + bounded prior visible context +
        // current trigger turn) once at admission time.
        val assembledPrompt = assemblePrompt(conversationId, trigger, agent)
        // The prompt is fixed at admission, so messages posted later do not change what this run
        // sends.
        val job = scope.launch {
            streamResponse(run.copy(responseMessageId = responseId), assembledPrompt, resolvedStream)
        }
        active[runId] = job
        return StartResult.Started(runId)
    }

    /**
     * Assembles the prompt sent to the model. Best-effort: ordered, bounded
     * prior visible user/agent turns followed by the current trigger. On any
     * failure it degrades to a system-intent header plus the current user turn.
     */
    private fun assemblePrompt(
        conversationId: String,
        trigger: MessageDto,
        agent: AgentSummaryDto,
    ): String {
        val header = "You are ${agent.name}, responding in a multi-agent conversation."
        val userTurn = trigger.body
        // Any throwable from reading or formatting the context falls back to the header plus the
        // trigger body, so prompt assembly never fails a start.
        return try {
            // Up to 512 messages are read, and at most MAX_HANDOFF_TURNS (196) eligible ones are
            // kept. The blank in-progress response message inserted before this call is removed by
            // the isNotBlank filter.
            val turns = conversationRepository.listMessages(conversationId, 512)
                .filter { it.id != trigger.id }
                .filter { it.body.isNotBlank() }
                .filter {
                    // Keeps human turns and agent-authored AGENT messages, so ERROR messages such
                    // as failure notices are left out.
                    it.kind == MessageKind.HUMAN ||
                        (it.authorKind == MemberKind.AGENT && it.kind == MessageKind.AGENT)
                }
                .takeLast(MAX_HANDOFF_TURNS)
            if (turns.isEmpty()) {
                "$header\n\nYou: $userTurn"
            } else {
                // Walk newest-first so the character budget keeps the most recent turns.
                val lines = StringBuilder()
                for (turn in turns.asReversed()) {
                    // Only USER authors are shown as "You"; every other author appears under its
                    // authorName.
                    val who = if (turn.authorKind == MemberKind.USER) "You" else turn.authorName
                    val line = "$who: ${turn.body}"
                    // The budget covers the prior-turn lines and the newlines between them, but
                    // not the header or the trigger body. The walk stops at the first turn that
                    // does not fit, so older turns are dropped even when they are shorter.
                    // Example: newest lines of 5000 and 3000 chars give 8001 chars (with one
                    // newline); a next line of 1000 would reach 9001 > 8192 and ends the walk.
                    if (lines.length + line.length > MAX_HANDOFF_CHARS) break
                    if (lines.isNotEmpty()) lines.insert(0, '\n')
                    lines.insert(0, line)
                }
                if (lines.isNotEmpty()) lines.append('\n')
                lines.append("You: ").append(userTurn)
                "$header Use the prior turns as context and answer the latest message.\n\n$lines"
            }
        } catch (e: Throwable) {
            "$header\n\nYou: $userTurn"
        }
    }

    /** STOP: cancel the run and preserve partial content. */
    public fun stop(
        conversationId: String,
        runId: String,
        idempotencyKey: String,
    ): StopResult {
        val run = agentRunRepository.byId(runId) ?: return StopResult.NotFound
        if (run.conversationId != conversationId) return StopResult.Rejected("run does not belong to conversation")
        // Terminal runs are reported as they are and left unchanged.
        if (isTerminal(run.status)) return StopResult.AlreadyTerminal(run.status)

        // The flag is set before the job is cancelled, so any delta that arrives afterwards is
        // dropped by emit and streamResponse skips its completion writes.
        cancelRequested[runId] = true
        active[runId]?.cancel()
        active.remove(runId)

        val partial = agentRunRepository.partial(runId)?.partialBody.orEmpty()
        // This checks the lifecycle from STREAMING, not from the run's stored status. STOPPING is
        // published only when that rule allows STOP, and CANCELLED is written either way.
        if (AgentRunLifecycle.canTransition(AgentRunStatus.STREAMING, AgentRunEvent.STOP)) {
            agentRunRepository.updateStatus(runId, AgentRunStatusDto.STOPPING, run.progress)
            publishState(run, AgentRunStatusDto.STOPPING)
        }
        // Preserve partial content in the message.
        run.responseMessageId?.let { if (partial.isNotEmpty()) conversationRepository.updateMessageBody(it, partial) }
        agentRunRepository.updateStatus(runId, AgentRunStatusDto.CANCELLED, run.progress, completedAt = Clock.System.now())
        publishState(run, AgentRunStatusDto.CANCELLED)
        broadcast(
            EventType.AGENT_RESPONSE_FAILED,
            EventPayload.AgentResponseFailed(runId, conversationId, run.responseMessageId, partial, "cancelled by user"),
        )
        return StopResult.Cancelled
    }

    /** Recovery: mark all interruptible runs so they surface "interrupted". */
    public fun recoverInterruptedRuns() {
        // Each run moves straight to INTERRUPTED without a lifecycle check, and only
        // AGENT_RUN_INTERRUPTED is broadcast, not AGENT_RUN_STATE_CHANGED.
        for (run in agentRunRepository.findInterruptible()) {
            val partial = agentRunRepository.partial(run.id)?.partialBody.orEmpty()
            agentRunRepository.updateStatus(run.id, AgentRunStatusDto.INTERRUPTED, run.progress, completedAt = Clock.System.now())
            // Unlike stop(), this writes the partial even when it is empty.
            run.responseMessageId?.let { conversationRepository.updateMessageBody(it, partial) }
            broadcast(
                EventType.AGENT_RUN_INTERRUPTED,
                EventPayload.AgentRunInterrupted(run.id, run.conversationId, partial),
            )
        }
    }

    public fun activeRun(conversationId: String): AgentRunDto? = agentRunRepository.activeForConversation(conversationId)

    /**
     * Derives the coordination timeline for a multi-agent trigger from its
     * recorded plan plus the current agent runs. Returns null when no
     * coordination repository is configured or the repository derives none.
     */
    public fun coordinationTurn(triggerMessageId: String): CoordinationTurnDto? =
        coordinationTurnRepository?.deriveTurn(triggerMessageId, agentRunRepository.forTrigger(triggerMessageId))

    // Repository-backed run counts for the operator shell status bar.

    public fun activeRunCountForShell(): Int = agentRunRepository.countByStatus(
        setOf("QUEUED", "STARTING", "UNDERSTANDING", "PLANNING", "WAITING_FOR_DEPENDENCY", "RUNNING", "STREAMING", "STOPPING", "PAUSING"),
    )

    // Status names are matched as strings against the stored values.
    public fun pausedRunCountForShell(): Int = agentRunRepository.countByStatus(setOf("PAUSED"))

    public fun waitingForUserRunCountForShell(): Int = agentRunRepository.countByStatus(setOf("WAITING_FOR_USER"))

    /** Streams the model response for [prompt], persisting partials and emitting chunks. */
    internal suspend fun streamResponse(
        run: AgentRunDto,
        prompt: String,
        resolvedStream: (suspend (String, (String) -> Unit) -> Unit)? = null,
    ) {
        // Both start paths set responseMessageId before launching. Without it the run is left in
        // its current status.
        val responseId = run.responseMessageId ?: return
        // Denial-of-wallet: admit the call against the tenant budget BEFORE it
        // reaches the model, and fail the run when a cap is exceeded.
        if (denialOfWallet != null) {
            // A missing resolver or a blank result charges the "_default" tenant.
            val tenantId = tenantResolver?.invoke(run.conversationId, run.agentId)
                ?.ifBlank { "_default" }
                ?: "_default"
            // Example: a 10-char prompt counts as 2 tokens, and a 3-char prompt gives 0, which is
            // raised to 1. Only the prompt is charged; the second estimate passed is 0.
            val projTokens = prompt.tokenBitsBudget()
            val status = denialOfWallet.checkModelCall(tenantId, projTokens, 0L)
            // An exceeded cap ends the run as FAILED with progress 0 before the model is called.
            // Unlike a provider failure, no ERROR message is posted.
            if (status is DenialOfWalletService.BudgetStatus.Exceeded) {
                val reason = "denial-of-wallet: ${status.limit} exceeded for tenant " +
                    "$tenantId (${status.current}/${status.cap})"
                agentRunRepository.updateStatus(
                    run.id, AgentRunStatusDto.FAILED, 0.0, Clock.System.now(), reason,
                )
                publishState(run, AgentRunStatusDto.FAILED)
                broadcast(
                    EventType.AGENT_RESPONSE_FAILED,
                    EventPayload.AgentResponseFailed(run.id, run.conversationId, responseId, "", reason),
                )
                return
            }
        }
        val builder = StringBuilder()
        var seq = 0L
        try {
            // seq starts at 0 and is bumped before each write, so the first chunk is 1; the
            // repository stores it as an Int.
            val emit: (String) -> Unit = { delta ->
                if (cancelRequested[run.id] != true) {
                    builder.append(delta)
                    seq++
                    agentRunRepository.appendPartial(
                        run.id, builder.toString(), seq.toInt(), AgentRunStatusDto.STREAMING,
                    )
                    broadcast(
                        EventType.AGENT_RESPONSE_CHUNK,
                        EventPayload.AgentResponseChunk(run.id, run.conversationId, responseId, seq, delta),
                    )
                }
            }
            if (resolvedStream != null) {
                resolvedStream(prompt, emit)
            } else {
                modelAdapter.stream(prompt) { delta ->
                    if (cancelRequested[run.id] != true) {
                        // Deltas are also filtered inside emit, so a resolved stream gets the same
                        // cancel check.
                        emit(delta)
                    }
                }
            }
            // After stop(), the final status and message body come from stop(), so this path
            // returns without marking the run COMPLETED. The finally block still clears the cancel
            // flag and the active entry.
            if (cancelRequested[run.id] == true) return
            val final = builder.toString()
            conversationRepository.updateMessageBody(responseId, final)
            agentRunRepository.updateStatus(run.id, AgentRunStatusDto.COMPLETED, 1.0, completedAt = Clock.System.now())
            broadcast(EventType.MESSAGE_UPDATED, EventPayload.MessageUpdated(responseId, run.conversationId))
            publishState(run, AgentRunStatusDto.COMPLETED)
            broadcast(
                EventType.AGENT_RESPONSE_COMPLETED,
                EventPayload.AgentResponseCompleted(run.id, run.conversationId, responseId, final),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The partial is read back from the repository, so it holds the text persisted by the
            // last emit. Progress is reset to 0.0 on failure.
            val partial = agentRunRepository.partial(run.id)?.partialBody.orEmpty()
            run.responseMessageId?.let { conversationRepository.updateMessageBody(it, partial) }
            val reason = e.message ?: "provider failed"
            agentRunRepository.updateStatus(
                run.id, AgentRunStatusDto.FAILED, 0.0, completedAt = Clock.System.now(), failureReason = reason,
            )
            publishState(run, AgentRunStatusDto.FAILED)
            broadcast(
                EventType.AGENT_RESPONSE_FAILED,
                EventPayload.AgentResponseFailed(run.id, run.conversationId, responseId, partial, reason),
            )
            // Besides updating the response message, a separate ERROR message is appended so the
            // failure shows in the conversation.
            val failure = MessageDto(
                id = "msg-${UUID.randomUUID()}",
                conversationId = run.conversationId,
                authorId = run.agentId,
                authorKind = MemberKind.AGENT,
                authorName = run.agentName,
                kind = MessageKind.ERROR,
                body = "Agent response failed: $reason",
                isLocal = run.isLocal,
                createdAt = Clock.System.now(),
            )
            conversationRepository.appendMessage(failure, conversationRepository.nextSeq(run.conversationId))
            broadcast(
                EventType.MESSAGE_POSTED,
                EventPayload.MessagePosted(failure.id, run.conversationId, run.agentId),
            )
        } finally {
            // Runs on success, failure and cancel, so a finished run leaves no entry in either
            // map.
            cancelRequested.remove(run.id)
            active.remove(run.id)
        }
    }

    private fun resolveAgent(
        conversationId: String,
        assignedAgentId: String?,
        memberRefs: List<String>,
    ): String? {
        if (assignedAgentId != null) {
            // An assigned id that is not a member rejects the start outright, with no fallback to
            // other agents. agentExists is not checked for this id.
            return if (conversationRepository.isMember(conversationId, assignedAgentId)) assignedAgentId else null
        }
        val agentMembers = memberRefs.filter { conversationRepository.agentExists(it) }
        // With one or several agent members this yields the first; with none, it yields null.
        return agentMembers.singleOrNull() ?: agentMembers.firstOrNull()
    }

    // Requires every AgentRunStatusDto name to exist in AgentRunStatus, because valueOf throws
    // otherwise. A disallowed event leaves the status unchanged and publishes nothing.
    private fun transition(runId: String, event: AgentRunEvent, to: AgentRunStatusDto) {
        val run = agentRunRepository.byId(runId) ?: return
        val from = AgentRunStatus.valueOf(run.status.name)
        if (AgentRunLifecycle.canTransition(from, event)) {
            agentRunRepository.updateStatus(runId, to, run.progress)
            publishState(run, to)
        }
    }

    // progress defaults to the snapshot in the run passed in, not the stored value.
    private fun publishState(run: AgentRunDto, status: AgentRunStatusDto, progress: Double = run.progress) {
        broadcast(
            EventType.AGENT_RUN_STATE_CHANGED,
            EventPayload.AgentRunStateChanged(run.id, run.conversationId, status.name, progress),
        )
    }

    /** Emits the current coordination-turn snapshot. */
    private fun publishCoordinationTurn(conversationId: String, triggerMessageId: String) {
        val turn = coordinationTurnRepository
            ?.deriveTurn(triggerMessageId, agentRunRepository.forTrigger(triggerMessageId))
            ?: return
        broadcast(
            EventType.COORDINATION_TURN_UPDATED,
            EventPayload.CoordinationTurnUpdated(
                conversationId = conversationId,
                turnId = triggerMessageId,
                participants = turn.participants,
                state = turn.state,
                activeIndex = turn.activeIndex,
            ),
        )
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun isTerminal(s: AgentRunStatusDto): Boolean = when (s) {
        AgentRunStatusDto.COMPLETED,
        AgentRunStatusDto.FAILED,
        AgentRunStatusDto.CANCELLED,
        AgentRunStatusDto.INTERRUPTED,
        -> true
        else -> false
    }

    public sealed class StopResult {
        public data object Cancelled : StopResult()
        public data class AlreadyTerminal(val status: AgentRunStatusDto) : StopResult()
        public data object NotFound : StopResult()
        public data class Rejected(val reason: String) : StopResult()
    }

    /**
     * Server-owned model resolution for an agent. The [ResolvedModel.stream]
     * callback is the resolver's bound streaming closure.
     */
    public interface ModelResolver {
        public suspend fun resolve(
            agentDefinitionId: String,
            conversationId: String?,
            requiredVision: Boolean,
        ): ResolvedModel?

        public data class ResolvedModel(
            val modelId: String,
            val modelName: String,
            val isLocal: Boolean,
            val stream: suspend (prompt: String, emit: (String) -> Unit) -> Unit,
        ) {
            /** A model whose [modelAdapter] returns the whole reply, which is emitted as one chunk. */
            public constructor(
                modelId: String,
                modelName: String,
                isLocal: Boolean,
                modelAdapter: (prompt: String, emit: (String) -> Unit) -> String,
            ) : this(modelId, modelName, isLocal, stream = { prompt, emit -> emit(modelAdapter(prompt, emit)) })
        }
    }

    /**
     * Cancels the runtime scope and waits up to [timeoutMillis] for its jobs to finish.
     */
    public fun shutdownAndJoin(timeoutMillis: Long = 2_000) {
        // Cancelling the scope's job also blocks new launches. The wait lasts at most
        // timeoutMillis, then returns even if jobs are still running.
        val job = scope.coroutineContext[Job] ?: return
        job.cancel()
        runBlocking { withTimeoutOrNull(timeoutMillis) { job.join() } }
    }

    // Cancels without waiting for running jobs.
    public fun shutdown(): Unit = scope.cancel()

    private fun Instant.touch() {}

    /**
     * Coarse token estimate for the budget check: about one token per
     * four characters, at least one.
     */
    private fun String.tokenBitsBudget(): Long = (length / 4).coerceAtLeast(1).toLong()

    private companion object {
        /** Bounds prior-context packets so a long conversation cannot balloon the prompt. */
        private const val MAX_HANDOFF_TURNS = 196
        // Character budget for prior-turn lines only; the header and trigger text are added on
        // top.
        private const val MAX_HANDOFF_CHARS = 8192
    }
}
