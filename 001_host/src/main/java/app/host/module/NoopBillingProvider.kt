/*
 * Supplies the billing implementation used when no provider exists. It holds no state, and both
 * calls ignore their input and return constant denials.
 */
package app.host.module

import app.shared.contracts.http.CheckoutResultDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.SubscriptionStatusDto

/**
 * Fail-closed [BillingProvider] used when no real provider is configured. It never
 * claims a checkout was started and maps every external status to EXPIRED. There is
 * no fake payment success: every call returns a denied / non-active result.
 */
object NoopBillingProvider : BillingProvider {
    /**
     * The offer is never read, and accepted=false tells the caller there is no checkout to follow.
     */
    override fun startCheckout(offer: CommercialOfferDto): CheckoutResultDto = CheckoutResultDto(
        accepted = false,
        message = "paid billing is not configured — no billing provider available (fail closed)",
    )

    /**
     * Every external status string, including an empty or unknown one, gives the same value, so no
     * input yields an active status.
     */
    override fun mapExternalStatus(externalStatus: String): SubscriptionStatusDto = SubscriptionStatusDto.EXPIRED
}
