/*
 * Routes agent questions and the actionable activity feed to OrchestrationService. The answer
 * route forces the path id into the request and turns a Failure result into an HTTP status.
 */
package app.host.orchestration

import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Agent questions and the actionable activity feed:
 * GET /api/questions/open?conversationId, POST /api/questions/{id}/answer,
 * GET /api/activity/actionable.
 */
fun Routing.orchestrationRoutes(service: OrchestrationService) {
    get("/api/questions/open") {
        // Without a conversationId query parameter the service is not called and the response is
        // an empty list, not an error.
        call.respond(call.request.queryParameters["conversationId"]?.let { service.openQuestionsForConversation(it) }.orEmpty())
    }
    post("/api/questions/{id}/answer") {
        // The question id comes from the path, overriding the body.
        val req = call.receive<AnswerQuestionRequestV2>().copy(questionId = call.parameters["id"]!!)
        when (val r = service.answerQuestion(req)) {
            is OrchestrationService.InstructionResult.Ok -> call.respond(r.value)
            is OrchestrationService.InstructionResult.Failure -> {
                // NOT_FOUND maps to 404 and VALIDATION to 400; every other code, STATE_CONFLICT
                // included, falls to 409.
                val status = when (r.code) {
                    OrchestrationService.Errors.NOT_FOUND -> HttpStatusCode.NotFound
                    OrchestrationService.Errors.VALIDATION -> HttpStatusCode.BadRequest
                    else -> HttpStatusCode.Conflict
                }
                call.respond(status, ErrorResponse(r.code, r.message))
            }
        }
    }
    get("/api/activity/actionable") {
        // Takes no parameters, so every caller gets the same feed.
        call.respond(service.actionableActivity())
    }
}
