/*
 * Serves agent profiles from AgentService over HTTP: a list, a read by id and a partial update.
 * Unknown ids are answered with a 404 ErrorResponse.
 */
package app.host.agent

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateAgentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.route

/**
 * Agent profile routes. GET /api/agents itself belongs to conversationRoutes (the agent
 * summaries), so the profile list is served at GET /api/agents/profiles.
 */
fun Routing.agentRoutes(agentService: AgentService): Route = route("/api/agents") {
    get("/profiles") { call.respond(agentService.list()) }
    get("/{id}") {
        // The route template always supplies id, so the non-null assertion holds here.
        val profile = agentService.profile(call.parameters["id"]!!)
        if (profile != null) call.respond(profile) else notFound()
    }
    patch("/{id}") {
        val req = call.receive<UpdateAgentRequest>()
        try {
            val profile = agentService.update(call.parameters["id"]!!, req)
            if (profile != null) call.respond(profile) else notFound()
        } catch (e: AgentService.ModelAssignmentRejectedException) {
            // Only the UNAVAILABLE code maps to 503. VALIDATION, STATE_CONFLICT and any other code
            // map to 400, and the code is echoed in the body.
            call.response.status(if (e.code == "UNAVAILABLE") HttpStatusCode.ServiceUnavailable else HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(e.code, e.message ?: "model assignment rejected"))
        }
    }
}

/**
 * Shared 404 answer for a missing agent, used by both the read and the update.
 */
private suspend fun RoutingContext.notFound() {
    call.response.status(HttpStatusCode.NotFound)
    call.respond(ErrorResponse("NOT_FOUND", "agent not found"))
}
