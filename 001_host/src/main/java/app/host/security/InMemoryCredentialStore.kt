/*
 * Keeps secrets in two concurrent maps, reference to secret and provider to its latest reference,
 * so nothing outlives the process.
 */
package app.host.security

import java.util.concurrent.ConcurrentHashMap

class InMemoryCredentialStore : SecureCredentialStore {
  private val byRef = ConcurrentHashMap<String, String>()
  private val refByProvider = ConcurrentHashMap<String, String>()

  override val storageNamespace: String = "in-memory-v1"

  override fun store(providerId: String, secret: String): String {
    val ref = "cred-$providerId-${System.nanoTime()}"
    byRef[ref] = secret
    // Replaces the provider's earlier reference, though that older secret stays retrievable by its
    // own reference.
    refByProvider[providerId] = ref
    return ref
  }

  override fun retrieve(credentialRef: String): String? = byRef[credentialRef]

  override fun remove(credentialRef: String) {
    byRef.remove(credentialRef)
    // Scans every provider entry to unlink any that point at this reference.
    refByProvider.entries.removeIf { it.value == credentialRef }
  }

  override fun retrieveByProviderId(providerId: String): String? =
    refByProvider[providerId]?.let { byRef[it] }

  override fun removeByProviderId(providerId: String) {
    refByProvider.remove(providerId)?.let { byRef.remove(it) }
  }
}
