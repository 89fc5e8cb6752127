/*
 * Serializable bodies for one tenant's billing subscription state and for the result of a database
 * backup.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Subscription status values the control plane reports for a tenant's billing state. */
@Serializable
enum class AccountBillingSubscriptionStatusDto {
    /**
     * Encoded by name, so a status the enum lacks fails decoding of the whole state.
     */
    ACTIVE,
    TRIALING,
    CANCELED,
    /**
     * NONE is an ordinary value. The status field itself has no default and must always be
     * present.
     */
    NONE,
}

/** Billing subscription state of one tenant, as served by the control plane. */
@Serializable
data class AccountBillingSubscriptionStateDto(
    val tenantId: String,
    val status: AccountBillingSubscriptionStatusDto,
    val planKey: String? = null,
    val activeModules: List<String> = emptyList(),
)

/** Result of taking a backup of the host database. */
@Serializable
data class CreateBackupResponseDto(
    val backupId: String,
)
