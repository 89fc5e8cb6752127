/*
 * Turns the authorizer's outcomes into HTTP replies. A missing principal gets 401 and Denied gets
 * 403. Unavailable, or a failed audit write, gets 503. The context is returned only after the
 * audit write has succeeded.
 */
@file:JvmName("HqAccessAuthorizerKt")

package app.host.hq

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respond

import java.sql.SQLException

/**
 * Applies Founder HQ tenant authorisation and records only authorised access.
 * On failure this helper writes the HTTP response and returns `null`.
 */
suspend fun ApplicationCall.requireHqAccess(authorizer: HqAccessAuthorizer): HqAccessContext? {
    // The principal is checked first, so no tenant lookup runs for anonymous calls. Each status is
    // set before `respond`, because `respond` is called without one.
    val principal = securityPrincipal() ?: run {
        response.status(HttpStatusCode.Unauthorized)
        respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        return null
    }
    return when (val access = authorizer.resolve(principal.human)) {
        HqAccessResolution.Denied -> {
            response.status(HttpStatusCode.Forbidden)
            respond(ErrorResponse("TENANT_REQUIRED", "principal is not a member of the Founder HQ tenant"))
            null
        }
        // The membership store outage is logged as a warning here, while the client gets only a
        // generic 503 body.
        HqAccessResolution.Unavailable -> {
            application.environment.log.warn("Founder HQ membership store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("TENANT_MEMBERSHIP_UNAVAILABLE", "Founder HQ membership cannot be verified"))
            null
        }
        is HqAccessResolution.Authorised -> try {
            // If the audit write throws SQLException, an authorised request becomes 503, so access
            // is not granted unaudited. Other exception types are not caught here.
            authorizer.recordAccess(access.context, request.path())
            access.context
        } catch (error: SQLException) {
            application.environment.log.warn("Founder HQ security audit store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Founder HQ access could not be audited"))
            null
        }
    }
}
