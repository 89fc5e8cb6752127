/*
 * Turns an HTTP bearer token into the request's authenticated principal. authenticateCall takes
 * the token from the Authorization header and passes it to an AuthIdentityProvider on
 * Dispatchers.IO. On success it stores the SecurityPrincipal in the call's attributes under
 * securityPrincipalKey, where securityPrincipal reads it back for later handlers.
 * EntraJwtIdentityProvider is the implementation that checks signed JWTs: EntraIdConfig.fromEnv
 * builds its settings from the environment, the key selector and claim verifier are fixed when it
 * is constructed, and authenticate maps the verified claims to an AuthenticatedHuman.
 */
package app.host.security

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.jwk.source.JWKSource
import com.nimbusds.jose.jwk.source.JWKSourceBuilder
import com.nimbusds.jose.proc.JWSVerificationKeySelector
import com.nimbusds.jose.proc.SecurityContext
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier
import com.nimbusds.jwt.proc.DefaultJWTProcessor
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.util.AttributeKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import java.net.URL

/** The authenticated caller of a request. */
data class SecurityPrincipal(val human: AuthenticatedHuman)

/** Where the authenticated principal is kept on the call. */
val securityPrincipalKey: AttributeKey<SecurityPrincipal> = AttributeKey("app.host.security.principal")

/** The call's authenticated principal, or null. */
fun ApplicationCall.securityPrincipal(): SecurityPrincipal? = attributes.getOrNull(securityPrincipalKey)

/** The call's authenticated principal, or null. */
@JvmName("securityPrincipalOf")
fun securityPrincipal(call: ApplicationCall): SecurityPrincipal? = call.securityPrincipal()

/** Validates a bearer token and maps it to a principal; null when the token is not accepted. */
interface AuthIdentityProvider {
    /**
     * Called on Dispatchers.IO by authenticateCall, so it may block. A null return is what marks a
     * refused token.
     */
    fun authenticate(bearerToken: String): SecurityPrincipal?
}

/**
 * Authenticates the call's `Authorization: Bearer` token through [idp] and, on success, stores the
 * principal on the call. Returns null when the token is missing or refused; with
 * [respondOnFailure] the 401 is answered here, else the caller answers it.
 */
suspend fun authenticateCall(
    call: ApplicationCall,
    idp: AuthIdentityProvider,
    respondOnFailure: Boolean,
): SecurityPrincipal? {
    val header = call.request.headers[HttpHeaders.Authorization]
    // The scheme match ignores case and the seven characters of "Bearer " are cut off, so "bearer
    // abc " gives "abc". Any other scheme, or no header at all, gives null.
    val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    // A token that is blank after trimming is refused without calling the provider.
    val principal = token?.takeIf { it.isNotEmpty() }?.let { withContext(Dispatchers.IO) { idp.authenticate(it) } }
    if (principal == null) {
        if (respondOnFailure) call.respondAuthenticationFailure()
        return null
    }
    // This function writes the attribute only on success, so securityPrincipal returns null for
    // calls it refused.
    call.attributes.put(securityPrincipalKey, principal)
    return principal
}

/** Answers 401 with a bearer challenge. */
suspend fun ApplicationCall.respondAuthenticationFailure() {
    // The challenge header and the 401 status are set before respond sends the ErrorResponse body.
    response.header(HttpHeaders.WWWAuthenticate, "Bearer")
    response.status(HttpStatusCode.Unauthorized)
    respond(ErrorResponse("UNAUTHENTICATED", "a valid bearer token is required"))
}

/** A hosted identity setting is missing or does not match; [safeDetail] may be printed. */
class HostedIdentityConfigurationException(
    val code: String,
    message: String,
    val safeDetail: String? = null,
) : Exception(message)

/**
 * Entra ID settings of the hosted API: the tenant, the API app ([clientId]), the token issuer and
 * signing keys, the delegated scope a token must carry and the browser client it must be issued
 * to (`azp`).
 */
data class EntraIdConfig(
    val tenantId: String,
    val clientId: String,
    val issuer: String,
    val jwksUrl: String,
    val requiredScope: String,
    val requiredAuthorizedParty: String,
) {
    companion object {
        /**
         * From `COLTER_ENTRA_TENANT_ID`, `COLTER_ENTRA_API_CLIENT_ID` and `COLTER_FOUNDER_HQ_CLIENT_ID`
         * (null when one is blank); issuer and keys default to the tenant's v2 endpoints and may be
         * set with `COLTER_ENTRA_ISSUER` / `COLTER_ENTRA_JWKS_URL`.
         */
        fun fromEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? {
            // Blank values count as unset, so a variable holding only spaces is treated like a
            // missing one.
            fun v(name: String) = env[name]?.takeIf { it.isNotBlank() }
            // If any of the three required settings is missing, the whole config is null rather
            // than partly filled.
            val tenantId = v("COLTER_ENTRA_TENANT_ID") ?: return null
            val clientId = v("COLTER_ENTRA_API_CLIENT_ID") ?: return null
            val party = v("COLTER_FOUNDER_HQ_CLIENT_ID") ?: return null
            // The required scope is fixed here, not read from the environment.
            return EntraIdConfig(
                tenantId = tenantId,
                clientId = clientId,
                issuer = v("COLTER_ENTRA_ISSUER") ?: "https://login.microsoftonline.com/$tenantId/v2.0",
                jwksUrl = v("COLTER_ENTRA_JWKS_URL")
                    ?: "https://login.microsoftonline.com/$tenantId/discovery/v2.0/keys",
                requiredScope = "control.access",
                requiredAuthorizedParty = party,
            )
        }
    }
}

/**
 * Validates Entra-issued RS256 access tokens against the tenant's signing keys: issuer, audience
 * (the API app id or its `api://` URI), tenant, authorised party, lifetime and delegated scope.
 * The human is the token's `oid` (else `sub`) in its `tid` tenant, with the app `roles` that name
 * a [HumanRole]; an `mfa` sign-in counts as step-up auth at its `auth_time` (else `iat`). The
 * application tenants of the human come from [applicationTenants].
 */
class EntraJwtIdentityProvider(
    private val config: EntraIdConfig,
    keys: JWKSource<SecurityContext> = JWKSourceBuilder.create<SecurityContext>(URL(config.jwksUrl)).build(),
    private val applicationTenants: (userId: String) -> List<String> = { emptyList() },
) : AuthIdentityProvider {
    // Only RS256 signatures by keys from the given source are accepted. A token signed with any
    // other algorithm fails key selection.
    private val processor = DefaultJWTProcessor<SecurityContext>().apply {
        jwsKeySelector = JWSVerificationKeySelector(JWSAlgorithm.RS256, keys)
        jwtClaimsSetVerifier = DefaultJWTClaimsVerifier(
            setOf(config.clientId, "api://${config.clientId}"),
            JWTClaimsSet.Builder()
                .issuer(config.issuer)
                .claim("tid", config.tenantId)
                .claim("azp", config.requiredAuthorizedParty)
                .build(),
            setOf("sub", "exp", "iat"),
            null,
        )
    }

    override fun authenticate(bearerToken: String): SecurityPrincipal? {
        // Any failure in parsing, signature or claim checks becomes null instead of an exception.
        val claims = try {
            processor.process(bearerToken, null)
        } catch (_: Exception) {
            return null
        }
        // scp is one space-separated string, so "openid control.access" splits into two scopes and
        // passes. A token without scp yields an empty list and is refused.
        val scopes = claims.getStringClaim("scp")?.split(' ').orEmpty()
        if (config.requiredScope !in scopes) return null
        // Role names match HumanRole constants ignoring case. Unknown roles are dropped instead of
        // failing the token.
        val roles = (claims.getStringListClaim("roles") ?: emptyList()).mapNotNull { r ->
            HumanRole.entries.firstOrNull { it.name.equals(r, ignoreCase = true) }
        }
        val mfa = "mfa" in (claims.getStringListClaim("amr") ?: emptyList())
        // A step-up time is set only when amr lists mfa, using auth_time and falling back to iat.
        // Without mfa it is null even when auth_time is present.
        val stepUpAt = (claims.getDateClaim("auth_time") ?: claims.issueTime)?.takeIf { mfa }
        // sub is always present as a fallback, because the verifier requires it.
        val userId = claims.getStringClaim("oid") ?: claims.subject
        // Tenant membership is always the configured tenant, which the verifier has already
        // matched against tid.
        return SecurityPrincipal(
            AuthenticatedHuman(
                userId = userId,
                tenantMemberships = listOf(config.tenantId),
                roleMemberships = roles,
                sessionExpiresAt = Instant.fromEpochMilliseconds(claims.expirationTime.time),
                stepUpAuthAt = stepUpAt?.let { Instant.fromEpochMilliseconds(it.time) },
                applicationTenantIds = applicationTenants(userId),
            ),
        )
    }
}
