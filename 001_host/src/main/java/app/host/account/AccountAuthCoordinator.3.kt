package app.host.account

import app.host.license.CommercialGate
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
    private val commercialGate: CommercialGate?,
    private val lock: Any,
    private val accountSessionMutex: Mutex,
) {
    private var pendingAttempt: PendingAttempt? = null

    private suspend fun statusLocked(): AccountAuthStatus {
        val stored = when (val read = readStoredSession()) {
            is StoredSessionRead.Present -> read.session
            StoredSessionRead.Missing -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut()
            }
            StoredSessionRead.Unavailable -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut(errorCode = "SECURE_STORAGE_UNAVAILABLE")
            }
        }
        val validated = when (val prepared = prepareStoredSession(stored)) {
            is SessionPreparation.Ready -> prepared.session
            SessionPreparation.Offline -> {
                commercialGate?.onSignedIn(licenseBinding(stored.account))
                return toStatus(stored.account)
            }
            is SessionPreparation.Changed -> {
                val established = prepared.session
                if (established == null) {
                    commercialGate?.onSignedOut()
                    return AccountAuthStatus.SignedOut()
                }
                commercialGate?.onSignedIn(licenseBinding(established.account))
                return toStatus(established.account)
            }
            is SessionPreparation.Rejected -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut(errorCode = prepared.code)
            }
        }
        commercialGate?.onSignedIn(licenseBinding(validated.account))
        val endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/me")
            ?: return toStatus(validated.account)
        var response = runCatching {
            httpExecutor.get(endpoint, validated.anchorHeaders())
        }.getOrElse {
            // A thrown transport error becomes a non-OK status-0 result, so it is classified by
            // controlPlaneFailure like any other failed response.
            HttpResponseResult(0, "", false)
        }
        if (response.isOk) return toStatus(validated.account)
        val firstFailure = controlPlaneFailure(response)
        val failure = if (firstFailure.code != "UNAUTHENTICATED") {
            firstFailure
        } else {
            // Only UNAUTHENTICATED earns a forced refresh and a single retry with the refreshed
            // headers. Every other failure code goes straight to the invalidation check below.
            when (val refreshed = refreshStoredSession(validated, force = true)) {
                is SessionPreparation.Ready -> {
                    response = runCatching {
                        httpExecutor.get(endpoint, refreshed.session.anchorHeaders())
                    }.getOrElse {
                        HttpResponseResult(0, "", false)
                    }
                    if (response.isOk) return toStatus(refreshed.session.account)
                    controlPlaneFailure(response)
                }
                // If the refresh cannot reach the network, the already validated account is kept
                // rather than signing out.
                SessionPreparation.Offline -> return toStatus(validated.account)
                is SessionPreparation.Changed -> {
                    val established = refreshed.session
                    if (established == null) {
                        commercialGate?.onSignedOut()
                        return AccountAuthStatus.SignedOut()
                    }
                    commercialGate?.onSignedIn(licenseBinding(established.account))
                    return toStatus(established.account)
                }
                is SessionPreparation.Rejected -> {
                    commercialGate?.onSignedOut()
                    return AccountAuthStatus.SignedOut(errorCode = refreshed.code)
                }
            }
        }
        // Only these codes clear local material and sign out. Any other failure still reports the
        // stored account as signed in.
        if (failure.code in SESSION_INVALIDATING_CODES) {
            clearLocalAccountMaterial()
            return AccountAuthStatus.SignedOut(errorCode = failure.code)
        }
        return toStatus(validated.account)
    }

    fun handoffStatus(): AccountAuthStatus? {
        activePendingAttemptOrExpire()?.let { attempt ->
            // Only hand off the completed status while this attempt is still the pending one.
            val completedStatus = synchronized(lock) {
                // The identity check stops a status from being handed off after its attempt was
                // cancelled or replaced.
                attempt.completedStatus.takeIf { pendingAttempt === attempt }
            }
            return completedStatus ?: AccountAuthStatus.Authenticating(attempt.attemptId)
        }
        return recentCompletedStatusHandoff()
    }

    fun cancelAuthentication(attemptId: String): AccountAuthCancelResult {
        val active = synchronized(lock) {
            val current = pendingAttempt ?: return AccountAuthCancelResult.NotActive
            if (current.attemptId != attemptId) return AccountAuthCancelResult.AttemptChanged
            // Once completion has been claimed, cancelling is refused and the pending attempt is
            // left for the completion to finish.
            if (current.completionClaimed) return AccountAuthCancelResult.NotActive
            pendingAttempt = null
            current.cancelled.complete(Unit)
            current
        }
        // The listener is stopped outside the lock, and any failure while stopping it is ignored.
        runCatching { active.listener.stop() }
        return AccountAuthCancelResult.Cancelled
    }

    suspend fun signOut(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        // This is checked before waiting on the mutex, so a conflicting action fails fast instead
        // of queueing.
        when (beginSignOut()) {
            SignOutPreparation.Ready -> Unit
            SignOutPreparation.AuthCompletionInProgress ->
                return authCompletionInProgressFailure()
            SignOutPreparation.ActionInProgress -> return accountActionInProgressFailure()
        }
        return try {
            accountSessionMutex.withLock { signOutLocked(idempotencyKey) }
        } finally {
            // This runs even if signing out throws or is cancelled, so the sign-out marker is
            // always released.
            endSignOut()
        }
    }
}
