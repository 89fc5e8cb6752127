/*
 * Serves the Founder HQ browser sign-in settings over HTTP and cross-checks them against the
 * hosted API's Entra settings. The route returns either the configured DTO or a placeholder marked
 * unconfigured. validateHostedIdentityConfiguration compares the tenant, issuer, key URL, scope,
 * authorized party and browser scope in that order. It throws HostedIdentityConfigurationException
 * with a code at the first mismatch.
 */
package app.host.security

import app.shared.contracts.http.FounderHqAuthConfigDto
import io.ktor.http.CacheControl
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

fun Routing.founderHqAuthRoutes(config: FounderHqAuthConfig?) {
    get("/api/auth/config") {
        // no-store keeps the response out of caches, so each request reads the settings the server
        // holds now.
        call.response.header(HttpHeaders.CacheControl, CacheControl.NoStore(null).toString())
        call.respond(
            config?.toDto() ?: FounderHqAuthConfigDto(
                configured = false,
                tenantId = null,
                clientId = null,
                authority = null,
                scope = null,
                return_to = "/hq",
            ),
        )
    }
}

fun validateHostedIdentityConfiguration(
    entraConfig: EntraIdConfig,
    founderConfig: FounderHqAuthConfig,
) {
    if (founderConfig.tenantId != entraConfig.tenantId) {
        throw HostedIdentityConfigurationException(
            "FOUNDER_HQ_TENANT_MISMATCH",
            "Founder HQ browser tenant does not match the hosted API tenant",
        )
    }
    if (entraConfig.issuer != "https://login.microsoftonline.com/${entraConfig.tenantId}/v2.0") {
        throw HostedIdentityConfigurationException(
            "ENTRA_ISSUER_MISMATCH",
            "Hosted Entra issuer must be the primary tenant v2 issuer",
        )
    }
    if (
        entraConfig.jwksUrl !=
        "https://login.microsoftonline.com/${entraConfig.tenantId}/discovery/v2.0/keys"
    ) {
        throw HostedIdentityConfigurationException(
            "ENTRA_JWKS_MISMATCH",
            "Hosted Entra signing keys must come from the primary tenant discovery endpoint",
        )
    }
    if (entraConfig.requiredScope != "control.access") {
        throw HostedIdentityConfigurationException(
            "ENTRA_SCOPE_MISMATCH",
            "Hosted Entra API validation must require the control.access delegated scope",
        )
    }
    // Tokens must name the Founder HQ browser client as the authorized party.
    if (entraConfig.requiredAuthorizedParty != founderConfig.clientId) {
        throw HostedIdentityConfigurationException(
            "ENTRA_AUTHORIZED_PARTY_MISMATCH",
            "Hosted Entra tokens must be issued to the configured Founder HQ browser client",
        )
    }

    val expectedScope = "api://${entraConfig.clientId}/${entraConfig.requiredScope}"
    if (founderConfig.scope != expectedScope) {
        throw HostedIdentityConfigurationException(
            "FOUNDER_HQ_SCOPE_MISMATCH",
            "Founder HQ browser scope does not match the hosted API audience and delegated permission",
        )
    }
}
