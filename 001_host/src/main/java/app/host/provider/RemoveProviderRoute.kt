/*
 * Deletes a provider over HTTP: it reads the path id and a RemoveProviderRequest body, asks the
 * ModelRegistry to remove the provider, and maps the result to a response. Only a Removed result
 * that carries a credential reference touches the SecureCredentialStore and the
 * ProviderActionRepository. A store failure becomes a 503 error, and Busy and Blocked both answer
 * 409 with different codes.
 */
package app.host.provider

import app.host.persistence.ProviderActionRepository
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RemoveProviderRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * Handles the provider delete route: removes the provider and its stored credential.
 */
internal suspend fun RoutingContext.removeProviderRoute(
    registry: ModelRegistry,
    credentials: SecureCredentialStore,
    providerActions: ProviderActionRepository,
) {
    // A missing id answers 400 with a VALIDATION error and returns before the body is read or the
    // registry is called.
    val id =
        call.parameters["id"] ?: let {
            call.response.status(
                HttpStatusCode.BadRequest,
            )
            call.respond(
                ErrorResponse(
                    "VALIDATION",
                    "id is required",
                ),
            )
            return
        }
    // A null body throws instead of answering here, so the registry is never called for it.
    val request =
        call.receiveNullable<RemoveProviderRequest>()
            ?: throw CannotTransformContentToTypeException(
                typeOf<RemoveProviderRequest>(),
            )
    when (val r = registry.removeProvider(id, request)) {
        is ModelRegistry.ProviderRemovalResult.Removed -> {
            try {
                // Without a credentialRef nothing is removed or recorded. The store removal runs
                // first, so the repository completion is recorded only after it succeeds.
                r.credentialRef?.let { credentialRef ->
                    credentials.remove(credentialRef)
                    providerActions.completeProviderCredentialRemoval(
                        r.storageKey,
                        credentialRef,
                    )
                }
            } catch (_: SecureCredentialStoreException) {
                // A store failure answers 503 and returns, skipping the success response below.
                call.response.status(
                    HttpStatusCode.ServiceUnavailable,
                )
                call.respond(
                    ErrorResponse(
                        "SECURE_CREDENTIAL_STORE_UNAVAILABLE",
                        "Secure credential removal failed",
                    ),
                )
                return
            }
            call.respond(r.response)
        }
        is ModelRegistry.ProviderRemovalResult.Rejected -> {
            // The rejection code picks the HTTP status and is also sent back as the error code.
            call.response.status(statusForModelManagementAction(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
        ModelRegistry.ProviderRemovalResult.Busy -> {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "ACTION_IN_PROGRESS",
                    "provider has an active Test or Refresh action",
                ),
            )
        }
        is ModelRegistry.ProviderRemovalResult.Blocked -> {
            // The assigned model ids are joined with commas, so ids a and b give "provider has
            // models in use: a,b".
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "ASSIGNED",
                    "provider has models in use: " +
                        r.assignedModelIds.joinToString(","),
                ),
            )
        }
    }
}
