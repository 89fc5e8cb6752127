package app.host.account

import kotlinx.coroutines.CompletableDeferred

class AccountAuthCoordinator {

    /**
     * Time here is in nanoseconds, unlike PendingAttempt.createdAtMillis, so compare only values
     * of the same unit.
     */
    private data class CompletedStatusHandoff(
        val status: AccountAuthStatus.SignedIn,
        val createdAtNanos: Long
    )

    /**
     * copy() keeps the same cancelled deferred and listener. equals and hashCode include the var
     * flags, so changing one changes equality.
     */
    internal data class PendingAttempt(
        val attemptId: String,
        val state: String,
        val nonce: String,
        val codeVerifier: String,
        val codeChallenge: String,
        val redirectUri: String,
        val authorizationUrl: String,
        val listener: AccountAuthCallbackListener,
        val createdAtMillis: Long,
        val cancelled: CompletableDeferred<Unit> = CompletableDeferred(),
        var consumed: Boolean = false,
        var browserOpened: Boolean = false,
        var completionClaimed: Boolean = false,
        var completedStatus: AccountAuthStatus.SignedIn? = null
    )

    private enum class PersistResult {
        Persisted,
        Inactive,
        SecureStorageUnavailable
    }

    private sealed interface SessionPreparation {
        data class Ready(val session: StoredSession) : SessionPreparation
        data object Offline : SessionPreparation
        data class Changed(val session: StoredSession?) : SessionPreparation
        data class Rejected(val code: String) : SessionPreparation
    }

}
