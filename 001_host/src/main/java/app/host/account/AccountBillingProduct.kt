/*
 * Plain value record of a product key, with currency and interval both allowed to be null.
 */
package app.host.account

internal data class AccountBillingProduct(
    val productKey: String,
    val currency: String?,
    val interval: String?,
)
