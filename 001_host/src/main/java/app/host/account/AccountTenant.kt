/*
 * Serializable record of one tenant's id, type, name, status and creation time in milliseconds.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountTenant(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val createdAtMillis: Long
)
