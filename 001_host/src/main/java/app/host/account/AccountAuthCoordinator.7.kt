package app.host.account

import app.host.module.auth.HttpExecutor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer

class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
) {
    private val lock = Any()
    private val accountSessionMutex = Mutex()

    /**
     * The mutex is held across both requests, so the catalogue lookup and checkout run back to
     * back with no other session work in between. Kotlin's Mutex is not reentrant, so only the
     * Locked helpers, which must not take it again, may be called inside.
     */
    suspend fun startBillingCheckout(
        tenantId: String,
        planKey: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<AccountBillingCheckout> = accountSessionMutex.withLock {
        // Look up the plan in the catalogue to get its currency and interval.
        val products = authenticatedRequestWithSessionLocked(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/catalogue/products"),
            request = { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) },
            parse = { response, session -> startBillingCheckoutProductsResponse(response, session) },
        )
        when (products) {
            is AccountAuthControlPlaneResult.Failure -> return products
            is AccountAuthControlPlaneResult.Success -> Unit
        }
        // If several products share the key, the first one listed wins.
        val product = products.value.firstOrNull { it.productKey == planKey }
        val currency = product?.currency
        val interval = product?.interval
        // A plan with no currency or interval counts as unavailable, the same as a missing plan.
        if (product == null || currency == null || interval == null) {
            return AccountAuthControlPlaneResult.Failure(422, "BILLING_PRODUCT_UNAVAILABLE", "The control plane does not expose an active price for this product")
        }
        // Each value goes through the JSON string serializer, so quotes and backslashes are
        // escaped. The idempotency key is sent both as intentKey and as a header.
        val body = """{"tenantId":${json.encodeToString(String.serializer(), tenantId)},"productKey":${json.encodeToString(String.serializer(), product.productKey)},"currency":${json.encodeToString(String.serializer(), currency)},"interval":${json.encodeToString(String.serializer(), interval)},"intentKey":${json.encodeToString(String.serializer(), idempotencyKey)}}"""
        authenticatedRequestWithSessionLocked(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/billing/checkout"),
            request = { session, endpoint -> httpExecutor.postJson(endpoint, body, session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) },
            parse = { response, session -> startBillingCheckoutSessionResponse(response, session) },
        )
    }

    /**
     * The tenant ID is URL-encoded because it goes into the query string.
     */
    suspend fun billingPortal(tenantId: String): AccountAuthControlPlaneResult<AccountBillingPortal> =
        authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/portal?tenantId=${urlEncode(tenantId)}"),
            request = { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) }, parse = ::billingPortalResponse)

    suspend fun cancelBillingSubscription(tenantId: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountBillingState> {
        val body = """{${'"'}tenantId${'"'}:${json.encodeToString(String.serializer(), tenantId)}}"""
        return authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/cancel"),
            request = { session, endpoint -> httpExecutor.postJson(endpoint, body, session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) },
            parse = { response -> cancelBillingSubscriptionResponse(tenantId, response) })
    }
}
