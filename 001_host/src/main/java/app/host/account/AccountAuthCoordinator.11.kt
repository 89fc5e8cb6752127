package app.host.account

import app.host.license.CommercialGate
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountAuthCoordinator internal constructor(
    private val commercialGate: CommercialGate? = null,
) {

    private val lock = Any()
    private val accountSessionMutex = Mutex()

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
                    // A session that changed but is still present is not used for this request;
                    // the caller gets the in-progress failure instead.
                    return accountActionInProgressFailure()
                }
                is SessionPreparation.Rejected -> {
                    commercialGate?.onSignedOut()
                    // Only SECURE_STORAGE_UNAVAILABLE maps to 503. Every other rejection code is
                    // passed through with 401.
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
        // The endpoint is checked only after session preparation, so a missing or rejected session
        // still signs out and yields 401 or 503 when endpoint is null.
        if (endpoint == null) {
            return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The control-plane endpoint is unavailable")
        }
        // A thrown request becomes status 0 with an empty body and isOk false, so it is reported
        // through controlPlaneFailure instead of propagating.
        val response = runCatching { request(session, endpoint) }.getOrElse {
            HttpResponseResult(0, "", false)
        }
        // A decode exception on an OK response is reported as 502 CONTROL_PLANE_RESPONSE_INVALID
        // rather than thrown.
        if (response.isOk) return runCatching { AccountAuthControlPlaneResult.Success(decode(response, session)) }
            .getOrElse { AccountAuthControlPlaneResult.Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", "The control-plane response was invalid") }
        var failure = controlPlaneFailure(response)
        // Only one forced refresh and one resend are attempted. If the retry also returns
        // UNAUTHENTICATED, it falls through to clearing local material.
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
            if (retry.isOk) return runCatching { AccountAuthControlPlaneResult.Success(decode(retry, session)) }
                .getOrElse { AccountAuthControlPlaneResult.Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", "The control-plane response was invalid") }
            failure = controlPlaneFailure(retry)
        }
        // Local material is cleared only for these codes. Other failures, including status 0 from
        // a thrown request, leave the session stored.
        if (failure.code in SESSION_INVALIDATING_CODES) {
            clearLocalAccountMaterial()
        }
        return failure
    }

    companion object {
        private val SESSION_INVALIDATING_CODES = setOf("UNAUTHENTICATED", "STALE_ENTITLEMENT_VERSION")
    }
}
