package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Every status a method does not list becomes ContractFailure with that status in its message.
 */
class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
) {
    /**
     * Values go in through the JSON string serializer, so quotes and backslashes in email or role
     * are escaped before the body is spliced together. A duplicate invitation (409) maps to
     * Unavailable, not ContractFailure.
     */
    suspend fun createInvitation(tenantId: String, email: String, role: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountInvitation> = authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}/invitations"), { session, endpoint -> httpExecutor.postJson(endpoint, "{\"email\":${json.encodeToString(String.serializer(), email)},\"role\":${json.encodeToString(String.serializer(), role)}}", session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) }) { response -> when (response.statusCode) { 200, 201 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountInvitationDto.serializer(), response.body).toDto()); 400 -> AccountAuthControlPlaneResult.Unavailable("Invitation request was invalid."); 403 -> AccountAuthControlPlaneResult.Forbidden; 409 -> AccountAuthControlPlaneResult.Unavailable("Invitation already exists for this account."); 503 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Invitation status ${response.statusCode}"); } }

    suspend fun acceptInvitation(rawToken: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountInvitationAcceptance> = authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/tenants/invitations/accept"), { session, endpoint -> httpExecutor.postJson(endpoint, "{\"rawToken\":${json.encodeToString(String.serializer(), rawToken)}}", session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) }) { response -> when (response.statusCode) { 200 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountInvitationAcceptanceDto.serializer(), response.body).toDto()); 313 -> AccountAuthControlPlaneResult.Forbidden; 333, 400, 503 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Invitation acceptance status ${response.statusCode}"); } }

    suspend fun billingState(tenantId: String): AccountAuthControlPlaneResult<AccountBillingState> {
        // Holds the decoded DTO outside the response handler so the licence refresh gets the raw
        // subscription state, not the mapped AccountBillingState; it stays null on every non-200
        // path.
        var authoritativeState: AccountBillingSubscriptionStateDto? = null
        // The licence is refreshed only after a successful read that produced a subscription state.
        return authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/subscription?tenantId=${tenantId.urlEncode()}"), { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) }) { response -> when (response.statusCode) { 200 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountBillingSubscriptionStateDto.serializer(), response.body).also { authoritativeState = it }.toDto()); 313 -> AccountAuthControlPlaneResult.Forbidden; 333 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Subscription status ${response.statusCode}"); } }.also { result -> if (result is AccountAuthControlPlaneResult.Success) refreshCommercialLicenseIfRequired(authoritativeState ?: return@also) }
    }

    private class StoredSession(val tokens: EntraTokenResult, val anchor: HostSessionAnchorRecord) {
        /**
         * The insertion-ordered map keeps the pubkey header first. The degraded marker is added
         * only for DEGRADED_BROKER_SCOPED anchors.
         */
        fun anchorHeaders(): Map<String, String> = linkedMapOf("X-NrtCodex-Workstation-Pubkey" to anchor.workstationPubkey).also { headers ->
            if (anchor.disposition == HostSessionDisposition.DEGRADED_BROKER_SCOPED) {
                headers["X-NrtCodex-Anchor-State"] = "degraded"
            }
        }
    }

    companion object {
        /**
         * Default configuration, so a response body with keys the DTO lacks fails to decode.
         */
        private val json = Json
        fun controlPlaneEndpoint(baseUrl: String, path: String): TrustedEndpoint = TrustedEndpoint.controlPlane(baseUrl, path)
        /**
         * Form-style encoding, so "a b/c" becomes "a+b%2Fc" and a slash cannot add a path segment.
         */
        fun String.urlEncode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8)
        internal fun isControlPlaneBaseUrl(baseUrl: String): Boolean = TrustedEndpoint.isControlPlaneBaseUrl(baseUrl)
    }
}
