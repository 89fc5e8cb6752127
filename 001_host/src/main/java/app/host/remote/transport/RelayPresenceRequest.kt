/*
 * Serializable body holding a host identifier and relay token.
 */
package app.host.remote.transport

import kotlinx.serialization.Serializable

@Serializable
data class RelayPresenceRequest(
    val hostId: String,
    val relayToken: String,
)
