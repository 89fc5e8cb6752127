/*
 * Defines the contract for a channel that sends a tenant's commercial action as a message with a
 * subject, a plain-text body and an optional HTML body. Each send yields a sealed result, so
 * callers must handle both Sent and Failed.
 */
package app.host.channel

import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

/** Outcome of one send. */
sealed class ProviderSendResult {
    data class Sent(val providerMessageId: String, val threadId: String) : ProviderSendResult()

    data class Failed(val reason: String) : ProviderSendResult()
}

/** A channel that sends commercial messages from a controlled identity. */
interface CommercialMessagingProvider {
    val providerId: String

    fun sendMessage(
        ctx: TenantContext,
        action: OutboundCommercialAction,
        subject: String,
        bodyText: String,
        bodyHtml: String?,
    ): ProviderSendResult

    fun verifyIdentity(identityAddress: String): Boolean

    fun getDeliveryStatus(providerMessageId: String): String

    fun healthCheck(): Boolean
}
