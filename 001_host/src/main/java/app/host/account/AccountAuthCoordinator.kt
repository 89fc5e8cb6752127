/*
 * Signs a desktop user into an account through a browser-based OAuth authorization-code flow with
 * PKCE, keeps the resulting session in a secure credential store, and uses it for control-plane
 * calls. start builds a pending attempt with a random state, nonce and code verifier, then starts
 * a loopback callback listener and opens the browser. awaitCallback races the callback against
 * expiry and cancellation, and complete exchanges the code, checks the nonce, registers the device
 * with the control plane and persists the tokens. Later calls read the stored session, refresh it
 * when it nears expiry or the control plane answers UNAUTHENTICATED, and clear it on
 * session-ending failures. Two monitors guard shared state: lock covers the pending attempt and
 * the sign-out flag, and sessionMutationLock covers credential-store access. Two coroutine mutexes
 * serialize account actions and token refreshes, while a licence gate and a local-workspace
 * adopter are told about each sign-in and sign-out.
 */
package app.host.account

import app.host.license.CommercialGate
import app.host.license.LicenseBinding
import app.host.license.LicenseRuntimeEnvironment
import app.host.license.LicenseState
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import io.ktor.http.HttpHeaders
import java.net.InetAddress
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.logging.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds at most one sign-in attempt at a time, plus the stored account session. Every collaborator
 * is a constructor parameter, with defaults that use the real HTTP executor, browser launcher,
 * loopback listener and system clocks. clockMillis is wall-clock time for attempt and token
 * expiry, while monotonicNanos only times the completed-status handoff. With autoProcessCallbacks
 * false, start does not launch the callback wait, and the caller must call awaitCallback itself.
 */
class AccountAuthCoordinator(
    private val config: EntraHostConfig = EntraHostConfig.fromEnvironment(),
    private val credentialStore: SecureCredentialStore,
    private val httpExecutor: HttpExecutor,
    private val tokenExchange: (
        suspend (TokenExchangeRequest) -> EntraTokenSet
    ) = { request -> exchangeToken(httpExecutor, request) },
    private val establish: (
        suspend (ControlPlaneEstablishRequest) -> EstablishedAccount
    ) = { request -> establishAccount(httpExecutor, request) },
    private val logout: (
        suspend (ControlPlaneLogoutRequest) -> HttpResponseResult
    ) = { request -> logoutAccountWithIdempotency(httpExecutor, request) },
    private val adoptionService: LocalWorkspaceAdopter? = null,
    private val localTenantId: () -> String? = ::resolveLocalTenantId,
    private val commercialGate: CommercialGate? = null,
    private val licenseEnvironment: LicenseRuntimeEnvironment = LicenseRuntimeEnvironment.fromControlPlane(config.cpBaseUrl),
    private val browserOpen: (String) -> Unit = { url ->
        if (ColterAuthBrowserLauncher.open(url) != ColterAuthBrowserLauncher.Result.Opened) {
            // A browser that cannot be opened is signalled with this exception. start catches it,
            // keeps the attempt pending and returns BrowserUnavailable with the authorization URL.
            throw AuthBrowserUnavailable()
        }
    },
    private val listenerFactory: (expectedState: String) -> AccountAuthCallbackListener = {
        LoopbackAccountAuthCallbackListener(
            expectedState = it,
        )
    },
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val monotonicNanos: () -> Long = System::nanoTime,
    private val hostname: () -> String = ::hostName,
    private val appVersion: () -> String = ::applicationVersion,
    private val callbackScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoProcessCallbacks: Boolean = true,
) {
    // Guards pendingAttempt, completedStatusHandoff, accountSignOutInProgress and the mutable
    // flags inside PendingAttempt.
    private val lock = Any()
    // This is the very same object as lock, so start holds lock for its whole run and its inner
    // synchronized(lock) blocks re-enter a monitor already held. Two starts therefore never build
    // attempts side by side.
    private val startLock: Any = lock
    // Serializes reads and writes of the session entries in the credential store, so a read never
    // interleaves with a persist, commit or clear. Where this class nests this monitor with lock,
    // this one is the outer monitor, as in clearLocalAccountMaterial and
    // persistAuthenticatedAccount.
    private val sessionMutationLock = Any()
    // Serializes account actions that use or replace the stored session: status checks,
    // authenticated requests, sign-out, logout-all, persisting a sign-in and licence refreshes. A
    // kotlinx Mutex is not reentrant, so code already inside it must call the Locked variants.
    private val accountSessionMutex = Mutex()
    // Lets only one token refresh run at a time. A second caller waits, re-reads the store and
    // finds the session already changed by the first caller.
    private val tokenRefreshMutex = Mutex()
    // The one sign-in attempt in flight, or null. An attempt counts as live only while it is
    // identical (===) to this field, which is how late callbacks and cleared attempts are told
    // apart.
    private var pendingAttempt: PendingAttempt? = null
    // The signed-in status kept after a completion clears its attempt. handoffStatus returns it
    // for up to COMPLETED_STATUS_HANDOFF_TTL_NANOS, which is 5 seconds.
    private var completedStatusHandoff: CompletedStatusHandoff? = null
    // Set by beginSignOut and reset by endSignOut. While it is true, start answers
    // ActionInProgress and a second sign-out or logout-all gets a 409.
    private var accountSignOutInProgress = false
    // The last adoption outcome, used by toStatus as its default warning. It is @Volatile because
    // adoptLocalTenant writes it from the completion coroutine, while status builders read it
    // without a lock.
    @Volatile
    private var adoptionWarning: AccountAdoptionWarning? = null

    // Starts a sign-in, or hands back the live attempt instead of making a second one. With
    // expectedAttemptId, the call only confirms that attempt: it returns the live attempt's start
    // result if the ids match and AttemptChanged otherwise, and never creates an attempt.
    // Unavailable means the authority fails trustedAuthority, or the client id or control-plane
    // base URL is blank.
    fun start(expectedAttemptId: String? = null): AccountAuthStartResult {
        return synchronized(startLock) {
            val authority = trustedAuthority(config.authority) ?: return@synchronized AccountAuthStartResult.Unavailable
            val clientId = config.clientId
            if (clientId.isNullOrBlank() || config.cpBaseUrl.isBlank()) {
                return@synchronized AccountAuthStartResult.Unavailable
            }
            val inProgress = synchronized(lock) { accountSignOutInProgress }
            if (inProgress) return@synchronized AccountAuthStartResult.ActionInProgress

            // Also drops an attempt older than ATTEMPT_TTL_MILLIS that no callback has claimed, so
            // an expired attempt is never handed back.
            val existing = activePendingAttemptOrExpire()
            if (expectedAttemptId != null) {
                return@synchronized if (existing?.attemptId == expectedAttemptId) {
                    existing.toStartResult()
                } else {
                    AccountAuthStartResult.AttemptChanged
                }
            }
            // Without expectedAttemptId, a live attempt is returned again, so repeated starts open
            // the browser only for the first one.
            if (existing != null) return@synchronized existing.toStartResult()

            // state, nonce and verifier each come fresh from SecureRandom: 32 bytes give a
            // 43-character base64url token, and 48 bytes give a 64-character verifier. The attempt
            // id is the 64-hex-character SHA-256 of state.
            val state = randomUrlSafeToken(32)
            val attemptId = sha256Hex(state)
            val nonce = randomUrlSafeToken(32)
            val codeVerifier = randomUrlSafeToken(48)
            // This is the PKCE S256 challenge: the unpadded base64url SHA-256 of the verifier's
            // ASCII bytes. Only the challenge goes into the URL; the verifier is sent later in the
            // token exchange.
            val codeChallenge = base64Url(
                MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
            )
            // The listener is started before the URL exists, because the redirect URI needs the
            // port it bound.
            val listener = listenerFactory(attemptId)
            val attempt = try {
                val port = listener.start()
                // The same redirect URI must appear in the authorize URL and in the token
                // exchange, so it is stored on the attempt and reused by complete.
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
                    createdAtMillis = clockMillis(),
                )
            } catch (_: Throwable) {
                // A listener that started but whose attempt could not be built would otherwise
                // keep its port. Errors from stop are ignored.
                runCatching { listener.stop() }
                return@synchronized AccountAuthStartResult.Failed
            }

            // The attempt becomes pendingAttempt before browserOpen runs. If the browser fails
            // with AuthBrowserUnavailable, the attempt stays pending with browserOpened false, and
            // the caller gets BrowserUnavailable carrying the URL.
            val opened = try {
                synchronized(lock) {
                    if (accountSignOutInProgress) throw AuthActionInProgress()
                    pendingAttempt = attempt
                    browserOpen(attempt.authorizationUrl)
                    attempt.browserOpened = true
                }
                attempt.toStartResult()
            } catch (_: AuthBrowserUnavailable) {
                attempt.toStartResult()
            } catch (_: AuthActionInProgress) {
                runCatching { attempt.listener.stop() }
                return@synchronized AccountAuthStartResult.ActionInProgress
            } catch (_: Throwable) {
                clearPendingAttempt(attempt)
                return@synchronized AccountAuthStartResult.Failed
            }

            // The wait runs on callbackScope, whose SupervisorJob keeps one failed child from
            // cancelling the others. Its result is not returned here; a successful sign-in reaches
            // callers through status and handoffStatus.
            if (autoProcessCallbacks) {
                callbackScope.launch { awaitCallback(attempt) }
            }
            opened
        }
    }

    // Waits on whichever attempt is pending at call time. With no pending attempt, it denies at
    // once with the replay code, as it would for a callback belonging to an unknown attempt.
    suspend fun awaitCallback(): AccountAuthCompletionResult {
        val attempt = synchronized(lock) { pendingAttempt }
            ?: return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
        return awaitCallback(attempt)
    }

    // While an attempt is pending, this reports Authenticating, or SignedIn once that attempt has
    // published a completed status, without touching the store. Otherwise it checks the stored
    // session under accountSessionMutex.
    suspend fun status(): AccountAuthStatus {
        activePendingAttemptOrExpire()?.let { attempt ->
            // A completed status only counts while this attempt is still the pending one.
            val completedStatus = synchronized(lock) {
                val completed = attempt.completedStatus
                if (pendingAttempt === attempt) completed else null
            }
            return completedStatus ?: AccountAuthStatus.Authenticating(attempt.attemptId)
        }
        // The mutex is only taken when no attempt is pending, so status during a sign-in never
        // waits behind a slow account action.
        return accountSessionMutex.withLock { statusLocked() }
    }


    // Validates the stored session against the control plane and keeps the licence gate in step
    // with the outcome. Offline outcomes and most control-plane failures still report the stored
    // account as signed in. Only a code in SESSION_INVALIDATING_CODES clears local material and
    // reports SignedOut with that code, and an UNAUTHENTICATED answer first earns one forced
    // refresh and one more /account/me call.
    private suspend fun statusLocked(): AccountAuthStatus {
        val stored = when (val read = readStoredSession()) {
            is StoredSessionRead.Present -> read.session
            StoredSessionRead.Missing -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut()
            }
            // Storage that cannot be read is reported as signed out, but nothing is deleted, so
            // the stored session is still there once the store reads again.
            StoredSessionRead.Unavailable -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut(errorCode = "SECURE_STORAGE_UNAVAILABLE")
            }
        }
        val validated = when (val prepared = prepareStoredSession(stored)) {
            is SessionPreparation.Ready -> prepared.session
            // The token needed a refresh that could not be completed. The stored account is still
            // reported as signed in with its licence binding, and /account/me is not called.
            SessionPreparation.Offline -> {
                commercialGate?.onSignedIn(stored.account.licenseBinding())
                return stored.account.toStatus()
            }
            is SessionPreparation.Changed -> {
                val established = prepared.session
                if (established == null) {
                    commercialGate?.onSignedOut()
                    return AccountAuthStatus.SignedOut()
                }
                commercialGate?.onSignedIn(established.account.licenseBinding())
                return established.account.toStatus()
            }
            is SessionPreparation.Rejected -> {
                commercialGate?.onSignedOut()
                return AccountAuthStatus.SignedOut(errorCode = prepared.code)
            }
        }
        // The gate is bound before the network check, so licence state follows the local session
        // even when /account/me then fails.
        commercialGate?.onSignedIn(validated.account.licenseBinding())
        val endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/me")
            ?: return validated.account.toStatus()
        // A thrown request becomes status 0 with an empty body. controlPlaneFailure maps that to
        // 503 with CONTROL_PLANE_REQUEST_FAILED, a code that does not sign out.
        var response = runCatching {
            httpExecutor.get(endpoint, validated.anchorHeaders())
        }.getOrElse {
            HttpResponseResult(0, "", false)
        }
        if (response.isOk()) return validated.account.toStatus()
        val firstFailure = controlPlaneFailure(response)
        // Only UNAUTHENTICATED earns a refresh and retry. Example: a 401 with an empty body gives
        // code UNAUTHENTICATED, the session is force-refreshed, and if /account/me then answers OK
        // the refreshed account is returned.
        val failure = if (firstFailure.code != "UNAUTHENTICATED") {
            firstFailure
        } else {
            when (val refreshed = refreshStoredSession(validated, force = true)) {
                is SessionPreparation.Ready -> {
                    response = runCatching {
                        httpExecutor.get(endpoint, refreshed.session.anchorHeaders())
                    }.getOrElse {
                        HttpResponseResult(0, "", false)
                    }
                    if (response.isOk()) return refreshed.session.account.toStatus()
                    controlPlaneFailure(response)
                }
                // The refresh could not be made, so the validated account is still reported rather
                // than signed out.
                SessionPreparation.Offline -> return validated.account.toStatus()
                is SessionPreparation.Changed -> {
                    val established = refreshed.session
                    if (established == null) {
                        commercialGate?.onSignedOut()
                        return AccountAuthStatus.SignedOut()
                    }
                    commercialGate?.onSignedIn(established.account.licenseBinding())
                    return established.account.toStatus()
                }
                is SessionPreparation.Rejected -> {
                    commercialGate?.onSignedOut()
                    return AccountAuthStatus.SignedOut(errorCode = refreshed.code)
                }
            }
        }
        // UNAUTHENTICATED is in this set, so a second UNAUTHENTICATED after a successful refresh
        // does clear the local session.
        if (failure.code in SESSION_INVALIDATING_CODES) {
            clearLocalAccountMaterial()
            return AccountAuthStatus.SignedOut(errorCode = failure.code)
        }
        // Other failures, such as a 503, leave the session in place and report it as signed in.
        return validated.account.toStatus()
    }

    // Non-suspending and mutex-free. Returns the pending attempt's state, or the SignedIn status
    // published by a completion within the last 5 seconds, else null. It never reads the
    // credential store.
    fun handoffStatus(): AccountAuthStatus? {
        activePendingAttemptOrExpire()?.let { attempt ->
            // Only hand off the completed status while this attempt is still the pending one.
            val completedStatus = synchronized(lock) {
                attempt.completedStatus.takeIf { pendingAttempt === attempt }
            }
            return completedStatus ?: AccountAuthStatus.Authenticating(attempt.attemptId)
        }
        return recentCompletedStatusHandoff()
    }

    // Cancels only the attempt with this id, and only before a callback has claimed it; a claimed
    // attempt is mid-completion and gets NotActive. Completing cancelled ends the race in
    // awaitCallbackOrCancellation, which then denies with the replay code.
    fun cancelAuthentication(attemptId: String): AccountAuthCancelResult {
        val active = synchronized(lock) {
            val current = pendingAttempt ?: return AccountAuthCancelResult.NotActive
            if (current.attemptId != attemptId) return AccountAuthCancelResult.AttemptChanged
            if (current.completionClaimed) return AccountAuthCancelResult.NotActive
            pendingAttempt = null
            current.cancelled.complete(Unit)
            current
        }
        // The listener is stopped outside lock, after pendingAttempt is already null.
        runCatching { active.listener.stop() }
        return AccountAuthCancelResult.Cancelled
    }

    // Runs the sign-out under accountSessionMutex after beginSignOut has cancelled any unclaimed
    // attempt. endSignOut in finally clears the in-progress flag even when the call fails or is
    // cancelled, and the idempotency key is passed through to the logout request.
    suspend fun signOut(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        when (beginSignOut()) {
            SignOutPreparation.Ready -> Unit
            SignOutPreparation.AuthCompletionInProgress ->
                return authCompletionInProgressFailure()
            SignOutPreparation.ActionInProgress -> return accountActionInProgressFailure()
        }
        return try {
            accountSessionMutex.withLock { signOutLocked(idempotencyKey) }
        } finally {
            endSignOut()
        }
    }
    suspend fun signOut(): AccountAuthControlPlaneResult<Unit> =
        signOut(UUID.randomUUID().toString())

    // A session that is missing or incomplete in the store counts as already signed out: leftovers
    // are cleared and success is returned. Otherwise the server logout decides. Success clears the
    // session locally, a session-invalidating failure clears it as well, and any other failure
    // keeps the local session and returns that failure.
    private suspend fun signOutLocked(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        val storedSession = when (val storedSessionRead = readStoredSession()) {
            is StoredSessionRead.Present -> storedSessionRead.session
            StoredSessionRead.Missing -> {
                clearLocalAccountMaterial()
                // Unadopting is best-effort; a failure here does not fail the sign-out.
                runCatching { adoptionService?.unadoptOnSignOut() }
                return AccountAuthControlPlaneResult.Success(Unit)
            }
            // Unreadable storage is reported without deleting anything.
            StoredSessionRead.Unavailable -> return AccountAuthControlPlaneResult.Failure(
                status = 503,
                code = "SECURE_STORAGE_UNAVAILABLE",
                message = "Secure credential storage is unavailable"
            )
        }
        val endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/auth/logout")
            ?: return AccountAuthControlPlaneResult.Failure(
                status = 503,
                code = "CONTROL_PLANE_UNAVAILABLE",
                message = "The control-plane endpoint is unavailable"
            )
        // Bounded by LOGOUT_TIMEOUT_MILLIS (5 s). An exception from logout becomes status 0, and a
        // null from withTimeoutOrNull becomes status 0 with timedOut set. controlPlaneFailure
        // turns both into 503 CONTROL_PLANE_REQUEST_FAILED, so the local session is kept.
        val response = withTimeoutOrNull(LOGOUT_TIMEOUT_MILLIS) {
            try {
                logout(
                    ControlPlaneLogoutRequest(
                        endpoint = endpoint,
                        accessToken = storedSession.accessToken,
                        sessionFamilyId = storedSession.sessionFamilyId,
                        deviceId = storedSession.deviceId,
                        idempotencyKey = idempotencyKey
                    )
                )
            } catch (_: Throwable) {
                HttpResponseResult(statusCode = 0, body = "", timedOut = false)
            }
        } ?: HttpResponseResult(statusCode = 0, body = "", timedOut = true)
        return if (response.isOk()) {
            clearLocalAccountMaterial()
            // Unadopting is best-effort here, as in the other sign-out paths.
            runCatching { adoptionService?.unadoptOnSignOut() }
            AccountAuthControlPlaneResult.Success(Unit)
        } else {
            controlPlaneFailure(response).also { failure ->
                if (failure.code in SESSION_INVALIDATING_CODES) {
                    clearLocalAccountMaterial()
                    runCatching { adoptionService?.unadoptOnSignOut() }
                }
            }
        }
    }

    // Ends every session of the account through the control plane, holding the sign-out flag the
    // way signOut does. The Locked helper is called because accountSessionMutex is already held,
    // and its decoder ignores the body. Only a Success clears and unadopts here; failures coded
    // UNAUTHENTICATED or STALE_ENTITLEMENT_VERSION are cleared inside the helper.
    suspend fun logoutAll(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        when (beginSignOut()) {
            SignOutPreparation.Ready -> Unit
            SignOutPreparation.AuthCompletionInProgress -> return authCompletionInProgressFailure()
            SignOutPreparation.ActionInProgress -> return accountActionInProgressFailure()
        }
        return try {
            accountSessionMutex.withLock {
                val result = authenticatedRequestWithSessionLocked(
                    controlPlaneEndpoint(config.cpBaseUrl, "/account/logout-all"),
                    { session, endpoint ->
                        httpExecutor.postJson(
                            endpoint,
                            "{}",
                            session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)
                        )
                    },
                    { _, _ -> }
                )
                if (result is AccountAuthControlPlaneResult.Success) {
                    clearLocalAccountMaterial()
                    runCatching { adoptionService?.unadoptOnSignOut() }
                }
                result
            }
        } finally {
            endSignOut()
        }
    }

    // Uses the session-aware decoder so that mapDevices can flag the entry whose deviceId equals
    // this session's device.
    suspend fun devices(): AccountAuthControlPlaneResult<List<AccountDevice>> =
        authenticatedRequestWithSession(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices"),
            request = { session, endpoint ->
                httpExecutor.get(
                    endpoint = endpoint,
                    extraHeaders = session.anchorHeaders(),
                )
            },
            decode = { response, session -> mapDevices(response, session) },
        )

    /**
     * Revokes a device through the control plane.
     */
    suspend fun revokeDevice(
        deviceId: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices/${deviceId.urlEncode()}/revoke"),
        request = { session, endpoint ->
            httpExecutor.postJson(
                endpoint = endpoint,
                jsonBody = "{}",
                extraHeaders = session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey),
            )
        },
        decode = { response -> mapRevokeDevice(response) },
    )

    /**
     * Renames a device through the control plane. The body carries the new name and the
     * name the caller expects the device to have now.
     */
    suspend fun renameDevice(
        deviceId: String,
        friendlyName: String,
        expectedFriendlyName: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/devices/${deviceId.urlEncode()}/rename"),
        request = { session, endpoint ->
            httpExecutor.postJson(
                endpoint = endpoint,
                jsonBody = "{\"friendlyName\":" +
                    json.encodeToString(String.serializer(), friendlyName) +
                    ",\"expectedFriendlyName\":" +
                    json.encodeToString(String.serializer(), expectedFriendlyName) +
                    "}",
                extraHeaders = session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey),
            )
        },
        decode = { response -> mapRenameDevice(response) },
    )

    // Calls the same /account/me endpoint as statusLocked, but decodes the body into a profile and
    // returns failures as results instead of a status.
    suspend fun profile(): AccountAuthControlPlaneResult<AccountProfile> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/me"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                extraHeaders = session.anchorHeaders(),
            )
        },
        decode = { response -> mapProfile(response) },
    )

    suspend fun workspace(): AccountAuthControlPlaneResult<AccountWorkspace> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/account/workspace"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                extraHeaders = session.anchorHeaders(),
            )
        },
        decode = { response -> mapWorkspace(response) },
    )

    suspend fun workspaces(): AccountAuthControlPlaneResult<List<AccountTenant>> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                extraHeaders = session.anchorHeaders(),
            )
        },
        decode = { response -> mapWorkspaces(response) },
    )

    // tenantId goes through String.urlEncode, so an id such as a/b becomes the single path segment
    // a%2Fb rather than two segments.
    suspend fun workspace(tenantId: String): AccountAuthControlPlaneResult<AccountTenant> = authenticatedRequest(
        endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}"),
        request = { session, endpoint ->
            httpExecutor.get(
                endpoint = endpoint,
                extraHeaders = session.anchorHeaders(),
            )
        },
        decode = { response -> mapTenantWorkspace(response) },
    )

    suspend fun memberships(tenantId: String): AccountAuthControlPlaneResult<List<AccountMembership>> =
        authenticatedRequest(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}/memberships"),
            request = { session, endpoint ->
                httpExecutor.get(
                    endpoint = endpoint,
                    extraHeaders = session.anchorHeaders(),
                )
            },
            decode = { response -> mapMemberships(response) },
        )

    // Posts email and role, each JSON-encoded as a string literal so that quotes or backslashes in
    // them stay inside the string. The decoder answers with a result of its own: 200 or 201 is
    // parsed as an invitation, and the listed statuses become Forbidden, Unavailable or
    // ContractFailure. flatten lifts that inner result out, and a body that fails to parse becomes
    // the helper's 502 CONTROL_PLANE_RESPONSE_INVALID.
    suspend fun createInvitation(tenantId: String, email: String, role: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountInvitation> = authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/tenants/${tenantId.urlEncode()}/invitations"), { session, endpoint -> httpExecutor.postJson(endpoint, "{\"email\":${json.encodeToString(String.serializer(), email)},\"role\":${json.encodeToString(String.serializer(), role)}}", session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) }) { response -> when (response.statusCode) { 200, 201 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountInvitationDto.serializer(), response.body).toDto()); 400 -> AccountAuthControlPlaneResult.Unavailable("Invitation request was invalid."); 403 -> AccountAuthControlPlaneResult.Forbidden; 409 -> AccountAuthControlPlaneResult.Unavailable("Invitation already exists for this account."); 503 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Invitation status ${response.statusCode}"); } }.flatten()

    // Sends the raw invitation token as a JSON string. As in createInvitation, the decoder returns
    // a nested result that flatten unwraps, and a decode failure becomes the 502 failure.
    suspend fun acceptInvitation(rawToken: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountInvitationAcceptance> = authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/tenants/invitations/accept"), { session, endpoint -> httpExecutor.postJson(endpoint, "{\"rawToken\":${json.encodeToString(String.serializer(), rawToken)}}", session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) }) { response -> when (response.statusCode) { 200 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountInvitationAcceptanceDto.serializer(), response.body).toDto()); 313 -> AccountAuthControlPlaneResult.Forbidden; 333, 400, 503 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Invitation acceptance status ${response.statusCode}"); } }.flatten()

    // Reads the tenant's subscription, and the decoder stores the parsed DTO in authoritativeState
    // as a side effect. The licence check runs only after authenticatedRequest has returned and
    // released accountSessionMutex. It must, because refreshCommercialLicenseIfRequired takes that
    // mutex itself and the mutex is not reentrant.
    suspend fun billingState(tenantId: String): AccountAuthControlPlaneResult<AccountBillingState> {
        var authoritativeState: AccountBillingSubscriptionStateDto? = null
        // The licence is refreshed only after a successful read that produced a subscription state.
        return authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/subscription?tenantId=${tenantId.urlEncode()}"), { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) }) { response -> when (response.statusCode) { 200 -> AccountAuthControlPlaneResult.Success(json.decodeFromString(AccountBillingSubscriptionStateDto.serializer(), response.body).also { authoritativeState = it }.toDto()); 313 -> AccountAuthControlPlaneResult.Forbidden; 333 -> AccountAuthControlPlaneResult.Unavailable("Account service unavailable."); else -> AccountAuthControlPlaneResult.ContractFailure("Subscription status ${response.statusCode}"); } }.flatten().also { result -> if (result is AccountAuthControlPlaneResult.Success) refreshCommercialLicenseIfRequired(authoritativeState ?: return@also) }
    }

    /** Unwraps a response whose decoder answers with a control-plane result of its own. */
    private fun <T> AccountAuthControlPlaneResult<AccountAuthControlPlaneResult<T>>.flatten(): AccountAuthControlPlaneResult<T> =
        when (this) {
            is AccountAuthControlPlaneResult.Success -> value
            is AccountAuthControlPlaneResult.Failure -> this
        }


    // Holds accountSessionMutex across both calls, so no other account action runs between the
    // catalogue lookup and the checkout. That is why both calls go through the Locked helper.
    suspend fun startBillingCheckout(
        tenantId: String,
        planKey: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<AccountBillingCheckout> = accountSessionMutex.withLock {
        // Look up the plan in the catalogue to get its currency and interval.
        val products = authenticatedRequestWithSessionLocked(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/catalogue/products"),
            request = { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) },
            decode = { response, session -> startBillingCheckoutProductsResponse(response, session) },
        )
        when (products) {
            is AccountAuthControlPlaneResult.Failure -> return products
            is AccountAuthControlPlaneResult.Success -> Unit
        }
        // The plan must be in the catalogue with a non-blank price currency and interval. Example:
        // planKey "pro" against a product with currency "eur" but no interval yields 422
        // BILLING_PRODUCT_UNAVAILABLE, and no checkout is posted.
        val product = products.value.firstOrNull { it.productKey == planKey }
        val currency = product?.currency
        val interval = product?.interval
        if (product == null || currency == null || interval == null) {
            return AccountAuthControlPlaneResult.Failure(422, "BILLING_PRODUCT_UNAVAILABLE", "The control plane does not expose an active price for this product")
        }
        // The idempotency key is sent twice: as the Idempotency-Key header and as intentKey in the
        // body.
        val body = """{"tenantId":${json.encodeToString(String.serializer(), tenantId)},"productKey":${json.encodeToString(String.serializer(), product.productKey)},"currency":${json.encodeToString(String.serializer(), currency)},"interval":${json.encodeToString(String.serializer(), interval)},"intentKey":${json.encodeToString(String.serializer(), idempotencyKey)}}"""
        authenticatedRequestWithSessionLocked(
            endpoint = controlPlaneEndpoint(config.cpBaseUrl, "/billing/checkout"),
            request = { session, endpoint -> httpExecutor.postJson(endpoint, body, session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) },
            decode = { response, session -> startBillingCheckoutSessionResponse(response, session) },
        )
    }

    // tenantId here goes through the private urlEncode, which writes a space as %20, whereas the
    // urlEncode() extension writes +.
    suspend fun billingPortal(tenantId: String): AccountAuthControlPlaneResult<AccountBillingPortal> =
        authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/portal?tenantId=${urlEncode(tenantId)}"),
            request = { session, endpoint -> httpExecutor.get(endpoint, session.anchorHeaders()) }, decode = ::billingPortalResponse)

    suspend fun cancelBillingSubscription(tenantId: String, idempotencyKey: String): AccountAuthControlPlaneResult<AccountBillingState> {
        // ${'"'} inserts a double quote inside the raw string, so the body is {"tenantId":<JSON
        // string>}.
        val body = """{${'"'}tenantId${'"'}:${json.encodeToString(String.serializer(), tenantId)}}"""
        return authenticatedRequest(controlPlaneEndpoint(config.cpBaseUrl, "/billing/cancel"),
            request = { session, endpoint -> httpExecutor.postJson(endpoint, body, session.anchorHeaders() + ("Idempotency-Key" to idempotencyKey)) },
            decode = { response -> cancelBillingSubscriptionResponse(tenantId, response) })
    }

    // Returns the completion result for one attempt and clears the attempt on every denial path.
    // The wait covers only the time left in the attempt's own window. Example: an attempt created
    // at 0 and awaited at 240_000 ms waits at most 60_000 ms.
    private suspend fun awaitCallback(attempt: PendingAttempt): AccountAuthCompletionResult {
        val remainingMilliseconds = remainingAttemptMillis(attempt)
        if (remainingMilliseconds <= 0L) {
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied("AUTH_ATTEMPT_EXPIRED")
        }
        // null means expiry or cancellation won the race. If cancelled is complete, through
        // cancellation, sign-out or expiry cleanup, the denial carries the replay code; otherwise
        // it is reported as expired.
        val callback = awaitCallbackOrCancellation(attempt, remainingMilliseconds)
            ?: run {
                clearPendingAttempt(attempt)
                return AccountAuthCompletionResult.Denied(
                    if (attempt.cancelled.isCompleted) {
                        "AUTH_CALLBACK_UNKNOWN_OR_REPLAYED"
                    } else {
                        "AUTH_ATTEMPT_EXPIRED"
                    },
                )
            }
        // The listener reports a bad callback itself. Its state_mismatch error keeps its own code,
        // and every other failure becomes a generic denial.
        if (callback is LoopbackOAuthCallbackListener.OAuthCallbackResult.Failure) {
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied(
                if (callback.error == "state_mismatch") "AUTH_STATE_MISMATCH" else "AUTH_CALLBACK_DENIED",
            )
        }
        val success = callback as LoopbackOAuthCallbackListener.OAuthCallbackResult.Success
        // claimCallback marks the attempt consumed under lock before any network work, so a second
        // callback or a second awaiter for the same attempt is refused with the replay code.
        claimCallback(attempt, success.state)?.let { code ->
            clearPendingAttempt(attempt)
            return AccountAuthCompletionResult.Denied(code)
        }
        return complete(attempt, success.code)
    }

    // Turns an authorization code into a persisted, registered session. Before using each network
    // result, it re-checks that the attempt is still the pending, uncancelled one. Every exception
    // maps to AUTH_COMPLETION_FAILED, and finally clears the attempt on every exit, which ends the
    // window in which status reports Authenticating.
    private suspend fun complete(
        attempt: PendingAttempt,
        code: String,
    ): AccountAuthCompletionResult {
        try {
            // Configuration is read again rather than carried over from start, and an authority
            // that no longer passes trustedAuthority denies the completion.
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
            if (!isActiveAttempt(attempt)) {
                return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
            }
            // The nonce claim is read from the unverified ID-token payload and must equal the
            // nonce sent in the authorize URL. An unreadable token gives null, which is denied as
            // well.
            if (idTokenNonce(tokens.idToken) != attempt.nonce) {
                return AccountAuthCompletionResult.Denied("AUTH_NONCE_MISMATCH")
            }
            // The installation id is created once and reused across sign-ins. A store that cannot
            // read or keep it denies the sign-in.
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
                    friendlyName = hostname(),
                    appVersion = appVersion(),
                ),
            )
            if (!isActiveAttempt(attempt)) {
                return AccountAuthCompletionResult.Denied("AUTH_CALLBACK_UNKNOWN_OR_REPLAYED")
            }
            // On Persisted, adoption runs before the status is published, so the SignedIn result
            // carries any adoption warning. The licence is refreshed after publishing, and only if
            // the stored session still belongs to this account.
            return when (persistAuthenticatedAccount(attempt, account, tokens)) {
                PersistResult.Persisted -> {
                    val adoptionWarning = adoptLocalTenant(account)
                    // publishCompletedStatus returns null when the attempt is no longer the
                    // pending one, and that denies with the replay code.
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
            clearPendingAttempt(attempt)
        }
    }

    // Races the callback against the remaining lifetime and against attempt.cancelled, and returns
    // the callback or null. UNDISPATCHED makes each child run on the calling thread up to its
    // first suspension, before select starts. The finally cancels and joins all three children
    // whatever won; without it, coroutineScope would wait out the delay child for the full
    // remaining time.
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
            select<LoopbackOAuthCallbackListener.OAuthCallbackResult?> {
                callback.onAwait { it }
                expiry.onAwait { null }
                cancellation.onAwait { null }
            }
        } finally {
            cancellation.cancelAndJoinSwallowingCancellation()
            expiry.cancelAndJoinSwallowingCancellation()
            callback.cancelAndJoinSwallowingCancellation()
        }
        result
    }

    // Claims the attempt for completion and returns null on success or the denial code. The checks
    // run in a fixed order: a non-pending or already consumed attempt gives the replay code before
    // expiry is looked at, and the state comparison comes last. Setting consumed and
    // completionClaimed in one hold of lock lets exactly one caller win, and completionClaimed
    // then blocks cancel, expiry and sign-out.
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

    // Live means still identical to pendingAttempt and never cancelled. clearPendingAttempt,
    // cancelAuthentication, beginSignOut and expiry all complete cancelled.
    private fun isActiveAttempt(attempt: PendingAttempt): Boolean = synchronized(lock) {
        pendingAttempt === attempt && !attempt.cancelled.isCompleted
    }

    // Stores a new sign-in while holding accountSessionMutex and then sessionMutationLock, so no
    // status check, request or refresh reads a half-written session. Old material is wiped first,
    // the nine entries are written, and the session is read back and compared with what was
    // written. A mismatch or any thrown error wipes everything again and reports
    // SecureStorageUnavailable. Liveness is checked before writing, after writing and once more
    // under lock, and a dead attempt also wipes what was written.
    private suspend fun persistAuthenticatedAccount(
        attempt: PendingAttempt,
        account: EstablishedAccount,
        tokens: EntraTokenSet,
    ): PersistResult = accountSessionMutex.withLock {
        synchronized(sessionMutationLock) {
            if (!isActiveAttempt(attempt)) return@synchronized PersistResult.Inactive
            try {
                requireSecureStoreAvailable()
                clearLocalAccountMaterial()
                storeAuthenticatedSession(account, tokens)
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
                synchronized(lock) {
                    if (pendingAttempt !== attempt || attempt.cancelled.isCompleted) {
                        clearLocalAccountMaterial()
                        // return@withLock leaves the whole persist block with Inactive from inside
                        // both monitors.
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

    // Writes each value under its own provider id. The write order is not visible to readers,
    // because readStoredSession needs the sessionMutationLock that the caller holds.
    private fun storeAuthenticatedSession(account: EstablishedAccount, tokens: EntraTokenSet) {
        credentialStore.store("colter-account-access", tokens.accessToken)
        credentialStore.store("colter-account-refresh", tokens.refreshToken)
        credentialStore.store("colter-account-id-token", tokens.idToken)
        credentialStore.store("colter-account-id", account.accountId)
        credentialStore.store("colter-account-display-name", account.displayName)
        credentialStore.store("colter-account-personal-workspace-id", account.personalWorkspaceId)
        credentialStore.store("colter-account-expiry", account.tokenExpiresAtMillis.toString())
        credentialStore.store("colter-account-session-family", account.sessionFamilyId)
        credentialStore.store("colter-account-device-id", account.deviceId)
    }

    // A stored installation id is reused only after UUID.fromString accepts it, so a malformed
    // value throws and complete denies with SECURE_STORAGE_UNAVAILABLE. A new id is read back, and
    // check throws if the store did not keep it.
    private fun installationId(): String {
        requireSecureStoreAvailable()
        val existing = credentialStore.retrieveByProviderId("colter-installation-id")
        if (existing != null) {
            UUID.fromString(existing)
            return existing
        }
        val generated = UUID.randomUUID().toString()
        credentialStore.store("colter-installation-id", generated)
        check(credentialStore.retrieveByProviderId("colter-installation-id") == generated) {
            "installation id was not durably stored"
        }
        return generated
    }

    // Reads all nine entries under sessionMutationLock. An entry that is missing or blank, or an
    // expiry that is not a whole number, makes the session Missing, and the read itself deletes
    // nothing. Any exception, including a failed availability check, makes it Unavailable.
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
        StoredSessionRead.Unavailable
    }
    }

    // A session whose token expires within the next minute is refreshed before use.
    private suspend fun prepareStoredSession(session: StoredSession): SessionPreparation =
        if (session.account.tokenExpiresAtMillis > clockMillis() + TOKEN_REFRESH_SKEW_MILLIS) {
            // Example: an expiry of 100_000 with the clock at 50_000 is not above 50_000 + 60_000,
            // so the session goes to refreshStoredSession. With the clock at 30_000, the expiry is
            // above 90_000 and the session is used as it is.
            SessionPreparation.Ready(session)
        } else {
            refreshStoredSession(session, force = false)
        }


    /**
     * Refreshes the stored session with its refresh token, unless it changed meanwhile or is still
     * valid for more than a minute and no refresh is forced.
     */
    private suspend fun refreshStoredSession(staleSession: StoredSession, force: Boolean): SessionPreparation = tokenRefreshMutex.withLock {
        when (val currentSession = readStoredSession()) {
            is StoredSessionRead.Present -> {
                val current = currentSession.session
                if (current != staleSession) return SessionPreparation.Changed(current)
                if (!force && current.account.tokenExpiresAtMillis > clockMillis() + TOKEN_REFRESH_SKEW_MILLIS) {
                    return SessionPreparation.Ready(current)
                }
                // Missing or untrusted configuration makes the refresh Offline, which leaves the
                // stored session as it was instead of rejecting it.
                val authority = trustedAuthority(config.authority)
                    ?: return SessionPreparation.Offline
                val clientId = config.clientId?.takeIf(String::isNotBlank)
                    ?: return SessionPreparation.Offline
                val tokenEndpoint = entraEndpoint(authority, "/oauth2/v2.0/token")
                    ?: return SessionPreparation.Offline
                // A thrown post is also Offline. Only an error code in TERMINAL_REFRESH_ERRORS
                // rejects and clears the session; any other error, or an unparsable error body,
                // stays Offline.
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
                if (!response.isOk()) {
                    val errorCode = runCatching {
                        json.parseToJsonElement(response.body).jsonObject["error"]
                            ?.jsonPrimitive
                            ?.contentOrNull
                    }.getOrNull()
                    return if (errorCode in TERMINAL_REFRESH_ERRORS) {
                        rejectRefreshedSession(current)
                    } else {
                        SessionPreparation.Offline
                    }
                }
                val tokenResponse = runCatching { json.parseToJsonElement(response.body).jsonObject }
                    .getOrNull() ?: return SessionPreparation.Offline
                // Tokens must be non-blank and at most MAX_TOKEN_LENGTH, which is 16384
                // characters. A missing or unusable access token gives Offline, but a missing or
                // oversized refresh token keeps the current one.
                val accessToken = tokenResponse["access_token"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() && it.length <= MAX_TOKEN_LENGTH } ?: return SessionPreparation.Offline
                val refreshToken = tokenResponse["refresh_token"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() && it.length <= MAX_TOKEN_LENGTH } ?: current.refreshToken
                val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.longOrNull
                    ?.takeIf { it > 0 } ?: return SessionPreparation.Offline
                // expires_in is in seconds, and addExact and multiplyExact turn overflow into
                // Offline. Example: clock 5_000 and expires_in 3600 give 5_000 + 3_600_000 =
                // 3_605_000.
                val tokenExpiresAtMillis = runCatching {
                    Math.addExact(clockMillis(), Math.multiplyExact(expiresIn, 1_000L))
                }.getOrNull() ?: return SessionPreparation.Offline
                // Only the expiry and the access and refresh tokens change. The account id,
                // device, session family and sign-in ID token are carried over by copy.
                val refreshed = current.copy(
                    account = current.account.copy(tokenExpiresAtMillis = tokenExpiresAtMillis),
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                )
                // The write happens only if the store still holds current, which
                // commitRefreshedSession checks again under sessionMutationLock.
                commitRefreshedSession(current, refreshed)
            }
            // Reached when the session disappeared, or storage failed, between the caller's read
            // and this one.
            StoredSessionRead.Missing -> SessionPreparation.Rejected("UNAUTHENTICATED")
            StoredSessionRead.Unavailable -> SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
        }
    }

    // A compare-and-swap on the stored session: the three refreshed entries are written only if
    // the store still equals expected. Check and writes share one hold of sessionMutationLock,
    // which readStoredSession re-enters, so no other writer gets in between. The read-back must
    // equal refreshed exactly, and a mismatch or a throw clears all local material and rejects.
    private fun commitRefreshedSession(expected: StoredSession, refreshed: StoredSession): SessionPreparation = synchronized(sessionMutationLock) {
        when (val currentSession = readStoredSession()) {
            is StoredSessionRead.Present -> {
                if (currentSession.session != expected) return SessionPreparation.Changed(currentSession.session)
                // A return inside runCatching leaves commitRefreshedSession itself, because
                // runCatching is inline.
                runCatching {
                    credentialStore.store("colter-account-access", refreshed.accessToken)
                    credentialStore.store("colter-account-refresh", refreshed.refreshToken)
                    credentialStore.store("colter-account-expiry", refreshed.account.tokenExpiresAtMillis.toString())
                    // Read back to verify that the secure store really persisted the refreshed session.
                    val persisted = (readStoredSession() as? StoredSessionRead.Present)?.session
                    if (persisted != refreshed) {
                        clearLocalAccountMaterial()
                        return SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
                    }
                }.onFailure {
                    clearLocalAccountMaterial()
                    return SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
                }
                SessionPreparation.Ready(refreshed)
            }
            // The session was removed meanwhile. Callers read Changed(null) as signed out.
            StoredSessionRead.Missing -> SessionPreparation.Changed(null)
            StoredSessionRead.Unavailable -> SessionPreparation.Rejected("SECURE_STORAGE_UNAVAILABLE")
        }
    }

    // Clears the session after a terminal refresh error, but only if the store still holds the
    // session that was refreshed. A session that replaced it meanwhile is kept and returned as
    // Changed.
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
        endpoint: TrustedEndpoint?,
        request: suspend (StoredSession, TrustedEndpoint) -> HttpResponseResult,
        decode: (HttpResponseResult) -> T,
    ): AccountAuthControlPlaneResult<T> = authenticatedRequestWithSession(endpoint, request) { response, _ ->
        decode(response)
    }

    // The entry point for most control-plane calls: it takes accountSessionMutex and runs the
    // Locked variant.
    private suspend fun <T> authenticatedRequestWithSession(
        endpoint: TrustedEndpoint?,
        request: suspend (StoredSession, TrustedEndpoint) -> HttpResponseResult,
        decode: (HttpResponseResult, StoredSession) -> T,
    ): AccountAuthControlPlaneResult<T> =
        accountSessionMutex.withLock {
            authenticatedRequestWithSessionLocked(endpoint, request, decode)
        }

    // Sends the request with the prepared stored session; when the control plane reports the
    // session as unauthenticated, the session is force-refreshed and the request is sent once more.
    private suspend fun <T> authenticatedRequestWithSessionLocked(
        endpoint: TrustedEndpoint?,
        request: suspend (StoredSession, TrustedEndpoint) -> HttpResponseResult,
        decode: (HttpResponseResult, StoredSession) -> T,
    ): AccountAuthControlPlaneResult<T> {
        // Resolves the session to send with and maps each outcome that is not Ready to a failure.
        // Offline gives 503, signed out gives 401 UNAUTHENTICATED, and storage trouble gives 503
        // SECURE_STORAGE_UNAVAILABLE. A Changed with a new session gives 409
        // ACCOUNT_ACTION_IN_PROGRESS rather than a retry with that session.
        var session = when (val local = readStoredSession()) {
            is StoredSessionRead.Present -> when (val prepared = prepareStoredSession(local.session)) {
                is SessionPreparation.Ready -> prepared.session
                SessionPreparation.Offline -> return AccountAuthControlPlaneResult.Failure(
                    503,
                    "CONTROL_PLANE_UNAVAILABLE",
                    "Authentication refresh is temporarily unavailable",
                )
                is SessionPreparation.Changed -> {
                    if (prepared.session == null) {
                        commercialGate?.onSignedOut()
                        return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "No authenticated account session is available")
                    }
                    return accountActionInProgressFailure()
                }
                is SessionPreparation.Rejected -> {
                    commercialGate?.onSignedOut()
                    val unavailable = prepared.code == "SECURE_STORAGE_UNAVAILABLE"
                    return AccountAuthControlPlaneResult.Failure(
                        if (unavailable) 503 else 401,
                        prepared.code,
                        if (unavailable) "Secure credential storage is unavailable" else "The authenticated session has expired",
                    )
                }
            }
            StoredSessionRead.Missing -> {
                commercialGate?.onSignedOut()
                return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "No authenticated account session is available")
            }
            StoredSessionRead.Unavailable -> {
                commercialGate?.onSignedOut()
                return AccountAuthControlPlaneResult.Failure(503, "SECURE_STORAGE_UNAVAILABLE", "Secure credential storage is unavailable")
            }
        }
        // The endpoint is checked only after the session, so a signed-out caller gets 401 even
        // when the URL is unusable.
        if (endpoint == null) {
            return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The control-plane endpoint is unavailable")
        }
        // A thrown request becomes status 0. A decoder that throws on an OK response yields 502
        // CONTROL_PLANE_RESPONSE_INVALID rather than an exception.
        val response = runCatching { request(session, endpoint) }.getOrElse {
            HttpResponseResult(0, "", false)
        }
        if (response.isOk()) return runCatching { AccountAuthControlPlaneResult.Success(decode(response, session)) }
            .getOrElse { AccountAuthControlPlaneResult.Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", "The control-plane response was invalid") }
        var failure = controlPlaneFailure(response)
        // There is at most one retry: after a forced refresh the request is resent with the new
        // session, and the retry's answer is final.
        if (failure.code == "UNAUTHENTICATED") {
            session = when (val refreshed = refreshStoredSession(session, force = true)) {
                is SessionPreparation.Ready -> refreshed.session
                SessionPreparation.Offline -> return AccountAuthControlPlaneResult.Failure(
                    503,
                    "CONTROL_PLANE_UNAVAILABLE",
                    "Authentication refresh is temporarily unavailable",
                )
                is SessionPreparation.Changed -> {
                    if (refreshed.session == null) {
                        commercialGate?.onSignedOut()
                        return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "No authenticated account session is available")
                    }
                    return accountActionInProgressFailure()
                }
                is SessionPreparation.Rejected -> {
                    commercialGate?.onSignedOut()
                    val unavailable = refreshed.code == "SECURE_STORAGE_UNAVAILABLE"
                    return AccountAuthControlPlaneResult.Failure(
                        if (unavailable) 503 else 401,
                        refreshed.code,
                        if (unavailable) "Secure credential storage is unavailable" else "The authenticated session has expired",
                    )
                }
            }
            val retry = runCatching { request(session, endpoint) }.getOrElse { HttpResponseResult(0, "", false) }
            if (retry.isOk()) return runCatching { AccountAuthControlPlaneResult.Success(decode(retry, session)) }
                .getOrElse { AccountAuthControlPlaneResult.Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", "The control-plane response was invalid") }
            failure = controlPlaneFailure(retry)
        }
        // Example: the retry also answers 401 with no code, so failure is UNAUTHENTICATED and
        // local material is cleared; a 503 keeps the session.
        if (failure.code in REQUEST_SESSION_INVALIDATING_CODES) {
            clearLocalAccountMaterial()
        }
        return failure
    }


    // Parses a JSON array of devices. current is set to false here and fixed by mapDevices;
    // lastSeen and revokedAt are optional, and every other field throws when missing.
    private fun parseDevices(body: String): List<AccountDevice> =
        json.parseToJsonElement(body).jsonArray.map { element ->
            val o = element.jsonObject
            AccountDevice(
                deviceId = o.requiredString("deviceId"),
                friendlyName = o.requiredString("friendlyName"),
                platform = o.requiredString("platform"),
                appVersion = o.requiredString("appVersion"),
                registeredAtMillis = o.requiredLong("registeredAt"),
                lastSeenAtMillis = o["lastSeen"]?.jsonPrimitive?.longOrNull,
                status = o.requiredString("status"),
                revokedAtMillis = o["revokedAt"]?.jsonPrimitive?.longOrNull,
                current = false,
            )
        }

    // Each required field that is missing or has the wrong type throws, and the request helper
    // turns that into a 502.
    private fun parseProfile(body: String): AccountProfile {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountProfile(
            accountId = o.requiredString("accountId"),
            displayName = o.requiredString("displayName"),
            status = o.requiredString("status"),
            emailVerified = o.requiredBoolean("emailVerified"),
        )
    }

    private fun parseWorkspace(body: String): AccountWorkspace {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountWorkspace(
            tenantId = o.requiredString("tenantId"),
            tenantType = o.requiredString("tenantType"),
            name = o.requiredString("name"),
            status = o.requiredString("status"),
            role = o.requiredString("role"),
        )
    }

    // The list and single-tenant endpoints share parseTenant, so both need createdAtMillis.
    private fun parseTenants(body: String): List<AccountTenant> =
        json.parseToJsonElement(body).jsonArray.map { element -> parseTenant(element.jsonObject) }

    private fun parseTenant(body: String): AccountTenant =
        parseTenant(json.parseToJsonElement(body).jsonObject)

    private fun parseTenant(o: kotlinx.serialization.json.JsonObject): AccountTenant =
        AccountTenant(
            tenantId = o.requiredString("tenantId"),
            tenantType = o.requiredString("tenantType"),
            name = o.requiredString("name"),
            status = o.requiredString("status"),
            createdAtMillis = o.requiredLong("createdAtMillis"),
        )

    private fun parseMemberships(body: String): List<AccountMembership> =
        json.parseToJsonElement(body).jsonArray.map { element ->
            val o = element.jsonObject
            AccountMembership(
                membershipId = o.requiredString("membershipId"),
                role = o.requiredString("role"),
                status = o.requiredString("status"),
                joinedAtMillis = o["joinedAtMillis"]?.jsonPrimitive?.longOrNull,
            )
        }

    private fun parseInvitation(body: String): AccountInvitation {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountInvitation(
            invitationId = o.requiredString("invitationId"),
            expiresAtMillis = o.requiredLong("expiresAtMillis"),
            rawToken = o.requiredString("rawToken"),
        )
    }

    private fun parseInvitationAcceptance(body: String): AccountInvitationAcceptance {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountInvitationAcceptance(
            membershipId = o.requiredString("membershipId"),
            tenantId = o.requiredString("tenantId"),
            role = o.requiredString("role"),
            status = o.requiredString("status"),
        )
    }

    // The catalogue answer is an object holding a products array, and a missing array throws. A
    // blank or missing priceCurrency or priceInterval becomes null, which startBillingCheckout
    // rejects with 422.
    private fun parseBillingProducts(body: String): List<AccountBillingProduct> {
        return json.parseToJsonElement(body).jsonObject["products"]?.jsonArray?.map { element ->
            val o = element.jsonObject
            AccountBillingProduct(
                productKey = o.requiredString("productKey"),
                currency = o["priceCurrency"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
                interval = o["priceInterval"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        } ?: throw IllegalStateException("missing products")
    }

    private fun parseBillingState(response: HttpResponseResult, expectedTenantId: String): AccountBillingState =
        decodeCanonicalBillingSubscription(response.body, response.contentType, expectedTenantId)
            .toDto()

    private fun parseBillingCheckout(body: String): AccountBillingCheckout {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountBillingCheckout(
            provider = o.requiredString("provider"),
            checkoutUrl = o.requiredString("checkoutUrl"),
        )
    }

    private fun parseBillingPortal(body: String): AccountBillingPortal {
        val o = json.parseToJsonElement(body).jsonObject
        return AccountBillingPortal(portalUrl = o.requiredString("portalUrl"))
    }

    /** Marks the device of this session as the current one. */
    private fun mapDevices(response: HttpResponseResult, session: StoredSession): List<AccountDevice> =
        parseDevices(response.body).map { it.copy(current = it.deviceId == session.deviceId) }

    /** Any 2xx answer is a done revocation; its body is not read. */
    private fun mapRevokeDevice(response: HttpResponseResult) = Unit

    /** Any 2xx answer is a done rename; its body is not read. */
    private fun mapRenameDevice(response: HttpResponseResult) = Unit

    private fun mapProfile(response: HttpResponseResult): AccountProfile = parseProfile(response.body)

    private fun mapWorkspace(response: HttpResponseResult): AccountWorkspace = parseWorkspace(response.body)

    private fun mapWorkspaces(response: HttpResponseResult): List<AccountTenant> = parseTenants(response.body)

    private fun mapTenantWorkspace(response: HttpResponseResult): AccountTenant = parseTenant(response.body)

    private fun mapMemberships(response: HttpResponseResult): List<AccountMembership> = parseMemberships(response.body)

    private fun startBillingCheckoutProductsResponse(
        response: HttpResponseResult,
        session: StoredSession,
    ): List<AccountBillingProduct> = parseBillingProducts(response.body)

    private fun startBillingCheckoutSessionResponse(
        response: HttpResponseResult,
        session: StoredSession,
    ): AccountBillingCheckout = parseBillingCheckout(response.body)

    private fun billingPortalResponse(response: HttpResponseResult): AccountBillingPortal = parseBillingPortal(response.body)

    private fun cancelBillingSubscriptionResponse(tenantId: String, response: HttpResponseResult): AccountBillingState =
        parseBillingState(response, tenantId)

    // Maps a failed response to a Failure. Code and message come from the body's JSON fields when
    // they are present and non-blank; otherwise a 401 gives UNAUTHENTICATED and anything else
    // gives CONTROL_PLANE_REQUEST_FAILED. Status 0 and any status outside 100..599 become 503.
    // Example: a 401 with {"code":"SESSION_REVOKED"} stays 401 with SESSION_REVOKED, which the
    // sign-out paths and statusLocked treat as session-invalidating.
    private fun controlPlaneFailure(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
        val error = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        val unauthenticated = response.statusCode == 401
        val code = error?.get("code")?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
            ?: if (unauthenticated) "UNAUTHENTICATED" else "CONTROL_PLANE_REQUEST_FAILED"
        val message = error?.get("message")?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
            ?: if (response.statusCode == 0) "The control plane did not respond" else "Control-plane request failed"
        val status = response.statusCode.takeIf { it in 100..599 } ?: 503
        return AccountAuthControlPlaneResult.Failure(status, code, message)
    }

    // check throws IllegalStateException, which the store readers and writers catch and report as
    // unavailable storage.
    private fun requireSecureStoreAvailable() {
        check(credentialStore.isAvailable) { "secure credential storage is unavailable" }
    }

    /** Remove only local account session material. */
    private fun clearLocalAccountMaterial() {
        // Resets the adoption warning, the handoff status and the licence gate, then removes the
        // nine session entries. The installation id is not among them and survives. Each removal
        // is tried on its own, so one failing id does not keep the others.
        synchronized(sessionMutationLock) {
            adoptionWarning = null
            synchronized(lock) { completedStatusHandoff = null }
            commercialGate?.onSignedOut()
            ACCOUNT_SESSION_CREDENTIALS.forEach { providerId ->
                runCatching { credentialStore.removeByProviderId(providerId) }
            }
        }
    }

    // Publishes the SignedIn status on the attempt, for status and handoffStatus while the attempt
    // is still pending. It also sets completedStatusHandoff with a monotonic timestamp, which
    // outlives the clearing done in complete's finally.
    private fun publishCompletedStatus(
        attempt: PendingAttempt,
        account: EstablishedAccount,
        warning: AccountAdoptionWarning?,
    ): AccountAuthStatus.SignedIn? = synchronized(lock) {
        if (pendingAttempt === attempt && !attempt.cancelled.isCompleted) {
            val signedIn = account.toStatus(warning)
            attempt.completedStatus = signedIn
            completedStatusHandoff = CompletedStatusHandoff(signedIn, monotonicNanos())
            signedIn
        } else null
    }

    private fun recentCompletedStatusHandoff(): AccountAuthStatus.SignedIn? = synchronized(lock) {
        val handoff = completedStatusHandoff ?: return null
        // Example: published at 10_000_000_000 ns and read at 13_000_000_000 gives an age of 3 s,
        // so the status is returned. Read at 16_000_000_000, the age of 6 s is outside
        // 0..5_000_000_000 and the handoff is dropped; a negative age is dropped too.
        val age = monotonicNanos() - handoff.createdAtNanos
        if (age !in 0..COMPLETED_STATUS_HANDOFF_TTL_NANOS) {
            completedStatusHandoff = null
            null
        } else handoff.status
    }

    // Takes accountSessionMutex and refreshes only if the stored session's account equals the one
    // just signed in. A sign-out or a different sign-in between completion and this call is
    // therefore left alone.
    private suspend fun refreshCommercialLicense(account: EstablishedAccount) {
        accountSessionMutex.withLock {
            // Only refresh when the stored session still belongs to the given account.
            (readStoredSession() as? StoredSessionRead.Present)
                ?.session
                ?.takeIf { it.account == account }
                ?.let { refreshCommercialLicenseLocked(it) }
        }
    }

    // Binds the gate to the account, then optionally installs the control plane's licence public
    // key and fetches a licence for the personal workspace. Each step stops quietly on a missing
    // URL, a non-OK answer, a missing field or a refused key. The key request carries no session
    // headers; the licence request does.
    private suspend fun refreshCommercialLicenseLocked(session: StoredSession) {
        val gate = commercialGate ?: return
        val account = session.account
        gate.onSignedIn(account.licenseBinding())
        try {
            if (licenseEnvironment.fetchesControlPlanePublicKey) {
                val keyUrl = controlPlaneEndpoint(config.cpBaseUrl, "/meta/license-public-key")
                    ?: return@refreshCommercialLicenseLocked
                val keyResponse = httpExecutor.get(keyUrl)
                if (!keyResponse.isOk()) return@refreshCommercialLicenseLocked
                val keyJson = json.parseToJsonElement(keyResponse.body).jsonObject
                val keyId = keyJson.requiredString("keyId")
                val publicKey = keyJson.requiredString("publicKeyBase64")
                // A key the gate refuses ends the refresh before any licence is fetched.
                if (!gate.installControlPlanePublicKey(licenseEnvironment, keyId, publicKey)) {
                    return@refreshCommercialLicenseLocked
                }
            }
            val tenantId = account.personalWorkspaceId
            val licenseUrl = controlPlaneEndpoint(
                config.cpBaseUrl,
                "/account/license?tenantId=${urlEncode(tenantId)}",
            ) ?: return@refreshCommercialLicenseLocked
            val response = httpExecutor.get(licenseUrl, session.anchorHeaders())
            if (!response.isOk()) return@refreshCommercialLicenseLocked
            val license = json.parseToJsonElement(response.body).jsonObject.requiredString("license")
            gate.cacheFetchedLicense(license)
        } catch (_: Throwable) {
            // Key and license fetches are best-effort; the gate keeps the state set by onSignedIn.
        }
    }

    // Refreshes the licence only for an ACTIVE or TRIALING subscription of the signed-in account's
    // personal workspace, and only when the gate's current licence does not already match.
    // Example: a VALID licence for the same tenant and plan with modules {a, b}, against
    // activeModules [b, a], matches as a set, so nothing is fetched. A new module c would trigger
    // a refresh.
    private suspend fun refreshCommercialLicenseIfRequired(state: AccountBillingSubscriptionStateDto) = accountSessionMutex.withLock {
        if (state.status != AccountBillingSubscriptionStatusDto.ACTIVE && state.status != AccountBillingSubscriptionStatusDto.TRIALING) return@withLock
        val session = (readStoredSession() as? StoredSessionRead.Present)?.session ?: return@withLock
        if (state.tenantId != session.account.personalWorkspaceId) return@withLock
        val current = commercialGate?.currentState() ?: return@withLock
        val claims = current.claims
        if (current.state == LicenseState.VALID && claims != null &&
            claims.tenantId == state.tenantId &&
            claims.planKey == state.planKey &&
            claims.moduleKeys == state.activeModules.toSet()
        ) return@withLock
        refreshCommercialLicenseLocked(session)
    }

    private fun EstablishedAccount.licenseBinding(): LicenseBinding =
        LicenseBinding(accountId, personalWorkspaceId, deviceId)

    // Adopts the local workspace into the account's personal workspace and returns null on Adopted
    // or AlreadyAdopted. Otherwise it returns a warning: no local tenant, a mapping to another
    // account, or any thrown error, which counts as pending. The returned value, null included,
    // replaces adoptionWarning, so a later clean adoption clears an old warning.
    private fun adoptLocalTenant(account: EstablishedAccount): AccountAdoptionWarning? {
        val adopter = adoptionService ?: return null
        return runCatching {
            // localTenantId defaults to resolveLocalTenantId, which blocks the calling thread in
            // runBlocking.
            val localTenant = localTenantId()?.takeIf(String::isNotBlank)
                ?: run {
                    logger.warning("Local Workspace adoption could not start because no default local tenant is available; sign-in remains active.")
                    return@runCatching AccountAdoptionWarning(
                        code = "LOCAL_WORKSPACE_UNAVAILABLE",
                        message = "The Local Workspace is unavailable for adoption. Local data remains unchanged and adoption will retry after the next account establish.",
                    )
                }
            when (adopter.adopt(localTenant, account.accountId, account.personalWorkspaceId)) {
                is AdoptionResult.Adopted, is AdoptionResult.AlreadyAdopted -> null
                is AdoptionResult.Conflict -> {
                    logger.warning("Local Workspace adoption was refused because its existing mapping targets a different account or Personal Workspace; local data was not reassigned.")
                    AccountAdoptionWarning(
                        code = "LOCAL_WORKSPACE_ADOPTION_CONFLICT",
                        message = "This Local Workspace is already adopted by a different account or Personal Workspace. Local data was not reassigned.",
                    )
                }
            }
        }.getOrElse {
            logger.warning("Local Workspace adoption was not completed; sign-in remains active and adoption will retry after the next account establish.")
            AccountAdoptionWarning(
                code = "LOCAL_WORKSPACE_ADOPTION_PENDING",
                message = "Local Workspace adoption was not completed. Local data remains unchanged and adoption will retry after the next account establish.",
            )
        }.also { adoptionWarning = it }
    }

    // Clears only if this attempt is still the pending one, so a late clear from an old attempt
    // cannot remove a newer attempt. The listener is stopped outside lock.
    private fun clearPendingAttempt(attempt: PendingAttempt) {
        val shouldStop = synchronized(lock) {
            if (pendingAttempt !== attempt) {
                false
            } else {
                pendingAttempt = null
                attempt.cancelled.complete(Unit)
                true
            }
        }
        if (shouldStop) runCatching { attempt.listener.stop() }
    }

    // Refuses while another sign-out runs or while a callback has claimed the pending attempt.
    // Otherwise it sets the flag, detaches and cancels any pending attempt, and stops that
    // attempt's listener after leaving lock. A Ready result must be paired with endSignOut.
    private fun beginSignOut(): SignOutPreparation {
        var attempt: PendingAttempt? = null
        val preparation = synchronized(lock) {
            when {
                accountSignOutInProgress -> SignOutPreparation.ActionInProgress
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

    // Expires an unclaimed attempt whose time is up: it unsets the attempt, completes cancelled so
    // the waiter stops, and stops the listener outside lock. A claimed attempt is returned even
    // when past its time, because it is being completed.
    private fun activePendingAttemptOrExpire(): PendingAttempt? {
        var expired: PendingAttempt? = null
        val active = synchronized(lock) {
            val current = pendingAttempt ?: return@synchronized null
            when {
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

    // Example: created at 1_000_000 with the clock at 1_200_000 leaves 1_000_000 + 300_000 -
    // 1_200_000 = 100_000 ms. Past the end, the value is clamped to 0.
    private fun remainingAttemptMillis(attempt: PendingAttempt): Long =
        (attempt.createdAtMillis + ATTEMPT_TTL_MILLIS - clockMillis()).coerceAtLeast(0)

    // Scopes are the base scopes plus any whitespace-separated apiScope entries, de-duplicated in
    // order. Example: apiScope " read.all  openid" gives "openid profile offline_access read.all".
    // The LinkedHashMap keeps the parameter order, and values are encoded with %20 for spaces.
    private fun buildAuthorizeUrl(
        authority: URI,
        clientId: String?,
        redirectUri: String,
        state: String,
        nonce: String,
        codeChallenge: String,
    ): String {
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
        // A trailing slash on the authority is removed first, so both forms give a single slash
        // before oauth2.
        return authority.toASCIIString().trimEnd('/') + "/oauth2/v2.0/authorize?" + query
    }

    // browserOpened decides between Started and BrowserUnavailable, and both results carry the URL
    // and the attempt id.
    private fun PendingAttempt.toStartResult(): AccountAuthStartResult =
        if (browserOpened) {
            AccountAuthStartResult.Started(authorizationUrl, attemptId)
        } else {
            AccountAuthStartResult.BrowserUnavailable(authorizationUrl, attemptId)
        }

    // The warning defaults to the latest adoptionWarning, so each status built from the stored
    // account repeats the last adoption problem until it is cleared.
    private fun EstablishedAccount.toStatus(
        warning: AccountAdoptionWarning? = adoptionWarning,
    ): AccountAuthStatus.SignedIn =
        AccountAuthStatus.SignedIn(
            accountId = accountId,
            displayName = displayName,
            personalWorkspaceId = personalWorkspaceId,
            tokenExpiresAtMillis = tokenExpiresAtMillis,
            adoptionWarning = warning,
        )


    // Pairs the status with the monotonic time it was published, so wall-clock changes do not
    // stretch or cut the 5-second window.
    private data class CompletedStatusHandoff(
        val status: AccountAuthStatus.SignedIn,
        val createdAtNanos: Long
    )

    // The mutable fields are read and written under lock, and claimCallback sets consumed and
    // completionClaimed together. cancelled is completed once the attempt is cleared, cancelled,
    // expired or displaced by sign-out, and publishCompletedStatus sets completedStatus. Liveness
    // checks use identity (===), not data-class equality.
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

    // Persisted means stored and verified by read-back. Inactive means the attempt stopped being
    // pending, and anything written was wiped. SecureStorageUnavailable means the store threw or
    // did not read back what was written.
    private enum class PersistResult {
        Persisted,
        Inactive,
        SecureStorageUnavailable
    }

    // The outcome of preparing or refreshing a session. Ready means usable; Offline means no
    // refresh could be made and the stored session is untouched. Changed means the store no longer
    // holds the session that was looked at, with null when it is empty; Rejected carries a code
    // after a terminal refresh error or a storage failure.
    private sealed interface SessionPreparation {
        data class Ready(val session: StoredSession) : SessionPreparation
        data object Offline : SessionPreparation
        data class Changed(val session: StoredSession?) : SessionPreparation
        data class Rejected(val code: String) : SessionPreparation
    }

    // Equality over all six fields is what refreshStoredSession and commitRefreshedSession use to
    // tell that the store changed.
    private data class StoredSession(
        val account: EstablishedAccount,
        val accessToken: String,
        val refreshToken: String,
        val idToken: String,
        val sessionFamilyId: String,
        val deviceId: String
    ) {
        /**
         * Headers sent on each authenticated control-plane call: the bearer access token plus the
         * session family and device ids.
         */
        fun anchorHeaders(): Map<String, String> = mapOf(
            HttpHeaders.Authorization to "Bearer $accessToken",
            "X-Colter-Session-Family" to sessionFamilyId,
            "X-Colter-Device-Id" to deviceId
        )

        /**
         * Compares the read-back session with what persistAuthenticatedAccount wrote: the whole
         * account, which includes device and session family, and the three tokens.
         */
        fun matches(
            expectedAccount: EstablishedAccount,
            expectedTokens: EntraTokenSet
        ): Boolean =
            account == expectedAccount &&
                accessToken == expectedTokens.accessToken &&
                refreshToken == expectedTokens.refreshToken &&
                idToken == expectedTokens.idToken
    }

    // The result of one read. Present holds all nine entries, Missing means any entry is absent or
    // blank, and Unavailable means the store is unavailable or threw.
    private sealed interface StoredSessionRead {
        data class Present(val session: StoredSession) : StoredSessionRead
        data object Missing : StoredSessionRead
        data object Unavailable : StoredSessionRead
    }

    companion object {
        /**
         * 5 seconds, in nanoseconds.
         */
        const val COMPLETED_STATUS_HANDOFF_TTL_NANOS = 5_000_000_000L

        const val ACCOUNT_ACCESS_CREDENTIAL = "colter-account-access"
        const val ACCOUNT_REFRESH_CREDENTIAL = "colter-account-refresh"
        const val ACCOUNT_ID_TOKEN_CREDENTIAL = "colter-account-id-token"
        const val ACCOUNT_ID_CREDENTIAL = "colter-account-id"
        const val ACCOUNT_DISPLAY_NAME_CREDENTIAL = "colter-account-display-name"
        const val PERSONAL_WORKSPACE_ID_CREDENTIAL = "colter-account-personal-workspace-id"
        const val ACCOUNT_EXPIRY_CREDENTIAL = "colter-account-expiry"
        const val SESSION_FAMILY_CREDENTIAL = "colter-account-session-family"
        const val DEVICE_ID_CREDENTIAL = "colter-account-device-id"
        const val INSTALLATION_ID_CREDENTIAL = "colter-installation-id"
        /**
         * Five minutes. Both the callback wait and activePendingAttemptOrExpire measure it from
         * createdAtMillis.
         */
        const val ATTEMPT_TTL_MILLIS = 5 * 60_000L
        private const val LOGOUT_TIMEOUT_MILLIS = 5_000L
        private const val TOKEN_REFRESH_SKEW_MILLIS = 60_000L
        /**
         * Upper bound, in characters, on tokens taken from a refresh response.
         */
        private const val MAX_TOKEN_LENGTH = 16 * 1024
        /**
         * OAuth error codes after which the session is cleared. Any other refresh error keeps the
         * session for a later attempt.
         */
        private val TERMINAL_REFRESH_ERRORS = setOf("invalid_grant", "interaction_required", "login_required", "consent_required")

        private const val STATE_MISMATCH = "AUTH_STATE_MISMATCH"
        private const val NONCE_MISMATCH = "AUTH_NONCE_MISMATCH"
        private const val ATTEMPT_EXPIRED = "AUTH_ATTEMPT_EXPIRED"
        private const val CALLBACK_DENIED = "AUTH_CALLBACK_DENIED"
        private const val CALLBACK_UNKNOWN_OR_REPLAYED = "AUTH_CALLBACK_UNKNOWN_OR_REPLAYED"
        private const val AUTHORITY_REJECTED = "AUTHORITY_REJECTED"
        private const val CONTROL_PLANE_REJECTED = "AUTH_CONTROL_PLANE_REJECTED"
        private const val AUTH_COMPLETION_FAILED = "AUTH_COMPLETION_FAILED"
        const val SECURE_STORAGE_UNAVAILABLE = "SECURE_STORAGE_UNAVAILABLE"
        const val UNAUTHENTICATED = "UNAUTHENTICATED"
        private const val CONTROL_PLANE_UNAVAILABLE = "CONTROL_PLANE_UNAVAILABLE"
        private const val CONTROL_PLANE_REQUEST_FAILED = "CONTROL_PLANE_REQUEST_FAILED"
        private const val CONTROL_PLANE_RESPONSE_INVALID = "CONTROL_PLANE_RESPONSE_INVALID"
        private const val AUTH_COMPLETION_IN_PROGRESS = "AUTH_COMPLETION_IN_PROGRESS"
        private const val ACCOUNT_ACTION_IN_PROGRESS = "ACCOUNT_ACTION_IN_PROGRESS"
        private const val BILLING_PRODUCT_UNAVAILABLE = "BILLING_PRODUCT_UNAVAILABLE"
        private const val LOCAL_WORKSPACE_UNAVAILABLE = "LOCAL_WORKSPACE_UNAVAILABLE"
        private const val LOCAL_WORKSPACE_ADOPTION_CONFLICT = "LOCAL_WORKSPACE_ADOPTION_CONFLICT"
        private const val LOCAL_WORKSPACE_ADOPTION_PENDING = "LOCAL_WORKSPACE_ADOPTION_PENDING"
        private const val SESSION_FAMILY_HEADER = "X-Colter-Session-Family"
        private const val DEVICE_ID_HEADER = "X-Colter-Device-Id"
        private val BASE_SCOPES_WITH_EMAIL = listOf("openid", "profile", "email", "offline_access")

        /**
         * The nine entries removed on sign-out. INSTALLATION_ID_CREDENTIAL is not included, so a
         * device keeps its installation id across sign-ins.
         */
        private val ACCOUNT_SESSION_CREDENTIALS = listOf(
            ACCOUNT_ACCESS_CREDENTIAL,
            ACCOUNT_REFRESH_CREDENTIAL,
            ACCOUNT_ID_TOKEN_CREDENTIAL,
            ACCOUNT_ID_CREDENTIAL,
            ACCOUNT_DISPLAY_NAME_CREDENTIAL,
            PERSONAL_WORKSPACE_ID_CREDENTIAL,
            ACCOUNT_EXPIRY_CREDENTIAL,
            SESSION_FAMILY_CREDENTIAL,
            DEVICE_ID_CREDENTIAL,
        )

        /**
         * Codes after which statusLocked and signOutLocked drop the local session.
         */
        private val SESSION_INVALIDATING_CODES = setOf(
            "SESSION_REVOKED",
            "SESSION_EXPIRED",
            "SESSION_REPLAY",
            "DEVICE_REVOKED",
            "ACCOUNT_DISABLED",
            UNAUTHENTICATED,
        )
        /**
         * Codes after which an authenticated request drops the local session; this set differs
         * from SESSION_INVALIDATING_CODES.
         */
        private val REQUEST_SESSION_INVALIDATING_CODES = setOf("UNAUTHENTICATED", "STALE_ENTITLEMENT_VERSION")
        /**
         * ignoreUnknownKeys lets DTO decoding skip fields it does not declare.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val logger = Logger.getLogger(AccountAuthCoordinator::class.java.name)

        /**
         * Creates a new SecureRandom on each call and returns the bytes as unpadded base64url; 32
         * bytes become 43 characters.
         */
        private fun randomUrlSafeToken(bytes: Int): String {
            val value = ByteArray(bytes)
            SecureRandom().nextBytes(value)
            return base64Url(value)
        }

        private fun base64Url(value: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(value)

        /**
         * Lower-case hex of the SHA-256 digest, two characters per byte, 64 characters in all.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(StandardCharsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }

        /**
         * Query encoding with spaces as %20: URLEncoder writes a space as +, which is replaced
         * after encoding. A literal plus in the input is already %2B by then, so the replacement
         * does not touch it.
         */
        private fun urlEncode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

        private val BASE_SCOPES = listOf("openid", "profile", "offline_access")

        @JvmName("formUrlEncode")
        fun String.urlEncode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8)

        /** Accepts only HTTPS authorities on a ciamlogin.com subdomain, without user info, query or fragment. */
        private fun trustedAuthority(rawAuthority: String?): URI? {
            // Example: a host like tenant.ciamlogin.com over https passes, in any letter case. The
            // bare domain, any other host, http, user info, a query or a fragment gives null.
            val authority = rawAuthority?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val uri = runCatching { URI(authority) }.getOrNull() ?: return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (
                !uri.scheme.equals("https", ignoreCase = true) ||
                    uri.userInfo != null ||
                    uri.query != null ||
                    uri.fragment != null ||
                    host == "ciamlogin.com" ||
                    !host.endsWith(".ciamlogin.com")
            ) return null
            return uri
        }

        private fun entraEndpoint(authority: URI, path: String): TrustedEndpoint? {
            val url = authority.toASCIIString().trimEnd('/') + path
            return runCatching { TrustedEndpoint(url, requireNotNull(URI(url).host)) }.getOrNull()
        }

        /** Builds an endpoint under an http(s) base URL that has a host and no user info. */
        private fun controlPlaneEndpoint(baseUrl: String, path: String): TrustedEndpoint? {
            val base = runCatching { URI(baseUrl.trim()) }.getOrNull() ?: return null
            if (
                base.host == null ||
                    base.userInfo != null ||
                    !(base.scheme.equals("http", ignoreCase = true) ||
                        base.scheme.equals("https", ignoreCase = true))
            ) return null
            val url = base.toASCIIString().trimEnd('/') + path
            return runCatching { TrustedEndpoint(url, requireNotNull(URI(url).host)) }.getOrNull()
        }

        /**
         * Blank strings count as missing. error throws IllegalStateException, which callers turn
         * into a 502 or a denied completion.
         */
        private fun JsonObject.requiredString(name: String): String =
            this[name]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
                ?: error("missing $name")

        private fun JsonObject.requiredLong(name: String): Long =
            this[name]?.jsonPrimitive?.longOrNull ?: error("missing $name")

        private fun JsonObject.requiredBoolean(name: String): Boolean =
            this[name]?.jsonPrimitive?.booleanOrNull ?: error("missing $name")

        /** Redeems an authorization code for the ID, access and refresh tokens. */
        internal suspend fun exchangeToken(
            httpExecutor: HttpExecutor,
            request: TokenExchangeRequest,
        ): EntraTokenSet {
            // require(isOk) makes a failed exchange throw, and complete turns that into
            // AUTH_COMPLETION_FAILED. All three tokens must be present in the answer.
            val body =
                httpExecutor.postForm(
                    endpoint = request.endpoint,
                    formBody = linkedMapOf(
                        "client_id" to request.clientId,
                        "code" to request.code,
                        "redirect_uri" to request.redirectUri,
                        "grant_type" to "authorization_code",
                        "code_verifier" to request.codeVerifier,
                    ),
                ).also { result -> require(result.isOk()) }.body
            val object_ = json.parseToJsonElement(body).jsonObject
            return EntraTokenSet(
                idToken = object_.requiredString("id_token"),
                accessToken = object_.requiredString("access_token"),
                refreshToken = object_.requiredString("refresh_token"),
            )
        }

        /** Registers this device's account with the control plane using the ID token. */
        internal suspend fun establishAccount(
            httpExecutor: HttpExecutor,
            request: ControlPlaneEstablishRequest,
        ): EstablishedAccount {
            // The device details travel with the ID token, each value JSON-encoded as a string,
            // and the platform value is fixed. A non-OK answer or a missing field throws into
            // complete's catch.
            val body =
                httpExecutor.postJson(
                    endpoint = request.endpoint,
                    jsonBody = """
                    {"idToken":${json.encodeToString(String.serializer(), request.idToken)},"device":{"installationId":${json.encodeToString(String.serializer(), request.installationId)},"friendlyName":${json.encodeToString(String.serializer(), request.friendlyName)},"platform":"MACOS","appVersion":${json.encodeToString(String.serializer(), request.appVersion)}}}
                """.trimIndent(),
                ).also { result -> require(result.isOk()) }.body
            val object_ = json.parseToJsonElement(body).jsonObject
            return EstablishedAccount(
                accountId = object_.requiredString("accountId"),
                displayName = object_.requiredString("displayName"),
                personalWorkspaceId = object_.requiredString("personalWorkspaceId"),
                tokenExpiresAtMillis =
                    object_["tokenExpiresAtMillis"]?.jsonPrimitive?.longOrNull
                        ?: error("missing token expiry"),
                deviceId = object_.requiredString("deviceId"),
                sessionFamilyId = object_.requiredString("sessionFamilyId"),
            )
        }

        private suspend fun logoutAccount(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ) {
            httpExecutor.postJson(
                endpoint = request.endpoint,
                jsonBody = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                extraHeaders = mapOf(HttpHeaders.Authorization to "Bearer ${request.accessToken}"),
            )
        }

        private suspend fun logoutAccountWithAnchor(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ) {
            httpExecutor.postJson(
                endpoint = request.endpoint,
                jsonBody = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                extraHeaders = mapOf(
                    HttpHeaders.Authorization to "Bearer ${request.accessToken}",
                    "X-Colter-Session-Family" to request.sessionFamilyId,
                    "X-Colter-Device-Id" to request.deviceId,
                ),
            )
        }

        /**
         * The default logout call. The access token goes in both the body and the bearer header,
         * together with the session anchor headers and the caller's idempotency key.
         */
        internal suspend fun logoutAccountWithIdempotency(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ): HttpResponseResult =
            httpExecutor.postJson(
                endpoint = request.endpoint,
                jsonBody = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                extraHeaders = mapOf(
                    HttpHeaders.Authorization to "Bearer ${request.accessToken}",
                    "X-Colter-Session-Family" to request.sessionFamilyId,
                    "X-Colter-Device-Id" to request.deviceId,
                    "Idempotency-Key" to request.idempotencyKey,
                ),
            )

        /** Reads the nonce claim from an ID token's payload without verifying it; null if unreadable. */
        private fun idTokenNonce(idToken: String): String? =
            runCatching {
                // A JWT is header.payload.signature, and only the payload segment is decoded; the
                // URL decoder accepts it without padding.
                val segments = idToken.split('.')
                require(segments.size >= 2)
                val payload = Base64.getUrlDecoder().decode(segments[1]).toString(Charsets.UTF_8)
                json.parseToJsonElement(payload).jsonObject["nonce"]?.jsonPrimitive?.content
            }.getOrNull()

        /**
         * Used as the device's friendly name, with a fixed fallback when the local host cannot be
         * resolved.
         */
        internal fun hostName(): String =
            runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop")

        /**
         * The version sent at registration time, read from a system property with a fixed
         * fallback.
         */
        internal fun applicationVersion(): String =
            System.getProperty("colter.app.version") ?: "0.1.0"
    }
}

/** Cancels this job and waits for it to finish; the cancellation it ends with is not rethrown. */
private suspend fun Deferred<*>.cancelAndJoinSwallowingCancellation() {
    cancel()
    // join throws CancellationException only when the calling coroutine itself is cancelled.
    // Swallowing it lets the finally in awaitCallbackOrCancellation go on to cancel the remaining
    // children.
    try {
        join()
    } catch (_: CancellationException) {
    }
}

/** The local workspace's tenant: the host's default tenant, as [app.host.TenantDefaultResolver] resolves it. */
internal fun resolveLocalTenantId(): String = kotlinx.coroutines.runBlocking { app.host.TenantDefaultResolver()("", "") }
