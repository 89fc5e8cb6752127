/*
 * Exposes provider and model management over HTTP and turns each request into calls on the
 * registry and repositories. Adding a provider validates the body, checks any endpoint with the
 * SSRF guard and stores the API key under a fresh provider id. Only then does it hand off to the
 * registry, so discovery runs with the credential in place. Model assignment goes to the
 * assignment repository, with registry availability as the validator, and each refusal maps to an
 * error code and HTTP status.
 */
package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.model.ssrf.SsrfGuard
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.persistence.ProviderRepository
import app.host.persistence.TestHistoryRepository
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AddProviderRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.SetModelAssignmentRequest
import app.shared.contracts.http.SetModelAssignmentResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Provider routes under /api/providers: list, add (the endpoint passes the SSRF guard under the
 * provider's own rule, local Ollama may be private, a cloud endpoint may not; the key goes to the
 * credential store) and remove.
 */
fun Routing.providerRoutes(
    registry: ModelRegistry,
    providerRepository: ProviderRepository,
    credentials: SecureCredentialStore,
    @Suppress("UNUSED_PARAMETER") broadcaster: RealtimeBroadcaster,
    ssrfGuard: SsrfGuard,
): Route = route("/api/providers") {
    // Lists every stored provider, enabled or not, as ProviderConfig rows.
    get { call.respond(registry.listProviders()) }
    post {
        val req = call.receive<AddProviderRequest>()
        val endpoint = req.endpoint
        // A label is always required. Azure also needs an endpoint and a non-blank deployment,
        // while Ollama may omit the endpoint and then skips the guard.
        if (req.label.isBlank() || (req.type == ProviderType.AZURE_AI_FOUNDRY && (endpoint == null || req.deploymentName.isNullOrBlank()))) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", "label, and for Azure endpoint and deploymentName, are required"))
            return@post
        }
        if (endpoint != null) {
            // Only Ollama may point at private hosts; a cloud endpoint is checked without that
            // allowance.
            val guard = ssrfGuard.validate(endpoint, allowPrivateHosts = req.type == ProviderType.OLLAMA)
            if (guard is SsrfGuard.Result.Rejected) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ErrorResponse("VALIDATION", guard.reason))
                return@post
            }
        }
        val providerId = ModelRegistry.newProviderId()
        // A blank or absent key stores nothing and leaves credentialRef null.
        val credentialRef = req.apiKey?.takeIf { it.isNotBlank() }?.let { credentials.store(providerId, it) }
        // The response waits until the registry has run the health check and discovery.
        call.respond(registry.addProvider(req, providerId, credentialRef))
    }
    // Removal, including handling of the credential, is delegated to removeProviderRoute.
    delete("/{id}") { removeProviderRoute(registry, credentials, providerRepository) }
}

/** Model routes: GET /api/models and POST /api/model-assignments. */
fun Routing.modelRoutes(
    registry: ModelRegistry,
    modelAssignmentRepository: ModelAssignmentRepository,
    @Suppress("UNUSED_PARAMETER") testHistoryRepository: TestHistoryRepository,
    @Suppress("UNUSED_PARAMETER") broadcaster: RealtimeBroadcaster,
): Route = route("/api") {
    get("/models") { call.respond(registry.listModels()) }
    post("/model-assignments") {
        val a = call.receive<SetModelAssignmentRequest>()
        // The repository calls registry availability to decide whether the model is unknown or
        // unavailable.
        val result = modelAssignmentRepository.set(
            a.idempotencyKey, a.level, a.modelId, a.agentDefinitionId, a.conversationId,
            validator = registry::availability,
        )
        // Ok answers and leaves the handler; every other result becomes a code that sets the
        // status below.
        val code = when (result) {
            is ModelAssignmentSetResult.Ok -> {
                call.respond(SetModelAssignmentResponse(result.assignment.id))
                return@post
            }
            // An unknown model answers 400, an unavailable one 503 and a reused idempotency key
            // 409, through statusForModelManagementAction.
            ModelAssignmentSetResult.UnknownModel -> "VALIDATION"
            ModelAssignmentSetResult.UnavailableModel -> "UNAVAILABLE"
            ModelAssignmentSetResult.IdempotencyConflict -> "STATE_CONFLICT"
        }
        call.response.status(statusForModelManagementAction(code))
        call.respond(ErrorResponse(code, "model assignment refused: ${a.modelId}"))
    }
}
