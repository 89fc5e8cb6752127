package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.host.security.SecureCredentialStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val credentialStore: SecureCredentialStore,
    private val httpExecutor: HttpExecutor,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private val sessionMutationLock = Any()
    /**
     * Refresh holds this mutex across the suspending HTTP call, which a synchronized block cannot
     * span.
     */
    private val tokenRefreshMutex = Mutex()

    /**
     * Refreshes the stored session with its refresh token, unless it changed meanwhile or is still
     * valid for more than a minute and no refresh is forced.
     */
    private suspend fun refreshStoredSession(staleSession: StoredSession, force: Boolean): SessionPreparation = tokenRefreshMutex.withLock {
        when (val currentSession = readStoredSession()) {
            is StoredSessionRead.Present -> {
                val current = currentSession.session
                // Another caller refreshed or replaced the session while this one waited on the
                // mutex. Using the old refresh token again could overwrite newer tokens, so the
                // caller gets the current session.
                if (current != staleSession) return SessionPreparation.Changed(current)
                // The session is treated as due for refresh once it has 60 seconds or less left,
                // so it is not handed out just before it expires.
                if (!force && current.account.tokenExpiresAtMillis > clockMillis() + 60_000L) {
                    return SessionPreparation.Ready(current)
                }
                val authority = trustedAuthority(config.authority)
                    ?: return SessionPreparation.Offline
                val clientId = config.clientId?.takeIf(String::isNotBlank)
                    ?: return SessionPreparation.Offline
                val tokenEndpoint = entraEndpoint(authority, "/oauth2/v2.0/token")
                    ?: return SessionPreparation.Offline
                val response = runCatching {
                    httpExecutor.postForm(
                        tokenEndpoint,
                        linkedMapOf(
                            "client_id" to clientId,
                            "grant_type" to "refresh_token",
                            "refresh_token" to current.refreshToken,
                        ),
                    )
                }.getOrNull() ?: return SessionPreparation.Offline
                if (!response.isOk) {
                    val errorCode = runCatching {
                        json.parseToJsonElement(response.body).jsonObject["error"]
                            ?.jsonPrimitive
                            ?.contentOrNull
                    }.getOrNull()
                    // Only the listed error codes discard the session. Any other failure, or a
                    // body that is not JSON, is treated as offline and keeps the stored session.
                    return if (errorCode in TERMINAL_REFRESH_ERRORS) {
                        rejectRefreshedSession(current)
                    } else {
                        SessionPreparation.Offline
                    }
                }
                val tokenResponse = runCatching { json.parseToJsonElement(response.body).jsonObject }
                    .getOrNull() ?: return SessionPreparation.Offline
                val accessToken = tokenResponse["access_token"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() && it.length <= 16_384 } ?: return SessionPreparation.Offline
                val refreshToken = tokenResponse["refresh_token"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() && it.length <= 16_384 } ?: current.refreshToken
                val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.longOrNull
                    ?.takeIf { it > 0 } ?: return SessionPreparation.Offline
                // For example, expires_in 3600 gives now + 3,600,000 ms. A value large enough to
                // overflow a Long gives Offline instead of a wrapped expiry.
                val tokenExpiresAtMillis = runCatching {
                    Math.addExact(clockMillis(), Math.multiplyExact(expiresIn, 1_000L))
                }.getOrNull() ?: return SessionPreparation.Offline
                val refreshed = current.copy(
                    account = current.account.copy(tokenExpiresAtMillis = tokenExpiresAtMillis),
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                )
                commitRefreshedSession(current, refreshed)
            }
            StoredSessionRead.Missing -> SessionPreparation.Rejected("UNAUTHENTICATED")
            StoredSessionRead.Unavailable -> SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
        }
    }

    private fun commitRefreshedSession(expected: StoredSession, refreshed: StoredSession): SessionPreparation = synchronized(sessionMutationLock) {
        when (val currentSession = readStoredSession()) {
            is StoredSessionRead.Present -> {
                // The HTTP call ran outside this lock, so the store is checked again here and
                // written only if it still holds the session the refresh started from.
                if (currentSession.session != expected) return SessionPreparation.Changed(currentSession.session)
                runCatching {
                    credentialStore.store("colter-account-access", refreshed.accessToken)
                    credentialStore.store("colter-account-refresh", refreshed.refreshToken)
                    credentialStore.store("colter-account-expiry", refreshed.account.tokenExpiresAtMillis.toString())
                    // Read back to verify that the secure store really persisted the refreshed session.
                    val persisted = (readStoredSession() as? StoredSessionRead.Present)?.session
                    if (persisted != refreshed) {
                        // A failed read-back may leave the three entries mismatched, such as a new
                        // access token with an old expiry, so all local account material is
                        // cleared.
                        clearLocalAccountMaterial()
                        return SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
                    }
                }.onFailure {
                    clearLocalAccountMaterial()
                    return SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
                }
                SessionPreparation.Ready(refreshed)
            }
            // The session was removed while the refresh ran, so the refreshed one is not stored.
            StoredSessionRead.Missing -> SessionPreparation.Changed(null)
            StoredSessionRead.Unavailable -> SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
        }
    }

    private fun rejectRefreshedSession(expected: StoredSession): SessionPreparation = synchronized(sessionMutationLock) {
        when (val currentSession = readStoredSession()) {
            is StoredSessionRead.Present -> if (currentSession.session == expected) {
                clearLocalAccountMaterial()
                SessionPreparation.Rejected("UNAUTHENTICATED")
            } else {
                SessionPreparation.Changed(currentSession.session)
            }
            StoredSessionRead.Missing -> SessionPreparation.Changed(null)
            StoredSessionRead.Unavailable -> SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
        }
    }

    /** Runs a request with the stored session and decodes its response. */
    private suspend fun <T> authenticatedRequest(
        endpoint: TrustedEndpoint,
        request: suspend (StoredSession, TrustedEndpoint) -> HttpResponseResult,
        decode: (HttpResponseResult) -> T,
    ): AccountAuthControlPlaneResult<T> = authenticatedRequestWithSession(endpoint, request) { response, _ ->
        decode(response)
    }
}
