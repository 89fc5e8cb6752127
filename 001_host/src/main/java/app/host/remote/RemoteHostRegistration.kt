/*
 * Records which devices are paired to this host and decides whether a device may continue work
 * remotely. Pairing upserts the device's trust record. When the stored DEFAULT registration
 * belongs to the same host, pairing also rewrites that registration with the device added to its
 * allowed set. Trust actions and credential rotation go to the repository, stamped with the
 * clock's current time.
 */
package app.host.remote

import app.host.remote.persistence.RemoteDeviceTrustRecord
import app.host.remote.persistence.RemoteHostRegistrationRecord
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.persistence.TrustedDeviceAction
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/** Snapshot of remote continuation for the desktop. */
@Serializable
data class RemoteStatus(
    val enabled: Boolean,
    val relayEndpoint: String?,
    val hostId: String?,
    val trustedDevices: List<RemoteDeviceTrustRecord>,
    val activeSessions: Int,
)

/**
 * Device pairing and trust decisions over the host registration.
 */
class RemoteHostRegistration(
    private val repository: RemoteRegistrationRepository,
    private val clock: Clock = Clock.System,
) {
    fun listTrustedDevices(hostId: String): List<RemoteDeviceTrustRecord> = repository.listTrustedDevices(hostId)

    /**
     * Stores the device's trust record and adds it to the registration's allowed devices, the set
     * the relay loop serves.
     */
    fun pairDevice(
        hostId: String,
        deviceId: String,
        displayName: String,
        lanAllowed: Boolean,
        remoteAllowed: Boolean,
        remoteApprovals: Boolean,
        remoteAttachments: Boolean,
        biometricRequired: Boolean,
        devicePublicKeyB64: String?,
        deviceFingerprint: String?,
        deviceCredentialVersion: Int,
    ): RemoteDeviceTrustRecord {
        // The upsert also serves as re-pairing: calling it again replaces the device's stored
        // flags and key details.
        val record = repository.upsertTrustedDevice(
            hostId, deviceId, displayName, lanAllowed, remoteAllowed, remoteApprovals, remoteAttachments,
            biometricRequired, devicePublicKeyB64, deviceFingerprint, deviceCredentialVersion, clock.now(),
        )
        // Adds the device only when the DEFAULT registration exists for this host; otherwise the
        // device is trusted but not added to any allowed set.
        repository.getHostRegistration(REGISTRATION_ID)?.takeIf { it.hostId == hostId }?.let { reg ->
            repository.upsertHostRegistration(
                id = reg.id,
                hostId = reg.hostId,
                enabled = reg.enabled,
                relayEndpoint = reg.relayEndpoint,
                allowedDeviceIds = reg.allowedDeviceIds + deviceId,
                protocolVersion = reg.protocolVersion,
                credentialState = reg.credentialState,
                now = clock.now(),
            )
        }
        return record
    }

    /**
     * Suspend, resume and revoke are checked against expectedRevision and replayed by
     * idempotencyKey in the repository.
     */
    suspend fun applyTrustedDeviceAction(
        hostId: String,
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        repository.applyTrustedDeviceAction(hostId, deviceId, action, expectedRevision, idempotencyKey, clock.now())

    /**
     * For example, an interval of 86400 seconds ends the rotation window one day after now; null
     * comes back from the repository.
     */
    fun initiateCredentialRotation(hostId: String, rotationIntervalSeconds: Long): RemoteHostRegistrationRecord? {
        val now = clock.now()
        return repository.startCredentialRotation(hostId, now, now + rotationIntervalSeconds.seconds)
    }

    /** True when the host is enabled and the device is a usable, remote-allowed device of it. */
    fun isDeviceAuthorizedForRemote(hostId: String, deviceId: String): Boolean {
        // Only the DEFAULT registration is consulted, and it must belong to hostId.
        val reg = repository.getHostRegistration(REGISTRATION_ID)?.takeIf { it.hostId == hostId } ?: return false
        val device = repository.getTrustedDevice(deviceId) ?: return false
        // Requires all four conditions; a disabled host refuses every device, whatever the
        // device's flags.
        return reg.enabled && device.hostId == hostId && device.isUsable && device.remoteAllowed
    }

    private companion object {
        const val REGISTRATION_ID = "DEFAULT"
    }
}
