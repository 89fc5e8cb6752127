/*
 * Keeps one long-term Ed25519 signing key per host id across restarts. ensureOrCreate returns the
 * stored identity while its private key is still retrievable. Otherwise it generates a pair,
 * stores the private half in the credential store and upserts the row with the public key,
 * fingerprint and store reference. loadPrivateKey follows that reference back to a usable key, and
 * both methods read the row through load.
 */
package app.host.remote.crypto

import app.host.persistence.Database
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHostIdentityMetadata
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * The host's long-term Ed25519 identity. The public key and fingerprint live in
 * `remote_host_identity`; the private key lives only in the secure credential store, which the
 * row names by `secure_store_ref`.
 */
class RemoteHostIdentity(
    private val store: SecureCredentialStore,
    private val database: Database,
    private val clock: Clock = Clock.System,
) {
    /** Returns the identity of [hostId], creating the key pair on first use. */
    @Synchronized
    fun ensureOrCreate(hostId: String): RemoteHostIdentityMetadata {
        load(hostId)?.let { (metadata, ref) ->
            // A row whose private key is gone from the store cannot sign; it is replaced below.
            if (store.retrieve(ref) != null) return metadata
        }
        // Reached only when there is no row or the row's reference no longer resolves in the
        // store.
        val keyPair = generateEd25519KeyPair()
        val publicB64 = base64(keyPair.public.encoded)
        val fingerprint = publicKeyFingerprint(publicB64)
        // The private key is saved as base64 of its PKCS#8 encoding, which loadPrivateKey decodes.
        // The row stores the reference the store returns.
        val ref = store.store(providerId(hostId), base64(keyPair.private.encoded))
        val now = clock.now().toString()
        // A new host gets key_version 1. A replaced key keeps the row's id and created_at, raises
        // key_version by one and sets rotated_at. Example: losing the stored key of version 1
        // gives version 2.
        database.withConnection { c ->
            c.prepareStatement(
                """
                INSERT INTO remote_host_identity
                    (id, host_id, public_identity_key, key_version, fingerprint, secure_store_ref, created_at, updated_at)
                VALUES (?, ?, ?, 1, ?, ?, ?, ?)
                ON CONFLICT(host_id) DO UPDATE SET
                    public_identity_key = excluded.public_identity_key,
                    key_version = remote_host_identity.key_version + 1,
                    fingerprint = excluded.fingerprint,
                    secure_store_ref = excluded.secure_store_ref,
                    rotated_at = excluded.updated_at,
                    updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, "rhi-${UUID.randomUUID()}")
                ps.setString(2, hostId)
                ps.setString(3, publicB64)
                ps.setString(4, fingerprint)
                ps.setString(5, ref)
                ps.setString(6, now)
                ps.setString(7, now)
                ps.executeUpdate()
            }
        }
        // The row is read back so the returned metadata shows the version the database assigned,
        // not the 1 in the insert values.
        return checkNotNull(load(hostId)).first
    }

    /** The Ed25519 private key of [hostId], or null when no identity or key is stored. */
    fun loadPrivateKey(hostId: String): PrivateKey? {
        val (_, ref) = load(hostId) ?: return null
        val encoded = store.retrieve(ref) ?: return null
        // Throws if the stored text is not base64 PKCS#8 of an Ed25519 key; null comes only from a
        // missing row or store entry.
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(decodeB64(encoded)))
    }

    private fun load(hostId: String): Pair<RemoteHostIdentityMetadata, String>? = database.withConnection { c ->
        c.prepareStatement(
            "SELECT public_identity_key, fingerprint, key_version, secure_store_ref FROM remote_host_identity WHERE host_id = ?",
        ).use { ps ->
            ps.setString(1, hostId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else RemoteHostIdentityMetadata(
                    hostId = hostId,
                    publicIdentityKey = rs.getString(1),
                    fingerprint = rs.getString(2),
                    keyVersion = rs.getInt(3),
                ) to rs.getString(4)
            }
        }
    }

    /**
     * Every store call for a host passes this same provider id.
     */
    private fun providerId(hostId: String) = "remote-host-identity:$hostId"
}
