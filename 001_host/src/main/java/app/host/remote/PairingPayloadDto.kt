/*
 * Serializable record of a host's identity, key, fingerprint, address and pairing token; version
 * defaults to 2.
 */
package app.host.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class PairingPayloadDto(
    val version: Int = 2,
    val hostId: String,
    val displayName: String,
    val publicKeyB64: String,
    val fingerprint: String,
    val credentialVersion: Int,
    val host: String,
    val port: Int,
    val pairingToken: String,
)
