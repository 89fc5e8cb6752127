/*
 * Mounts read-only mental-thinking routes that map query and path values onto
 * MentalThinkingService and PermissionService calls.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.MentalThinkingSearchRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

/**
 * Mental-thinking records, search and agent permissions:
 * GET /api/mental-thinking/records[?workspaceId], GET /api/mental-thinking/records/{id},
 * GET /api/mental-thinking/search?query|q, GET /api/mental-thinking/permissions?agentId.
 */
fun Routing.mentalThinkingRoutes(
    mentalThinkingService: MentalThinkingService,
    contextAssemblyService: ContextAssemblyService,
    compactionService: CompactionService,
    permissionService: PermissionService,
) {
    get("/api/mental-thinking/records") {
        // A missing workspaceId is passed on as null.
        call.respond(mentalThinkingService.listRecords(call.request.queryParameters["workspaceId"]))
    }
    get("/api/mental-thinking/records/{id}") {
        // The id segment is part of the route, so !! cannot fail here. Every Failure maps to 404
        // with its code and message.
        when (val r = mentalThinkingService.getRecord(call.parameters["id"]!!)) {
            is MentalThinkingService.Result.Ok -> call.respond(r.value)
            is MentalThinkingService.Result.Failure -> call.respond(HttpStatusCode.NotFound, ErrorResponse(r.code, r.message))
        }
    }
    get("/api/mental-thinking/search") {
        val q = call.request.queryParameters
        // query takes precedence over q, and with neither the search runs on an empty string.
        call.respond(mentalThinkingService.search(MentalThinkingSearchRequest(q["query"] ?: q["q"].orEmpty())))
    }
    get("/api/mental-thinking/permissions") {
        // Without agentId the service is not called and the response is an empty list.
        call.respond(call.request.queryParameters["agentId"]?.let { permissionService.listForAgent(it) }.orEmpty())
    }
}
