package app.host.account

import app.host.license.CommercialGate
import app.host.module.auth.HttpResponseResult
import app.host.security.SecureCredentialStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AccountAuthCoordinator(
    private val credentialStore: SecureCredentialStore,
    private val commercialGate: CommercialGate? = null,
    private val monotonicNanos: () -> Long = System::nanoTime,
) {
    private val lock = Any()
    private val sessionMutationLock = Any()
    private var pendingAttempt: PendingAttempt? =null
    /**
     * This is written under sessionMutationLock but may be read without it, so it is volatile.
     */
    @Volatile private var adoptionWarning: AccountAdoptionWarning? = null
    private var completedStatusHandoff: CompletedStatusHandoff? = null


    companion object {
        /**
         * 5_000_000_000 ns is a 5 second window, inclusive at both ends.
         */
        private const val COMPLETED_STATUS_HANDOFF_NANOS = 5_000_000_000L
        private val ACCOUNT_SESSION_CREDENTIALS = listOf(
            SecureCredentialStore.CLOUD_ACCESS_TOKEN,
            SecureCredentialStore.CLOUD_REFRESH_TOKEN,
            SecureCredentialStore.CLOUD_SESSION_ID,
            SecureCredentialStore.CLOUD_ACCOUNT_ID,
            SecureCredentialStore.CLOUD_SUBSCRIPTION,
            SecureCredentialStore.CLOUD_ACCESS_TOKEN_EXPIRES_AT,
            SecureCredentialStore.CLOUD_REFRESH_TOKEN_EXPIRES_AT,
        )

        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }


    private fun parseDevices(body: String): List<AccountDevice> =
        json.parseToJsonElement(body).jsonArray.map { element ->
            val o = element.jsonObject
            AccountDevice(
                deviceId = o.requiredString("deviceId"),
                friendlyName = o.requiredString("friendlyName"),
                platform = o.requiredString("platform"),
                appVersion = o.requiredString("appVersion"),
                registeredAtMillis = o.requiredLong("registeredAt"),
                lastSeenAtMillis = o["lastSeen"]?.jsonPrimitive?.longOrNull,
                status = o.requiredString("status"),
                revokedAtMillis = o["revokedAt"]?.jsonPrimitive?.longOrNull,
                current = false,
            )
        }

    private fun parseProfile(body: String): AccountProfile {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountProfile(
            accountId = o.requiredString("accountId"),
            displayName = o.requiredString("displayName"),
            status = o.requiredString("status"),
            emailVerified = o.requiredBoolean("emailVerified"),
        )
    }

    private fun parseWorkspace(body: String): AccountWorkspace {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountWorkspace(
            tenantId = o.requiredString("tenantId"),
            tenantType = o.requiredString("tenantType"),
            name = o.requiredString("name"),
            status = o.requiredString("status"),
            role = o.requiredString("role"),
        )
    }

    private fun parseTenants(body: String): List<AccountTenant> =
        json.parseToJsonElement(body).jsonArray.map { element -> parseTenant(element.jsonObject) }

    private fun parseTenant(body: String): AccountTenant =
        parseTenant(json.parseToJsonElement(body).jsonObject)

    private fun parseTenant(o: kotlinx.serialization.json.JsonObject): AccountTenant =
        AccountTenant(
            tenantId = o.requiredString("tenantId"),
            tenantType = o.requiredString("tenantType"),
            name = o.requiredString("name"),
            status = o.requiredString("status"),
            createdAtMillis = o.requiredLong("createdAtMillis"),
        )

    private fun parseMemberships(body: String): List<AccountMembership> =
        json.parseToJsonElement(body).jsonArray.map { element ->
            val o = element.jsonObject
            AccountMembership(
                membershipId = o.requiredString("membershipId"),
                role = o.requiredString("role"),
                status = o.requiredString("status"),
                joinedAtMillis = o["joinedAtMillis"]?.jsonPrimitive?.longOrNull,
            )
        }

    private fun parseInvitation(body: String): AccountInvitation {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountInvitation(
            invitationId = o.requiredString("invitationId"),
            expiresAtMillis = o.requiredLong("expiresAtMillis"),
            rawToken = o.requiredString("rawToken"),
        )
    }

    private fun parseInvitationAcceptance(body: String): AccountInvitationAcceptance {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountInvitationAcceptance(
            membershipId = o.requiredString("membershipId"),
            tenantId = o.requiredString("tenantId"),
            role = o.requiredString("role"),
            status = o.requiredString("status"),
        )
    }

    private fun parseBillingProducts(body: String): List<AccountBillingProduct> {
        // A missing "products" key throws, but an empty array gives an empty list.
        return json.parseToJsonElement(body).jsonObject["products"]?.jsonArray?.map { element ->
            val o = element.jsonObject
            AccountBillingProduct(
                productKey = o.requiredString("productKey"),
                priceCurrency = o["priceCurrency"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
                priceInterval = o["priceInterval"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        } ?: throw IllegalStateException("missing products")
    }

    private fun parseBillingState(response: HttpResponseResult, expectedTenantId: String): AccountBillingState =
        decodeCanonicalBillingSubscription(response.body, response.contentType, expectedTenantId)
            .toAccountBillingState()

    private fun parseBillingCheckout(body: String): AccountBillingCheckout {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountBillingCheckout(
            provider = o.requiredString("provider"),
            checkoutUrl = o.requiredString("checkoutUrl"),
        )
    }

    private fun parseBillingPortal(body: String): AccountBillingPortal {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountBillingPortal(portalUrl = o.requiredString("portalUrl"))
    }

    private fun controlPlaneFailure(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
        // A body that is not a JSON object yields null, and the defaults below are used.
        val error = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        val unauthenticated = response.status == 401
        // A blank or absent code falls back to a default, and a 401 maps to UNAUTHENTICATED.
        val code = error?.get("code")?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
            ?: if (unauthenticated) "UNAUTHENTICATED" else "CONTROL_PLANE_REQUEST_FAILED"
        val message = error?.get("message")?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
            ?: if (response.status == 0) "The control plane did not respond" else "Control-plane request failed"
        // A status outside 100..599, such as 0 when nothing responded, is reported as 503.
        val status = response.status.takeIf { it in 100..599 } ?: 503
        return AccountAuthControlPlaneResult.Failure(status, code, message)
    }

    private fun requireSecureStoreAvailable() {
        // This throws IllegalStateException when the store is unavailable.
        check(credentialStore.isAvailable) { "secure credential storage is unavailable" }
    }

    /** Remove only local account session material. */
    private fun clearLocalAccountMaterial() {
        // Nested locks are taken in the order sessionMutationLock, then lock. Keep that order
        // wherever both are held, or the two paths can deadlock.
        synchronized(sessionMutationLock) {
            adoptionWarning = null
            synchronized(lock) { completedStatusHandoff = null }
            // The gate is told about sign-out before the stored credentials are removed.
            commercialGate?.onSignedOut()
            // Each removal is wrapped on its own, so one failing provider id does not stop the
            // rest from being cleared. Failures are swallowed.
            ACCOUNT_SESSION_CREDENTIALS.forEach { providerId ->
                runCatching { credentialStore.removeByProviderId(providerId) }
            }
        }
    }


    private fun publishCompletedStatus(
        attempt: PendingAttempt,
        account: EstablishedAccount,
        warning: AccountAdoptionWarning?,
    ): AccountAuthStatus.SignedIn? = synchronized(lock) {
        // Only the attempt that is still current and not cancelled may publish. A superseded or
        // cancelled attempt gets null and leaves the shared state alone.
        if (pendingAttempt === attempt && !attempt.cancelled.isCompleted) {
            val signedIn = account.toStatus(warning)
            attempt.setCompletedStatus(signedIn)
            // The timestamp starts the handoff window that recentCompletedStatusHandoff checks.
            completedStatusHandoff = CompletedStatusHandoff(signedIn, monotonicNanos())
            signedIn
        } else null
    }

    private fun recentCompletedStatusHandoff(): AccountAuthStatus.SignedIn? = synchronized(lock) {
        val handoff = completedStatusHandoff ?: return null
        val age = monotonicNanos() - handoff.createdAtNanos
        // A negative age means the clock reading went backwards, so it counts as expired just like
        // an age over 5 s, and the handoff is dropped.
        if (age !in 0..COMPLETED_STATUS_HANDOFF_NANOS) {
            completedStatusHandoff = null
            null
        } else handoff.status
    }
}
