/*
 * Kotlinx-serializable wrapper carrying a single billing portal URL as a plain string.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingPortal(
    val portalUrl: String,
)
