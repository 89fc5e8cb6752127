package app.host.account

import app.host.security.SecureCredentialStore
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AccountAuthCoordinator(
    private val credentialStore: SecureCredentialStore,
    private val clockMillis: () -> Long,
) {
    /**
     * Guards pendingAttempt. When persisting, it is taken last, inside accountSessionMutex and
     * then sessionMutationLock.
     */
    private val lock = Any()
    /**
     * Serialises every clear, write and read of the stored session keys, so a read never sees a
     * half-written set.
     */
    private val sessionMutationLock = Any()
    private val accountSessionMutex = Mutex()
    private var pendingAttempt: PendingAttempt? = null

    private suspend fun persistAuthenticatedAccount(
        attempt: PendingAttempt,
        account: EstablishedAccount,
        tokens: EntraTokenSet,
    ): PersistResult = accountSessionMutex.withLock {
        synchronized(sessionMutationLock) {
            if (!isActiveAttempt(attempt)) return@synchronized PersistResult.Inactive
            try {
                requireSecureStoreAvailable()
                // Clearing first means no key from an earlier session survives beside the new
                // ones.
                clearLocalAccountMaterial()
                storeAuthenticatedSession(account, tokens)
                // The attempt may have been superseded while the keys were written, so its
                // material is wiped rather than left stored.
                if (!isActiveAttempt(attempt)) {
                    clearLocalAccountMaterial()
                    return@synchronized PersistResult.Inactive
                }
                // Read the session back to confirm the secure store really kept what was written.
                val stored = (readStoredSession() as? StoredSessionRead.Present)?.session
                if (stored?.matches(account, tokens) != true) {
                    clearLocalAccountMaterial()
                    return@synchronized PersistResult.SecureStorageUnavailable
                }
                // The final check runs under the lock guarding pendingAttempt and compares by
                // identity, so only this exact, uncancelled attempt is reported as Persisted.
                synchronized(lock) {
                    if (pendingAttempt !== attempt || attempt.cancelled.isCompleted) {
                        clearLocalAccountMaterial()
                        return@withLock PersistResult.Inactive
                    }
                }
                PersistResult.Persisted
            } catch (_: Throwable) {
                clearLocalAccountMaterial()
                PersistResult.SecureStorageUnavailable
            }
        }
    }

    private fun storeAuthenticatedSession(account: EstablishedAccount, tokens: EntraTokenSet) {
        credentialStore.store("colter-account-access", tokens.accessToken)
        credentialStore.store("colter-account-refresh", tokens.refreshToken)
        credentialStore.store("colter-account-id-token", tokens.idToken)
        credentialStore.store("colter-account-id", account.accountId)
        credentialStore.store("colter-account-display-name", account.displayName)
        credentialStore.store("colter-account-personal-workspace-id", account.personalWorkspaceId)
        // Expiry is stored as a decimal string; a value that fails toLongOrNull on read makes the
        // whole session Missing.
        credentialStore.store("colter-account-expiry", account.tokenExpiresAtMillis.toString())
        credentialStore.store("colter-account-session-family", account.sessionFamilyId)
        credentialStore.store("colter-account-device-id", account.deviceId)
    }

    private fun installationId(): String {
        requireSecureStoreAvailable()
        val existing = credentialStore.retrieveByProviderId("colter-installation-id")
        if (existing != null) {
            // Throws if the stored value is not a UUID, instead of quietly replacing it.
            UUID.fromString(existing)
            return existing
        }
        val generated = UUID.randomUUID().toString()
        credentialStore.store("colter-installation-id", generated)
        // Reads the new id back to prove it was kept before anyone relies on it.
        check(credentialStore.retrieveByProviderId("colter-installation-id") == generated) {
            "installation id was not durably stored"
        }
        return generated
    }

    private fun readStoredSession(): StoredSessionRead = synchronized(sessionMutationLock) { try {
        requireSecureStoreAvailable()
        val accessToken = credentialStore.retrieveByProviderId("colter-account-access")
        val refreshToken = credentialStore.retrieveByProviderId("colter-account-refresh")
        val idToken = credentialStore.retrieveByProviderId("colter-account-id-token")
        val accountId = credentialStore.retrieveByProviderId("colter-account-id")
        val displayName = credentialStore.retrieveByProviderId("colter-account-display-name")
        val personalWorkspaceId = credentialStore.retrieveByProviderId("colter-account-personal-workspace-id")
        val expiry = credentialStore.retrieveByProviderId("colter-account-expiry")?.toLongOrNull()
        val sessionFamilyId = credentialStore.retrieveByProviderId("colter-account-session-family")
        val deviceId = credentialStore.retrieveByProviderId("colter-account-device-id")
        // All nine values are required; one absent or blank value yields Missing, never a partial
        // session.
        if (
            accessToken.isNullOrBlank() ||
            refreshToken.isNullOrBlank() ||
            idToken.isNullOrBlank() ||
            accountId.isNullOrBlank() ||
            displayName.isNullOrBlank() ||
            personalWorkspaceId.isNullOrBlank() ||
            expiry == null ||
            sessionFamilyId.isNullOrBlank() ||
            deviceId.isNullOrBlank()
        ) {
            StoredSessionRead.Missing
        } else {
            StoredSessionRead.Present(
                StoredSession(
                    account = EstablishedAccount(
                        accountId = accountId,
                        displayName = displayName,
                        personalWorkspaceId = personalWorkspaceId,
                        tokenExpiresAtMillis = expiry,
                        deviceId = deviceId,
                        sessionFamilyId = sessionFamilyId,
                    ),
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    idToken = idToken,
                    sessionFamilyId = sessionFamilyId,
                    deviceId = deviceId,
                ),
            )
        }
    } catch (_: Throwable) {
        // Storage errors stay distinct from an absent session.
        StoredSessionRead.Unavailable
    }
    }

    // A session whose token expires within the next minute is refreshed before use.
    private suspend fun prepareStoredSession(session: StoredSession): SessionPreparation =
        if (session.account.tokenExpiresAtMillis > clockMillis() + 60_000L) {
            SessionPreparation.Ready(session)
        } else {
            // With now = 1_000_000 and expiry = 1_060_000 the check fails, so a token exactly one
            // minute from expiry is refreshed.
            refreshStoredSession(session, force = false)
        }

    private enum class PersistResult {
        Persisted,
        Inactive,
        SecureStorageUnavailable,
    }
}
