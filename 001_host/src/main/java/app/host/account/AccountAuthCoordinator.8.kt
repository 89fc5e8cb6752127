package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

// This file holds one part of AccountAuthCoordinator: the callback wait, the completion of a sign-in attempt,
// and the helpers that claim and check a pending attempt. The other parts of the class are not shown here.
// Members used here that are declared elsewhere:
//   private suspend fun persistAuthenticatedAccount(attempt: PendingAttempt, account: EstablishedAccount, tokens: EntraTokenSet): PersistResult
//   private fun installationId(): String
//   private fun publishCompletedStatus(attempt: PendingAttempt, account: EstablishedAccount, warning: AccountAdoptionWarning): AccountAuthStatus.SignedIn?
//   private suspend fun refreshCommercialLicense(account: EstablishedAccount)
//   private fun adoptLocalTenant(account: EstablishedAccount): AccountAdoptionWarning
//   private fun clearPendingAttempt(attempt: PendingAttempt)
//   private fun remainingAttemptMillis(attempt: PendingAttempt): Long
//   companion object Companion: fun trustedAuthority(rawAuthority: String): URI?
//   companion object Companion: fun entraEndpoint(authority: URI, path: String): TrustedEndpoint?
//   companion object Companion: fun controlPlaneEndpoint(baseUrl: String, path: String): TrustedEndpoint?
//   companion object Companion: fun idTokenNonce(idToken: String): String?
//   class PendingAttempt
class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val tokenExchange: suspend (TokenExchangeRequest) -> EntraTokenSet,
    private val establish: suspend (ControlPlaneEstablishRequest) -> EstablishedAccount,
    private val hostname: () -> String,
    private val appVersion: () -> String,
    private val lock: Any = Any(),
) {
    private var pendingAttempt: PendingAttempt? = null

    private enum class PersistResult { Persisted, Inactive, SecureStorageUnavailable }

    private suspend fun awaitCallback(attempt: PendingAttempt): AccountAuthCompletionResult {
        val remainingMilliseconds = remainingAttemptMillis(attempt)
        // An attempt that has already expired is closed before anything starts listening.
        if (remainingMilliseconds <= 0L) {
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied("AUTH_ATTEMPT_EXPIRED")
        }
        val callback = awaitCallbackOrCancellation(attempt, remainingMilliseconds)
            ?: run {
                clearPendingAttempt(attempt)
                // A null result means either expiry or cancellation. The cancelled flag decides
                // which, and a cancellation takes precedence over the timeout.
                return AccountAuthCompletionResult.Denied(
                    if (attempt.cancelled.isCompleted) {
                        "AUTH_CALLBACK_UNKNOWN_OR_REPLAYED"
                    } else {
                        "AUTH_ATTEMPT_EXPIRED"
                    },
                )
            }
        if (callback is LoopbackOAuthCallbackListener.OAuthCallbackResult.Failure) {
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied(
                if (callback.error == "state_mismatch") "AUTH_STATE_MISMATCH" else "AUTH_CALLBACK_DENIED",
            )
        }
        // Only Success remains once null and Failure are handled.
        val success = callback as LoopbackOAuthCallbackListener.OAuthCallbackResult.Success
        claimCallback(attempt, success.state)?.let { code ->
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied(code)
        }
        return complete(attempt, success.code)
    }

    private suspend fun complete(
        attempt: PendingAttempt,
        code: String,
    ): AccountAuthCompletionResult {
        try {
            val authority = trustedAuthority(config.authority)
                ?: return AccountAuthCompletionResult.Denied("AUTHORITY_REJECTED")
            val clientId = config.clientId
                ?: return AccountAuthCompletionResult.Denied("AUTHORITY_REJECTED")
            val tokenEndpoint = entraEndpoint(authority, "/oauth2/v2.0/token")
                ?: return AccountAuthCompletionResult.Denied("AUTHORITY_REJECTED")
            val tokens = tokenExchange(
                TokenExchangeRequest(
                    endpoint = tokenEndpoint,
                    clientId = clientId,
                    code = code,
                    redirectUri = attempt.redirectUri,
                    codeVerifier = attempt.codeVerifier,
                ),
            )
            // The token exchange suspends, so the attempt may have been cancelled or replaced by a
            // newer one meanwhile. Without this check a stale sign-in could still reach the
            // control plane.
            if (!isActiveAttempt(attempt)) {
                return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
            }
            if (idTokenNonce(tokens.idToken) != attempt.nonce) {
                return AccountAuthCompletionResult.Denied("AUTH_NONCE_MISMATCH")
            }
            // A failure to read the installation id is reported as a storage problem, not as a
            // generic completion failure.
            val installationId = try {
                installationId()
            } catch (failure: Throwable) {
                return AccountAuthCompletionResult.Denied("SECURE_STORAGE_UNAVAILABLE")
            }
            val establishEndpoint = controlPlaneEndpoint(config.cpBaseUrl, "/auth/entra/establish")
                ?: return AccountAuthCompletionResult.Denied("AUTH_CONTROL_PLANE_REJECTED")
            val account = establish(
                ControlPlaneEstablishRequest(
                    endpoint = establishEndpoint,
                    idToken = tokens.idToken,
                    installationId = installationId,
                    hostLabel = hostname(),
                    appVersion = appVersion(),
                ),
            )
            // This check repeats after establish for the same reason, so a cancelled or replaced
            // attempt never persists an account.
            if (!isActiveAttempt(attempt)) {
                return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
            }
            return when (persistAuthenticatedAccount(attempt, account, tokens)) {
                PersistResult.Persisted -> {
                    // The local tenant is adopted only after the account was persisted.
                    val adoptionWarning = adoptLocalTenant(account)
                    // A null status is reported as a replay, and in that case no licence refresh
                    // runs.
                    val signedIn = publishCompletedStatus(attempt, account, adoptionWarning)
                        ?: return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
                    refreshCommercialLicense(account)
                    AccountAuthCompletionResult.SignedIn(account, signedIn.adoptionWarning)
                }

                PersistResult.SecureStorageUnavailable -> AccountAuthCompletionResult.Denied("SECURE_STORAGE_UNAVAILABLE")
                PersistResult.Inactive -> AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
            }
        } catch (failure: Throwable) {
            return AccountAuthCompletionResult.Denied("AUTH_COMPLETION_FAILED")
        } finally {
            // Every exit clears the pending attempt, including the early returns and the caught
            // failures.
            clearPendingAttempt(attempt)
        }
    }

    private suspend fun awaitCallbackOrCancellation(
        attempt: PendingAttempt,
        remainingMilliseconds: Long,
    ): LoopbackOAuthCallbackListener.OAuthCallbackResult? = coroutineScope {
        val callback = async(start = CoroutineStart.UNDISPATCHED) { attempt.listener.await() }
        val expiry = async(start = CoroutineStart.UNDISPATCHED) {
            delay(remainingMilliseconds)
            null
        }
        val cancellation = async(start = CoroutineStart.UNDISPATCHED) {
            attempt.cancelled.await()
            null
        }
        val result = try {
            // select is biased to the first clause, so a callback that is already complete wins
            // over an expiry or a cancellation that is ready at the same moment.
            select<LoopbackOAuthCallbackListener.OAuthCallbackResult?> {
                callback.onAwait { it }
                expiry.onAwait { null }
                cancellation.onAwait { null }
            }
        } finally {
            // The losers must be stopped here. Otherwise coroutineScope would not return until the
            // delay ran out or the listener finished.
            cancellation.cancelAndJoinSwallowingCancellation()
            expiry.cancelAndJoinSwallowingCancellation()
            callback.cancelAndJoinSwallowingCancellation()
        }
        result
    }

    /**
     * The checks run under the lock in this order, so a replayed or foreign callback is reported
     * as replayed even when its state also differs. A match sets consumed, which turns any later
     * callback for this attempt into a replay.
     */
    private fun claimCallback(attempt: PendingAttempt, state: String): String? = synchronized(lock) {
        when {
            pendingAttempt !== attempt -> "AUTH_CALLBACK_UNKNOWN_OR_REPLAYED"
            attempt.consumed -> "AUTH_CALLBACK_UNKNOWN_OR_REPLAYED"
            remainingAttemptMillis(attempt) <= 0L -> "AUTH_ATTEMPT_EXPIRED"
            state != attempt.state -> "AUTH_STATE_MISMATCH"
            else -> {
                attempt.consumed = true
                attempt.completionClaimed = true
                null
            }
        }
    }

    /**
     * An attempt is active while it is still the current pending attempt and has not been
     * cancelled.
     */
    private fun isActiveAttempt(attempt: PendingAttempt): Boolean = synchronized(lock) {
        pendingAttempt === attempt && !attempt.cancelled.isCompleted
    }
}
