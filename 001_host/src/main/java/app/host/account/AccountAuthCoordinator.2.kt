package app.host.account

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Starts and reports interactive account sign-in attempts that complete through a local callback listener.
internal class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val browserOpen: (String) -> Unit,
    private val listenerFactory: (String) -> AccountAuthCallbackListener,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val callbackScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoProcessCallbacks: Boolean = true,
    private val lock: Any = Any(),
    private val startLock: Any = lock,
    private val accountSessionMutex: Mutex = Mutex(),
) {
    private var pendingAttempt: PendingAttempt? = null
    private var accountSignOutInProgress: Boolean = false

    fun start(expectedAttemptId: String? = null): AccountAuthStartResult {
        // The nested synchronized(lock) blocks below re-enter the same monitor when startLock is
        // left at its default of lock.
        return synchronized(startLock) {
            val authority = trustedAuthority(config.authority) ?: return@synchronized AccountAuthStartResult.Unavailable
            val clientId = config.clientId
            if (clientId.isNullOrBlank() || config.cpBaseUrl.isBlank()) {
                return@synchronized AccountAuthStartResult.Unavailable
            }
            val inProgress = synchronized(lock) { accountSignOutInProgress }
            if (inProgress) return@synchronized AccountAuthStartResult.ActionInProgress

            // With an expectedAttemptId, this call only reports on that attempt and never creates
            // a new one.
            val existing = activePendingAttemptOrExpire()
            if (expectedAttemptId != null) {
                return@synchronized if (existing?.attemptId == expectedAttemptId) {
                    existing.toStartResult()
                } else {
                    AccountAuthStartResult.AttemptChanged
                }
            }
            if (existing != null) return@synchronized existing.toStartResult()

            val state = randomUrlSafeToken(32)
            // Hashing state gives an id that can be reported without revealing state itself.
            val attemptId = sha256Hex(state)
            val nonce = randomUrlSafeToken(32)
            val codeVerifier = randomUrlSafeToken(48)
            // The challenge is the base64url SHA-256 of the verifier's ASCII bytes.
            val codeChallenge = base64Url(
                MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
            )
            val listener = listenerFactory(attemptId)
            val attempt = try {
                val port = listener.start()
                val redirectUri = "http://localhost:$port/callback"
                PendingAttempt(
                    attemptId = attemptId,
                    state = state,
                    nonce = nonce,
                    codeVerifier = codeVerifier,
                    codeChallenge = codeChallenge,
                    redirectUri = redirectUri,
                    authorizationUrl = buildAuthorizeUrl(
                        authority = authority,
                        clientId = config.clientId,
                        redirectUri = redirectUri,
                        state = state,
                        nonce = nonce,
                        codeChallenge = codeChallenge,
                    ),
                    listener = listener,
                    startedAtMillis = clockMillis(),
                )
            } catch (_: Throwable) {
                // Stops the listener if starting it or building the URL throws, so its port is not
                // left bound.
                runCatching { listener.stop() }
                return@synchronized AccountAuthStartResult.Failed
            }

            val opened = try {
                synchronized(lock) {
                    // Sign-out is checked again here because it can begin while the listener is
                    // starting outside lock.
                    if (accountSignOutInProgress) throw AuthActionInProgress()
                    // The attempt becomes pending before the browser opens; browserOpened is set
                    // only if browserOpen returns.
                    pendingAttempt = attempt
                    browserOpen(attempt.authorizationUrl)
                    attempt.browserOpened = true
                }
                attempt.toStartResult()
            } catch (_: AuthBrowserUnavailable) {
                attempt.toStartResult()
            } catch (_: AuthActionInProgress) {
                // The throw comes before pendingAttempt is assigned, so only the listener needs
                // stopping.
                runCatching { attempt.listener.stop() }
                return@synchronized AccountAuthStartResult.ActionInProgress
            } catch (_: Throwable) {
                // pendingAttempt may already hold this attempt, so it is cleared rather than only
                // stopped.
                clearPendingAttempt(attempt)
                return@synchronized AccountAuthStartResult.Failed
            }

            if (autoProcessCallbacks) {
                callbackScope.launch { awaitCallback(attempt) }
            }
            opened
        }
    }

    suspend fun awaitCallback(): AccountAuthCompletionResult {
        val attempt = synchronized(lock) { pendingAttempt }
            ?: return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
        return awaitCallback(attempt)
    }

    suspend fun status(): AccountAuthStatus {
        activePendingAttemptOrExpire()?.let { attempt ->
            // A completed status only counts while this attempt is still the pending one.
            val completedStatus = synchronized(lock) {
                val completed = attempt.completedStatus
                // Identity check: a replaced attempt's completed status is ignored.
                if (pendingAttempt === attempt) completed else null
            }
            return completedStatus ?: AccountAuthStatus.Authenticating(attempt.attemptId)
        }
        return accountSessionMutex.withLock { statusLocked() }
    }

}
