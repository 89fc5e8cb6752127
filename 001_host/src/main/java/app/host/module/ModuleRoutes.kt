/*
 * Mounts the Ktor routes for capability execution and tenant connections, each guarded by
 * callerIn, which checks the principal and the tenant before any service is called. A handler
 * returns as soon as callerIn yields null, because callerIn has already sent the error response.
 * After callerIn succeeds, the tenantId is known to be non-blank, which is what the handlers' !!
 * relies on. Service results are returned as they are, and the module and commercial functions
 * accept their services but mount nothing.
 */
package app.host.module

import app.host.module.auth.ProviderAuthService
import app.host.module.controlplane.ControlPlaneClient
import app.host.security.securityPrincipal
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.InvokeAssignedCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * The caller's user id when [tenantId] is one of the principal's tenants; otherwise answers 401
 * (no principal), 400 (no tenant) or 403 (another tenant) and returns null.
 */
private suspend fun ApplicationCall.callerIn(tenantId: String?): String? {
    // The checks run in the order principal, tenant present, membership, so an anonymous call gets
    // 401 even when tenantId is missing.
    val principal = securityPrincipal() ?: run {
        respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "a principal is required"))
        return null
    }
    if (tenantId.isNullOrBlank()) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
        return null
    }
    // Membership is tested against the human principal's tenant memberships; a null or blank
    // tenant never reaches this check.
    if (tenantId !in principal.human.tenantMemberships) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("FORBIDDEN", "not a member of tenant $tenantId"))
        return null
    }
    return principal.human.userId
}

/**
 * Capability execution for the authenticated user, in one of the user's tenants:
 * POST /api/capabilities/invoke, POST /api/capabilities/invoke-assigned,
 * GET /api/capabilities/discover?tenantId, POST /api/capabilities/operations/{id}/resume?tenantId,
 * GET /api/capabilities/operations/{id}?tenantId, GET /api/capabilities/evidence/{id}?tenantId.
 */
fun Routing.capabilityRoutes(service: CapabilityExecutionService) {
    // The body is read before the tenant check because the tenant id is inside it.
    post("/api/capabilities/invoke") {
        val req = call.receive<InvokeCapabilityRequest>()
        // A null here means callerIn has already answered with the error.
        val callerId = call.callerIn(req.tenantId) ?: return@post
        // The caller is the principal, whatever the body names.
        call.respond(service.invoke(req.copy(callerType = CallerTypeDto.USER, callerId = callerId)))
    }
    // Only membership in the body's tenant is checked, and the request is passed to invokeAssigned
    // unchanged.
    post("/api/capabilities/invoke-assigned") {
        val req = call.receive<InvokeAssignedCapabilityRequest>()
        call.callerIn(req.tenantId) ?: return@post
        call.respond(service.invokeAssigned(req))
    }
    get("/api/capabilities/discover") {
        // The tenant comes from the query string, and callerIn answers 400 when it is absent.
        val tenantId = call.request.queryParameters["tenantId"]
        val callerId = call.callerIn(tenantId) ?: return@get
        // Discovery is made for the principal as a USER caller.
        call.respond(service.discover(tenantId!!, callerId, CallerTypeDto.USER))
    }
    post("/api/capabilities/operations/{id}/resume") {
        val tenantId = call.request.queryParameters["tenantId"]
        call.callerIn(tenantId) ?: return@post
        // Ktor always supplies the {id} path parameter when this route matches, so the !! on it
        // holds.
        call.respond(service.resumeAfterApproval(tenantId!!, call.parameters["id"]!!))
    }
    get("/api/capabilities/operations/{id}") {
        val tenantId = call.request.queryParameters["tenantId"]
        call.callerIn(tenantId) ?: return@get
        // The lookup is scoped to the tenant, so an operation of another tenant gets the same 404
        // as an unknown id; a found row is returned as stored.
        val row = service.operations.findById(tenantId!!, call.parameters["id"]!!)
            ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "operation not found"))
        call.respond(row)
    }
    get("/api/capabilities/evidence/{id}") {
        val tenantId = call.request.queryParameters["tenantId"]
        call.callerIn(tenantId) ?: return@get
        val row = service.evidenceRepo.findById(tenantId!!, call.parameters["id"]!!)
            ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "evidence not found"))
        // The evidence row is converted to its DTO by the repository before it is returned.
        call.respond(service.evidenceRepo.toDto(row))
    }
}

/**
 * Tenant connections of the authenticated user's tenant:
 * GET /api/connections?tenantId, GET /api/connections/{id}?tenantId.
 * [controlPlaneClient] and [providerAuthService] offer no calls yet, so they add no routes.
 */
@Suppress("UNUSED_PARAMETER")
fun Routing.connectionRoutes(
    connectionService: ConnectionService,
    controlPlaneClient: ControlPlaneClient,
    providerAuthService: ProviderAuthService,
) {
    get("/api/connections") {
        val tenantId = call.request.queryParameters["tenantId"]
        call.callerIn(tenantId) ?: return@get
        // Lists all of the tenant's connections with their health and readiness.
        call.respond(connectionService.list(tenantId!!))
    }
    get("/api/connections/{id}") {
        val tenantId = call.request.queryParameters["tenantId"]
        call.callerIn(tenantId) ?: return@get
        // An unknown id does not give 404: resolve returns a NOT_READY connection whose reason is
        // connection not found.
        call.respond(connectionService.resolve(tenantId!!, call.parameters["id"]!!))
    }
}

/** Module catalogue administration; [ModuleService] offers no calls yet, so no routes are mounted. */
@Suppress("UNUSED_PARAMETER")
fun Routing.moduleRoutes(service: ModuleService) = Unit

/**
 * Commercial catalogue and the customer's module projection; neither service offers calls yet, so
 * no routes are mounted and [reconcile] is not called.
 */
@Suppress("UNUSED_PARAMETER")
fun Routing.commercialRoutes(
    catalogue: CommercialCatalogueService,
    projection: CustomerModuleProjectionService,
    reconcile: (tenantId: String) -> Unit,
) = Unit
