/*
 * Defines two probes. Health always answers "ok" once routing handles the request. Readiness runs
 * a one-row query and answers 503 with "unavailable" when that query fails.
 */
package app.host

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable

/** Answer of the health and readiness probes. */
@Serializable
data class ProbeStatus(val status: String)

/**
 * `GET /api/health` answers while the process serves requests; `GET /api/ready` also checks
 * that the database answers.
 */
fun Routing.healthRoutes() {
    get("/api/health") { call.respond(ProbeStatus("ok")) }
    get("/api/ready") {
        // Any exception counts as not ready instead of failing the request, including a failure to
        // open the lazily created database; a query that returns no row also gives false.
        val ready = runCatching {
            HostRuntime.db.withConnection { c -> c.createStatement().use { it.executeQuery("SELECT 1").use { rs -> rs.next() } } }
        }.getOrDefault(false)
        if (ready) call.respond(ProbeStatus("ready")) else call.respond(HttpStatusCode.ServiceUnavailable, ProbeStatus("unavailable"))
    }
}
