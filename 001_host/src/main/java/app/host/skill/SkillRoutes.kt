/*
 * Binds the skill endpoints onto Ktor routing and turns SkillService results into HTTP answers. A
 * null detail becomes 404, and a missing principal becomes 401 before the body is read. A false
 * submit, or an IllegalStateException from publishing, becomes 409 with an ErrorResponse. Submit
 * has to succeed before publish can, since publishing looks only for a draft that is already
 * IN_REVIEW.
 */
package app.host.skill

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.SubmitForReviewRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * The skill registry: GET /api/skills[?workspaceId], GET /api/skills/{id},
 * POST /api/skills/{id}/submit-review (the submitter is the authenticated principal; refused
 * without one), POST /api/skills/{id}/publish (also refused without one).
 */
fun Routing.skillRoutes(
    skillService: SkillService,
    improvementService: ImprovementService,
    importExportService: ImportExportService,
) {
    get("/api/skills") {
        // Without the query parameter, null is passed and the service lists skills of every
        // workspace.
        call.respond(skillService.list(call.request.queryParameters["workspaceId"]))
    }
    get("/api/skills/{id}") {
        // The path template guarantees an id segment, so the !! cannot fail here.
        skillService.detail(call.parameters["id"]!!)?.let { call.respond(it) }
            ?: call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "skill not found"))
    }
    post("/api/skills/{id}/submit-review") {
        // Checked first, so an unauthenticated caller gets 401 even when its body is malformed.
        val principal = securityPrincipal(call)
            ?: return@post call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        // The principal's human userId is passed as the actor. A body that does not decode as
        // SubmitForReviewRequest fails in receive, before the service is called.
        if (skillService.submitForReview(call.parameters["id"]!!, call.receive<SubmitForReviewRequest>(), principal.human.userId)) {
            call.respond(HttpStatusCode.NoContent)
        } else {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", "skill has no draft to submit"))
        }
    }
    post("/api/skills/{id}/publish") {
        // The principal must exist but is not passed on to the service.
        securityPrincipal(call)
            ?: return@post call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        val req = call.receive<PublishSkillRequest>()
        try {
            // Only IllegalStateException is mapped to 409; any other exception leaves this
            // handler.
            call.respond(skillService.approveAndPublish(call.parameters["id"]!!, req))
        } catch (e: IllegalStateException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", e.message ?: "skill cannot be published"))
        }
    }
}
