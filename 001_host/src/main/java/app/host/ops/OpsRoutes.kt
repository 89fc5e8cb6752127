/*
 * Exposes the operations home over HTTP through Ktor routes that pass each request to the ops
 * services and send back what they return. Every handler first calls requireHqAccess and returns
 * without doing anything more when it yields null. Handlers that scope by tenant take the id from
 * the returned context, never from the request. Request bodies are decoded into the serializable
 * request classes here, and service results are mapped to 201, 204 or 404 with an ErrorResponse
 * code.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.hq.requireHqAccess
import app.host.security.SecurityAuditService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable

/** A release reported by CI or an operator. */
@Serializable
data class RecordReleaseRequest(
    val component: String,
    val version: String,
    val sourceSha: String,
    val imageDigest: String = "",
    val revision: String = "",
    val initiator: String = "ci",
    val health: String = "UNKNOWN",
    val rollbackTarget: String = "",
)

/** Id of a recorded release. */
@Serializable
data class RecordReleaseResponse(val releaseId: String)

/** The release a rolled-back release returns to. */
@Serializable
data class RollbackReleaseRequest(val rollbackTarget: String = "")

/**
 * HQ operations, each behind [requireHqAccess] and scoped to the caller's HQ tenant:
 * GET /api/ops/home, GET /api/ops/components/{component}, GET|POST /api/ops/releases,
 * POST /api/ops/releases/{releaseId}/rollback, GET /api/ops/backup, GET /api/ops/cost,
 * GET /api/ops/security-events. The notification, support and incident services offer no calls
 * yet, so they add no routes.
 */
@Suppress("UNUSED_PARAMETER")
fun Routing.opsRoutes(
    operationalHealthService: OperationalHealthService,
    opsNotificationService: OpsNotificationService,
    opsSupportService: OpsSupportService,
    opsIncidentService: OpsIncidentService,
    operationsQueryService: OperationsQueryService,
    securityAuditService: SecurityAuditService,
    authorizer: HqAccessAuthorizer,
) {
    get("/api/ops/home") {
        // The tenant id comes from the authorized context, so a caller cannot ask for another
        // tenant's home.
        val ctx = call.requireHqAccess(authorizer) ?: return@get
        call.respond(operationalHealthService.operationsHome(ctx.tenantId))
    }
    get("/api/ops/components/{component}") {
        val ctx = call.requireHqAccess(authorizer) ?: return@get
        // An unknown or missing component name answers 404 UNKNOWN_COMPONENT before any probe
        // runs.
        val component = OpsComponent.entries.firstOrNull { it.name == call.parameters["component"] }
            ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("UNKNOWN_COMPONENT", "no such component"))
        call.respond(operationalHealthService.probeComponent(component, ctx.tenantId))
    }
    get("/api/ops/releases") {
        // The access context is only checked, not kept: releases() takes no tenant id, so this
        // list is the same for every authorized caller.
        call.requireHqAccess(authorizer) ?: return@get
        call.respond(operationsQueryService.releases())
    }
    post("/api/ops/releases") {
        call.requireHqAccess(authorizer) ?: return@post
        // component, version and sourceSha have no defaults and must be in the body; an omitted
        // initiator becomes "ci" and an omitted health becomes "UNKNOWN".
        val request = call.receive<RecordReleaseRequest>()
        val id = operationsQueryService.recordRelease(
            component = request.component,
            version = request.version,
            sourceSha = request.sourceSha,
            imageDigest = request.imageDigest,
            revision = request.revision,
            initiator = request.initiator,
            health = request.health,
            rollbackTarget = request.rollbackTarget,
        )
        // Answers 201 with the id the service generated, which the rollback route expects in its
        // path.
        call.respond(HttpStatusCode.Created, RecordReleaseResponse(id))
    }
    post("/api/ops/releases/{releaseId}/rollback") {
        call.requireHqAccess(authorizer) ?: return@post
        val request = call.receive<RollbackReleaseRequest>()
        // The route template guarantees the releaseId path segment, hence the non-null assertion.
        // An unknown id and an id that is no longer DEPLOYED both make markRolledBack return false
        // and answer 404 RELEASE_NOT_DEPLOYED.
        if (operationsQueryService.markRolledBack(call.parameters["releaseId"]!!, request.rollbackTarget)) {
            call.respond(HttpStatusCode.NoContent)
        } else {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("RELEASE_NOT_DEPLOYED", "no deployed release with this id"))
        }
    }
    get("/api/ops/backup") {
        // Like releases, backup() takes no tenant id, so only the access check applies here.
        call.requireHqAccess(authorizer) ?: return@get
        call.respond(operationsQueryService.backup())
    }
    get("/api/ops/cost") {
        // Cost and security events are both fetched for the tenant in the access context.
        val ctx = call.requireHqAccess(authorizer) ?: return@get
        call.respond(operationsQueryService.cost(ctx.tenantId))
    }
    get("/api/ops/security-events") {
        val ctx = call.requireHqAccess(authorizer) ?: return@get
        call.respond(operationsQueryService.securityEvents(ctx.tenantId))
    }
}
