package app.host.account

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json

internal class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val storeProvider: () -> EncryptedAccountSessionStore,
    private val discoveryClient: MicrosoftDiscoveryClient,
    private val refreshCoordinator: AccountRefreshCoordinator,
    private val controlPlaneTransport: AccountControlPlaneTransport,
    private val urlOpener: (String) -> Unit = { url ->
        if (ColterAuthBrowserLauncher.open(url) != ColterAuthBrowserLauncher.Result.Opened) {
            throw AuthBrowserUnavailable()
        }
    },
    listenerFactory: ((String) -> AccountAuthCallbackListener)? = null,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private var pendingAttempt: PendingAttempt? = null
    private var accountSignOutInProgress = false
    @Volatile private var adoptionWarning: AccountAdoptionWarning? = null
    private val listenerFactory: (String) -> AccountAuthCallbackListener =
        listenerFactory ?: { LoopbackAccountAuthCallbackListener(it) }

    private fun clearPendingAttempt(attempt: PendingAttempt) {
        val shouldStop = synchronized(lock) {
            // Compare by identity so that a stale caller cannot clear a newer attempt that
            // replaced this one.
            if (pendingAttempt !== attempt) {
                false
            } else {
                pendingAttempt = null
                attempt.cancelled.complete(Unit)
                true
            }
        }
        // The listener is stopped outside the lock, and only by the caller that detached the
        // attempt, so it is stopped once.
        if (shouldStop) runCatching { attempt.listener.stop() }
    }

    private fun beginSignOut(): SignOutPreparation {
        var attempt: PendingAttempt? = null
        val preparation = synchronized(lock) {
            when {
                accountSignOutInProgress -> SignOutPreparation.ActionInProgress
                // Sign-out is refused while a callback has claimed completion, because that
                // attempt is about to establish a session.
                pendingAttempt?.completionClaimed == true -> SignOutPreparation.AuthCompletionInProgress
                else -> {
                    accountSignOutInProgress = true
                    attempt = pendingAttempt
                    pendingAttempt = null
                    attempt?.cancelled?.complete(Unit)
                    SignOutPreparation.Ready
                }
            }
        }
        attempt?.let { runCatching { it.listener.stop() } }
        return preparation
    }

    private fun endSignOut() {
        synchronized(lock) { accountSignOutInProgress = false }
    }

    private fun activePendingAttemptOrExpire(): PendingAttempt? {
        var expired: PendingAttempt? = null
        val active = synchronized(lock) {
            val current = pendingAttempt ?: return@synchronized null
            when {
                // A claimed attempt never expires here, even after its time has run out.
                !current.completionClaimed && remainingAttemptMillis(current) <= 0L -> {
                    pendingAttempt = null
                    current.cancelled.complete(Unit)
                    expired = current
                    null
                }
                else -> current
            }
        }
        expired?.let { runCatching { it.listener.stop() } }
        return active
    }

    private fun authCompletionInProgressFailure(): AccountAuthControlPlaneResult.Failure =
        AccountAuthControlPlaneResult.Failure(
            409,
            "AUTH_COMPLETION_IN_PROGRESS",
            "Account authentication is completing",
        )

    private fun accountActionInProgressFailure(): AccountAuthControlPlaneResult.Failure =
        AccountAuthControlPlaneResult.Failure(
            409,
            "ACCOUNT_ACTION_IN_PROGRESS",
            "Another account action is in progress",
        )

    // Never negative: created at 1000 and checked at 301500 gives 1000 + 300000 - 301500, which is
    // clamped to 0.
    private fun remainingAttemptMillis(attempt: PendingAttempt): Long =
        (attempt.createdAtMillis + AUTH_ATTEMPT_TTL_MILLIS - clockMillis()).coerceAtLeast(0)

    private fun buildAuthorizeUrl(
        authority: URI,
        clientId: String?,
        redirectUri: String,
        state: String,
        nonce: String,
        codeChallenge: String,
    ): String {
        // The chain applies to the API scope text only, which is then appended to the base scopes
        // and deduplicated: "a  openid" yields "openid profile offline_access a".
        val scopes = (BASE_SCOPES + (config.apiScope ?: "")
            .trim()
            .split(Regex("\\s+"))
            .filter(String::isNotBlank))
            .distinct()
            .joinToString(" ")
        val parameters = linkedMapOf(
            "client_id" to requireNotNull(clientId),
            "response_type" to "code",
            "redirect_uri" to redirectUri,
            "response_mode" to "query",
            "scope" to scopes,
            "state" to state,
            "nonce" to nonce,
            "code_challenge" to codeChallenge,
            "code_challenge_method" to "S256",
            "prompt" to "select_account",
        )
        val query = parameters.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
        // Trimming avoids a double slash when the authority ends in "/".
        return authority.toASCIIString().trimEnd('/') + "/oauth2/v2.0/authorize?" + query
    }

    private fun PendingAttempt.toStartResult(): AccountAuthStartResult =
        if (browserOpened) {
            AccountAuthStartResult.Started(authorizationUrl, attemptId)
        } else {
            AccountAuthStartResult.BrowserUnavailable(authorizationUrl, attemptId)
        }

    private fun EstablishedAccount.toStatus(
        warning: AccountAdoptionWarning? = adoptionWarning,
    ): AccountAuthStatus.SignedIn =
        AccountAuthStatus.SignedIn(
            accountId = accountId,
            accountName = displayName,
            personalWorkspaceId = personalWorkspaceId,
            expiresAtMillis = tokenExpiresAtMillis,
            adoptionWarning = warning,
        )

    companion object {
        // A pending sign-in attempt expires five minutes after it was created.
        private const val AUTH_ATTEMPT_TTL_MILLIS = 300_000L

        // 32 bytes encode to 43 characters, since no padding is added.
        private fun randomUrlSafeToken(bytes: Int): String {
            val value = ByteArray(bytes)
            SecureRandom().nextBytes(value)
            return base64Url(value)
        }

        private fun base64Url(value: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(value)

        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(StandardCharsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }

        // URLEncoder produces form encoding, where a space becomes "+". A literal "+" is already
        // "%2B", so this turns only spaces into "%20".
        private fun urlEncode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

        private val BASE_SCOPES = listOf("openid", "profile", "offline_access")

        private val json = Json { ignoreUnknownKeys = true }
    }
}
