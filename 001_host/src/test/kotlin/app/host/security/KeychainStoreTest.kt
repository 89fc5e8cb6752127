/*
 * Tests DefaultKeychainStore against the platform keychain under a per-run service name: a key is
 * stored through one instance and read back through a second.
 */
package app.host.security

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KeychainStoreTest {
    /** An empty keychain is usable, and a key stored before a restart resolves after it. */
    @Test
    fun keychainIsUsedFromAnEmptyStoreAndKeepsKeysAcrossInstances() {
        // A random service name per run keeps entries from earlier runs out of this store.
        val service = "test-${UUID.randomUUID()}"
        val first = DefaultKeychainStore(service)
        assertTrue(first.isAvailable)
        val ref = first.store("provider-1", "sk-secret")

        // A second instance over the same service stands in for a restart.
        val afterRestart = DefaultKeychainStore(service)
        assertTrue(afterRestart.isAvailable)
        assertEquals("sk-secret", afterRestart.retrieve(ref))
    }
}
