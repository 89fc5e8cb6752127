/*
 * Serializable request body whose optional expected attempt id defaults to null when omitted.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthStartRequest(
    val expectedAttemptId: String? = null,
)
