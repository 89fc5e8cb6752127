/*
 * Kotlinx-serializable record of a checkout's provider, its URL, and whether a browser was opened.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountBillingCheckoutResponse(
    val provider: String,
    val checkoutUrl: String,
    val browserOpened: Boolean,
)
