package app.host.security

import app.shared.contracts.http.FounderHqAuthConfigDto
import java.net.URI

data class FounderHqAuthConfig(
    val tenantId: String,
    val clientId: String,
    val authority: String,
    val scope: String,
) {
    init {
        require(UUID_PATTERN.matches(tenantId)) { "Founder HQ tenant id must be a UUID" }
        require(UUID_PATTERN.matches(clientId)) { "Founder HQ client id must be a UUID" }
        val uri = URI(authority)
        require(uri.scheme == "https") { "Founder HQ authority must use HTTPS" }
        require(uri.host.equals("login.microsoftonline.com", ignoreCase = true)) {
            "Founder HQ authority host is not approved"
        }
        // A port of -1 means the URI names no port, so even an explicit ":443" is rejected.
        require(uri.userInfo == null && uri.port == -1) {
            "Founder HQ authority cannot contain user information or a custom port"
        }
        require(uri.query == null && uri.fragment == null) {
            "Founder HQ authority cannot contain a query or fragment"
        }
        // The path with its slashes trimmed must be exactly the tenant: "/<tenant>/" passes, while
        // "/<tenant>/v2.0" or "/common" fails.
        require(uri.path.trim('/').equals(tenantId, ignoreCase = true)) {
            "Founder HQ authority tenant does not match the configured tenant"
        }
        require(API_SCOPE_PATTERN.matches(scope)) {
            "Founder HQ must request only the governed control.access scope"
        }
    }

    fun toDto(): FounderHqAuthConfigDto = FounderHqAuthConfigDto(
        configured = true,
        tenantId = tenantId,
        clientId = clientId,
        authority = authority,
        scope = scope,
        return_to = "/hq",
    )

    companion object {
        // Returns null when tenant, client or scope is missing or blank, while a missing authority
        // defaults to the tenant URL. Present but malformed values are not turned into null: the
        // init checks throw IllegalArgumentException.
        fun fromEnv(env: Map<String, String> = System.getenv()): FounderHqAuthConfig? {
            val tenantId = env["COLTER_ENTRA_TENANT_ID"]?.takeIf { it.isNotBlank() } ?: return null
            val clientId = env["COLTER_FOUNDER_HQ_CLIENT_ID"]?.takeIf { it.isNotBlank() } ?: return null
            val authority = env["COLTER_FOUNDER_HQ_AUTHORITY"]
                ?.takeIf { it.isNotBlank() }
                ?: "https://login.microsoftonline.com/$tenantId"
            val scope = env["COLTER_FOUNDER_HQ_SCOPE"]?.takeIf { it.isNotBlank() } ?: return null
            return FounderHqAuthConfig(tenantId, clientId, authority, scope)
        }

        // matches() requires the whole string to match, so these patterns need no anchors.
        private val UUID_PATTERN = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
        )
        private val API_SCOPE_PATTERN = Regex(
            "api://[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/control\\.access",
        )
    }
}
