package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import kotlinx.serialization.builtins.serializer

/**
 * Every call here targets config.cpBaseUrl and sends session.anchorHeaders(). Only the device
 * writes add an Idempotency-Key.
 */
class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
) {
    /**
     * Unlike the other reads, this one goes through authenticatedRequestWithSession, because
     * mapDevices takes the session as well as the response. Switching it to authenticatedRequest
     * would leave the mapper without a session.
     */
    suspend fun devices(): AccountAuthControlPlaneResult<List<AccountDevice>> =
        authenticatedRequestWithSession(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices"),
            request = { session, endpoint ->
                httpExecutor.get(
                    endpoint = endpoint,
                    headers = session.anchorHeaders(),
                )
            },
            mapResponse = { response, session -> mapDevices(response, session) },
        )

    /**
     * Revokes a device through the control plane.
     */
    suspend fun revokeDevice(
        deviceId: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices/${deviceId.urlEncode()}/revoke"),
        request = { session, endpoint ->
            httpExecutor.postJson(
                endpoint = endpoint,
                body = "{}",
                headers = session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey),
            )
        },
        mapResponse = { response -> mapRevokeDevice(response) },
    )

    /**
     * Renames a device through the control plane. The body carries the new name and the
     * name the caller expects the device to have now.
     */
    suspend fun renameDevice(
        deviceId: String,
        friendlyName: String,
        expectedFriendlyName: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices/${deviceId.urlEncode()}/rename"),
        request = { session, endpoint ->
            httpExecutor.postJson(
                endpoint = endpoint,
                body = "{\"friendlyName\":" +
                    json.encodeToString(String.serializer(), friendlyName) +
                    ",\"expectedFriendlyName\":" +
                    json.encodeToString(String.serializer(), expectedFriendlyName) +
                    "}",
                headers = session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey),
            )
        },
        mapResponse = { response -> mapRenameDevice(response) },
    )

    /**
     * Reads the signed-in account from /account/me with a plain GET and only the anchor headers.
     */
    suspend fun profile(): AccountAuthControlPlaneResult<AccountProfile> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/me"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                headers = session.anchorHeaders(),
            )
        },
        mapResponse = { response -> mapProfile(response) },
    )

    suspend fun workspace(): AccountAuthControlPlaneResult<AccountWorkspace> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/workspace"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                headers = session.anchorHeaders(),
            )
        },
        mapResponse = { response -> mapWorkspace(response) },
    )

    /**
     * Lists tenants from /tenants, mapped to the same AccountTenant type as the single-tenant
     * overload.
     */
    suspend fun workspaces(): AccountAuthControlPlaneResult<List<AccountTenant>> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                headers = session.anchorHeaders(),
            )
        },
        mapResponse = { response -> mapWorkspaces(response) },
    )

    /**
     * The tenant id is URL-encoded so that a value holding "/" or "?" stays one path segment
     * instead of reaching another route. This overload returns an AccountTenant from /tenants,
     * while the no-argument workspace() reads /account/workspace and returns an AccountWorkspace.
     */
    suspend fun workspace(tenantId: String): AccountAuthControlPlaneResult<AccountTenant> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                headers = session.anchorHeaders(),
            )
        },
        mapResponse = { response -> mapTenantWorkspace(response) },
    )

    /**
     * Encodes the tenant id the same way as workspace(tenantId), so the id is never placed raw in
     * the path.
     */
    suspend fun memberships(tenantId: String): AccountAuthControlPlaneResult<List<AccountMembership>> =
        authenticatedRequest(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}/memberships"),
            request = { session, endpoint ->
                httpExecutor.get(
                    endpoint = endpoint,
                    headers = session.anchorHeaders(),
                )
            },
            mapResponse = { response -> mapMemberships(response) },
        )

}
