/*
 * Serializable pair of authorization URL and attempt id, encoded by kotlinx.serialization.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthStartResponse(
    val authorizationUrl: String,
    val attemptId: String,
)
