/*
 * Registers the message search endpoint: it checks q, parses an optional limit, hands both to the
 * conversation repository and maps a SQL failure to a 400 validation error.
 */
package app.host.search

import app.host.persistence.ConversationRepository
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

import java.sql.SQLException

/**
 * Full-text message search over message_fts: GET /api/search/messages?q=…[&limit=…], newest first.
 * q is an FTS5 query; one the index cannot parse is answered 400.
 */
fun Routing.messageSearchRoutes(conversations: ConversationRepository) {
    get("/api/search/messages") {
        val q = call.request.queryParameters["q"].orEmpty()
        // A missing q or one of only whitespace is refused before any query runs.
        if (q.isBlank()) return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "q is required"))
        // A missing or non-numeric limit falls back to 50; any other integer is passed on as
        // given.
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
        try {
            call.respond(conversations.searchMessages(q, limit))
        } catch (e: SQLException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "invalid search query"))
        }
    }
}
