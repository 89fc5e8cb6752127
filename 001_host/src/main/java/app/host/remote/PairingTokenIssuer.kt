/*
 * Holds one active pairing token, synchronized on the issuer. Consuming it records its digest with
 * the binding and rotates to a new random UUID, so a replay succeeds only for that binding.
 */
package app.host.remote

import java.security.MessageDigest
import java.util.UUID

class PairingTokenIssuer(initialToken: String = UUID.randomUUID().toString()) {
    private var activeToken = initialToken
    private val consumedBindings = LinkedHashMap<String, String>()

    @Synchronized
    fun current(): String = activeToken

    @Synchronized
    fun consume(candidate: String?, binding: String): PairingTokenUse {
        if (candidate.isNullOrBlank() || binding.isBlank()) return PairingTokenUse.Rejected
        // Trimming means surrounding whitespace changes neither the replay lookup nor the active
        // comparison.
        val normalized = candidate.trim()
        val digest = sha256Hex(normalized.encodeToByteArray())
        // A token that was already used is only accepted again for the same binding.
        consumedBindings[digest]?.let { previous ->
            return if (MessageDigest.isEqual(previous.encodeToByteArray(), binding.encodeToByteArray())) {
                PairingTokenUse.Idempotent
            } else {
                PairingTokenUse.Rejected
            }
        }
        // Reached only for digests not yet consumed; compares with the active token in constant
        // time.
        val activeMatches = MessageDigest.isEqual(
            activeToken.encodeToByteArray(),
            normalized.encodeToByteArray(),
        )
        if (!activeMatches) return PairingTokenUse.Rejected

        consumedBindings[digest] = binding
        // Keep only the most recently consumed tokens, dropping the oldest first.
        while (consumedBindings.size > MaxConsumedTokens) {
            // Insertion order puts the oldest key first; once a token is evicted, its replay falls
            // through here and is rejected, since the active token has rotated.
            consumedBindings.remove(consumedBindings.keys.first())
        }
        activeToken = UUID.randomUUID().toString()
        return PairingTokenUse.Accepted
    }

    private companion object {
        const val MaxConsumedTokens = 8
    }
}
