/*
 * Serializable snapshot of an on/off flag, optional relay endpoint and three counts.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class ShellRemoteSummary(
    val enabled: Boolean,
    val relayEndpoint: String? = null,
    val trustedDevices: Int,
    val activeSessions: Int,
    val pendingHandshakes: Int,
)
