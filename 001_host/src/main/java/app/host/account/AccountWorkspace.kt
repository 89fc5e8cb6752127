/*
 * Serializable record holding a tenant's id, type, name and status alongside a role string.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountWorkspace(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val role: String
)
