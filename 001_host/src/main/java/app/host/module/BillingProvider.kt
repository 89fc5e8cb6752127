/*
 * Declares the payment contract: starting a checkout for one offer, and translating the provider's
 * own subscription status string into the shared status type.
 */
package app.host.module

import app.shared.contracts.http.CheckoutResultDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.SubscriptionStatusDto

/** Takes payment for commercial offers and maps the payment provider's subscription states. */
interface BillingProvider {
    fun startCheckout(offer: CommercialOfferDto): CheckoutResultDto

    fun mapExternalStatus(externalStatus: String): SubscriptionStatusDto
}
