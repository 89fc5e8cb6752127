/*
 * Reads and writes the host registration, the trusted devices and the device-action log over plain
 * JDBC. Each upsert writes through ON CONFLICT and then reads the row back, so callers see the
 * stored values, including revisions the database raised. applyTrustedDeviceAction is the one
 * multi-step path. Inside one database.transaction it checks the idempotency log, then the device
 * and its revision, updates the device when its state changes and logs the outcome under the key.
 * Rows map back to records through toRegistration and toDevice.
 */
package app.host.remote.persistence

import app.host.persistence.Database
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The host's remote-continuation registration (`remote_host_registration`). */
@Serializable
data class RemoteHostRegistrationRecord(
    val id: String,
    val hostId: String,
    val enabled: Boolean,
    val relayEndpoint: String?,
    val allowedDeviceIds: Set<String>,
    val protocolVersion: Int,
    val credentialState: String,
    val lastCredentialRotation: Instant?,
    val rotationDueAt: Instant?,
    val registeredAt: Instant,
    val updatedAt: Instant,
)

/** A paired device and what it may do (`remote_device_trust`). */
@Serializable
data class RemoteDeviceTrustRecord(
    val deviceId: String,
    val hostId: String,
    val displayName: String,
    val lanAllowed: Boolean,
    val remoteAllowed: Boolean,
    val remoteApprovals: Boolean,
    val remoteAttachments: Boolean,
    val biometricRequired: Boolean,
    val credentialState: String,
    val devicePublicKeyB64: String?,
    val deviceFingerprint: String?,
    val deviceCredentialVersion: Int,
    val suspendedAt: Instant?,
    val revokedAt: Instant?,
    val pairedAt: Instant,
    val revision: Long,
    val updatedAt: Instant,
) {
    val isSuspended: Boolean get() = suspendedAt != null
    val isRevoked: Boolean get() = revokedAt != null
    /**
     * Revocation and suspension are separate columns, so a revoked device can also carry a
     * suspension time; either one makes the device unusable.
     */
    val isUsable: Boolean get() = !isSuspended && !isRevoked
}

/** A desktop action on a trusted device. */
enum class TrustedDeviceAction { SUSPEND, RESUME, REVOKE }

/** The device state an applied [TrustedDeviceAction] left. */
@Serializable
data class TrustedDeviceActionResponse(
    val deviceId: String,
    val action: TrustedDeviceAction,
    val state: String,
    val revision: Long,
    val changed: Boolean,
    val updatedAt: Instant,
)

/** Outcome of a [TrustedDeviceAction]. */
sealed class TrustedDeviceActionPersistenceResult {
    /** Applied now, or replayed from an earlier call with the same idempotency key. */
    data class Applied(val response: TrustedDeviceActionResponse) : TrustedDeviceActionPersistenceResult()

    /**
     * Also returned when the device belongs to another host, so the two cases look the same to the
     * caller.
     */
    data object NotFound : TrustedDeviceActionPersistenceResult()

    /** The device changed since the caller read [currentRevision]. */
    data class RevisionConflict(val currentRevision: Long) : TrustedDeviceActionPersistenceResult()

    /** The idempotency key was already used for a different request. */
    data object IdempotencyConflict : TrustedDeviceActionPersistenceResult()

    /** A revoked device cannot be resumed. */
    data object DeviceRevoked : TrustedDeviceActionPersistenceResult()
}

/**
 * JDBC access to the remote tables. Timestamps are stored as ISO-8601 text and
 * `allowed_device_ids` as a JSON array.
 */
class RemoteRegistrationRepository(private val database: Database) {
    /**
     * Serializer for allowed_device_ids. Sets are written as lists and read back as sets, so
     * duplicates cannot survive a round trip.
     */
    private val idList = ListSerializer(String.serializer())

    fun getHostRegistration(id: String): RemoteHostRegistrationRecord? = database.withConnection { c ->
        c.prepareStatement("SELECT * FROM remote_host_registration WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // SELECT * rows are read by column name in toRegistration, so column order does not
            // matter.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toRegistration() else null }
        }
    }

    fun upsertHostRegistration(
        id: String,
        hostId: String,
        enabled: Boolean,
        relayEndpoint: String?,
        allowedDeviceIds: Set<String>,
        protocolVersion: Int,
        credentialState: String,
        now: Instant = kotlinx.datetime.Clock.System.now(),
    ): RemoteHostRegistrationRecord {
        // On conflict the row keeps registered_at and both rotation columns; only the listed
        // columns change.
        database.withConnection { c ->
            c.prepareStatement(
                """
                INSERT INTO remote_host_registration
                    (id, host_id, enabled, relay_endpoint, allowed_device_ids, protocol_version, credential_state, registered_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    host_id = excluded.host_id,
                    enabled = excluded.enabled,
                    relay_endpoint = excluded.relay_endpoint,
                    allowed_device_ids = excluded.allowed_device_ids,
                    protocol_version = excluded.protocol_version,
                    credential_state = excluded.credential_state,
                    updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, hostId)
                // Booleans are stored as 1 or 0, and the mappers read true only for 1.
                ps.setInt(3, if (enabled) 1 else 0)
                ps.setString(4, relayEndpoint)
                // The set is written as a JSON array in the set's iteration order.
                ps.setString(5, Json.encodeToString(idList, allowedDeviceIds.toList()))
                ps.setInt(6, protocolVersion)
                ps.setString(7, credentialState)
                ps.setString(8, now.toString())
                ps.setString(9, now.toString())
                ps.executeUpdate()
            }
        }
        // checkNotNull throws only if the row is gone between the write and this read.
        return checkNotNull(getHostRegistration(id))
    }

    /** Marks a credential rotation as started; null when no registration holds [hostId]. */
    fun startCredentialRotation(hostId: String, now: Instant, dueAt: Instant): RemoteHostRegistrationRecord? {
        // The update and the lookup share one connection. With no matching row the update changes
        // nothing and the lookup yields null, so the method returns null. If several rows shared
        // hostId, all would be updated and the lookup would take the first row returned.
        val id = database.withConnection { c ->
            c.prepareStatement(
                """
                UPDATE remote_host_registration
                SET credential_state = 'ROTATING', last_credential_rotation = ?, rotation_due_at = ?, updated_at = ?
                WHERE host_id = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, now.toString())
                ps.setString(2, dueAt.toString())
                ps.setString(3, now.toString())
                ps.setString(4, hostId)
                ps.executeUpdate()
            }
            c.prepareStatement("SELECT id FROM remote_host_registration WHERE host_id = ?").use { ps ->
                ps.setString(1, hostId)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
            }
        } ?: return null
        // Reads the updated row through a separate withConnection call.
        return getHostRegistration(id)
    }

    fun getTrustedDevice(deviceId: String): RemoteDeviceTrustRecord? = database.withConnection { c -> c.device(deviceId) }

    /**
     * device_id breaks ties between equal pairing times, which keeps the order stable.
     */
    fun listTrustedDevices(hostId: String): List<RemoteDeviceTrustRecord> = database.withConnection { c ->
        c.prepareStatement("SELECT * FROM remote_device_trust WHERE host_id = ? ORDER BY paired_at, device_id").use { ps ->
            ps.setString(1, hostId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toDevice()) } }
        }
    }

    /**
     * Inserts or re-pairs a device. Re-pairing replaces its key and permissions, clears any
     * suspension or revocation and bumps the revision.
     */
    fun upsertTrustedDevice(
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
        now: Instant,
    ): RemoteDeviceTrustRecord = database.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO remote_device_trust
                (device_id, host_id, display_name, lan_allowed, remote_allowed, remote_approvals, remote_attachments,
                 biometric_required, device_public_key_b64, device_fingerprint, device_credential_version, paired_at, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(device_id) DO UPDATE SET
                host_id = excluded.host_id,
                display_name = excluded.display_name,
                lan_allowed = excluded.lan_allowed,
                remote_allowed = excluded.remote_allowed,
                remote_approvals = excluded.remote_approvals,
                remote_attachments = excluded.remote_attachments,
                biometric_required = excluded.biometric_required,
                device_public_key_b64 = excluded.device_public_key_b64,
                device_fingerprint = excluded.device_fingerprint,
                device_credential_version = excluded.device_credential_version,
                suspended_at = NULL,
                revoked_at = NULL,
                revision = remote_device_trust.revision + 1,
                updated_at = excluded.updated_at
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, deviceId)
            // host_id is overwritten on conflict, so re-pairing under another host moves the
            // device there.
            ps.setString(2, hostId)
            ps.setString(3, displayName)
            ps.setInt(4, if (lanAllowed) 1 else 0)
            ps.setInt(5, if (remoteAllowed) 1 else 0)
            ps.setInt(6, if (remoteApprovals) 1 else 0)
            ps.setInt(7, if (remoteAttachments) 1 else 0)
            ps.setInt(8, if (biometricRequired) 1 else 0)
            ps.setString(9, devicePublicKeyB64)
            ps.setString(10, deviceFingerprint)
            ps.setInt(11, deviceCredentialVersion)
            ps.setString(12, now.toString())
            ps.setString(13, now.toString())
            ps.executeUpdate()
        }
        // Read back on the same connection. paired_at and credential_state are never updated here,
        // so a re-pair keeps the first pairing time and the earlier credential state.
        checkNotNull(c.device(deviceId))
    }

    /**
     * Applies [action] to a device of [hostId] in one transaction. A repeated [idempotencyKey]
     * with the same request replays the stored outcome; with another request it conflicts.
     */
    fun applyTrustedDeviceAction(
        hostId: String,
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
        now: Instant,
    ): TrustedDeviceActionPersistenceResult = database.transaction { c ->
        val fingerprint = "$hostId|$deviceId|$action|$expectedRevision"
        // The log is checked first, so a repeated key returns the stored outcome even if the
        // device has changed or been removed since.
        c.prepareStatement(
            "SELECT request_fingerprint, result_state, result_revision, result_changed, result_updated_at FROM remote_device_action WHERE key = ?",
        ).use { ps ->
            ps.setString(1, idempotencyKey)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    // The fingerprint includes expectedRevision. Example: a key first used to
                    // SUSPEND at revision 4, then sent with revision 5, is an IdempotencyConflict.
                    if (rs.getString(1) != fingerprint) return@transaction TrustedDeviceActionPersistenceResult.IdempotencyConflict
                    // The replayed response takes state, revision, changed flag and update time
                    // from the log, not from the device's current row.
                    return@transaction TrustedDeviceActionPersistenceResult.Applied(
                        TrustedDeviceActionResponse(
                            deviceId, action, rs.getString(2), rs.getLong(3), rs.getInt(4) == 1, Instant.parse(rs.getString(5)),
                        ),
                    )
                }
            }
        }
        val device = c.device(deviceId)?.takeIf { it.hostId == hostId }
            ?: return@transaction TrustedDeviceActionPersistenceResult.NotFound
        // The caller must have read the current revision. Example: the caller read 4, another
        // action moved the device to 5, so the result is RevisionConflict(5) and nothing is
        // written or logged.
        if (device.revision != expectedRevision) {
            return@transaction TrustedDeviceActionPersistenceResult.RevisionConflict(device.revision)
        }
        var suspendedAt = device.suspendedAt
        var revokedAt = device.revokedAt
        when (action) {
            // Suspending a revoked or already suspended device changes nothing and keeps any
            // existing suspension time.
            TrustedDeviceAction.SUSPEND -> if (!device.isRevoked && suspendedAt == null) suspendedAt = now
            TrustedDeviceAction.RESUME -> {
                // Returns before logging, so the idempotency key stays unused, as with NotFound
                // and RevisionConflict.
                if (device.isRevoked) return@transaction TrustedDeviceActionPersistenceResult.DeviceRevoked
                // Resuming a device that is not suspended leaves suspendedAt null, so changed
                // stays false.
                suspendedAt = null
            }
            // Revoking leaves suspendedAt as it was.
            TrustedDeviceAction.REVOKE -> if (revokedAt == null) revokedAt = now
        }
        val changed = suspendedAt != device.suspendedAt || revokedAt != device.revokedAt
        // Example: an unsuspended device at revision 4 gets SUSPEND with expected revision 4.
        // suspendedAt becomes now, changed is true, the revision becomes 5 and the state is
        // SUSPENDED. A no-op keeps revision 4 and the old updatedAt.
        val revision = if (changed) device.revision + 1 else device.revision
        val updatedAt = if (changed) now else device.updatedAt
        if (changed) {
            c.prepareStatement(
                "UPDATE remote_device_trust SET suspended_at = ?, revoked_at = ?, revision = ?, updated_at = ? WHERE device_id = ?",
            ).use { ps ->
                ps.setString(1, suspendedAt?.toString())
                ps.setString(2, revokedAt?.toString())
                ps.setLong(3, revision)
                ps.setString(4, now.toString())
                ps.setString(5, deviceId)
                ps.executeUpdate()
            }
        }
        // Revocation outranks suspension when both times are set.
        val state = when {
            revokedAt != null -> "REVOKED"
            suspendedAt != null -> "SUSPENDED"
            else -> "ACTIVE"
        }
        // Every applied outcome is logged under the key, no-ops included, in the same transaction
        // as the device update, so a repeat of the same request replays this response.
        c.prepareStatement(
            """
            INSERT INTO remote_device_action
                (key, request_fingerprint, device_id, action, result_state, result_revision, result_changed, result_updated_at, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, idempotencyKey)
            ps.setString(2, fingerprint)
            ps.setString(3, deviceId)
            ps.setString(4, action.name)
            ps.setString(5, state)
            ps.setLong(6, revision)
            ps.setInt(7, if (changed) 1 else 0)
            ps.setString(8, updatedAt.toString())
            ps.setString(9, now.toString())
            ps.executeUpdate()
        }
        TrustedDeviceActionPersistenceResult.Applied(
            TrustedDeviceActionResponse(deviceId, action, state, revision, changed, updatedAt),
        )
    }

    /**
     * Takes the caller's connection, so lookups inside applyTrustedDeviceAction run within its
     * transaction.
     */
    private fun Connection.device(deviceId: String): RemoteDeviceTrustRecord? =
        prepareStatement("SELECT * FROM remote_device_trust WHERE device_id = ?").use { ps ->
            ps.setString(1, deviceId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toDevice() else null }
        }

    /**
     * A null column gives null; any other text must be ISO-8601, or Instant.parse throws.
     */
    private fun ResultSet.instant(column: String): Instant? = getString(column)?.let { Instant.parse(it) }

    /**
     * An allowed_device_ids value that is null or not a JSON list of strings reads as an empty set
     * instead of failing.
     */
    private fun ResultSet.toRegistration() = RemoteHostRegistrationRecord(
        id = getString("id"),
        hostId = getString("host_id"),
        enabled = getInt("enabled") == 1,
        relayEndpoint = getString("relay_endpoint"),
        allowedDeviceIds = getString("allowed_device_ids")
            ?.let { runCatching { Json.decodeFromString(idList, it) }.getOrNull() }?.toSet() ?: emptySet(),
        protocolVersion = getInt("protocol_version"),
        credentialState = getString("credential_state"),
        lastCredentialRotation = instant("last_credential_rotation"),
        rotationDueAt = instant("rotation_due_at"),
        registeredAt = Instant.parse(getString("registered_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    /**
     * Each permission flag is true only for a stored 1, so any other integer reads as false.
     */
    private fun ResultSet.toDevice() = RemoteDeviceTrustRecord(
        deviceId = getString("device_id"),
        hostId = getString("host_id"),
        displayName = getString("display_name"),
        lanAllowed = getInt("lan_allowed") == 1,
        remoteAllowed = getInt("remote_allowed") == 1,
        remoteApprovals = getInt("remote_approvals") == 1,
        remoteAttachments = getInt("remote_attachments") == 1,
        biometricRequired = getInt("biometric_required") == 1,
        credentialState = getString("credential_state"),
        devicePublicKeyB64 = getString("device_public_key_b64"),
        deviceFingerprint = getString("device_fingerprint"),
        deviceCredentialVersion = getInt("device_credential_version"),
        suspendedAt = instant("suspended_at"),
        revokedAt = instant("revoked_at"),
        pairedAt = Instant.parse(getString("paired_at")),
        revision = getLong("revision"),
        updatedAt = Instant.parse(getString("updated_at")),
    )
}
