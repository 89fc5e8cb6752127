package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor = SystemHttpExecutor(),
    private val logout: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult = { request ->
        httpExecutor.postJson(
            request.endpoint,
            "{}",
            mapOf(
                "Authorization" to "Bearer ${request.bearerToken}",
                "X-SinceTheDawn-Session-Family-Id" to request.sessionFamilyId,
                "X-SinceTheDawn-Device-Id" to request.deviceId,
                "Idempotency-Key" to request.idempotencyKey
            )
        )
    },
    private val adoptionService: LocalWorkspaceAdopter? = null,
    private val lock: Any = Any(),
    private val accountSessionMutex: Mutex = Mutex()
) {
    // Each call gets a fresh random key, so two separate sign-outs never share an Idempotency-Key.
    suspend fun signOut(): AccountAuthControlPlaneResult<Unit> =
        signOut(UUID.randomUUID().toString())

    private suspend fun signOutLocked(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        val storedSession = when (val storedSessionRead = readStoredSession()) {
            is StoredSessionRead.Present -> storedSessionRead.session
            // With no stored session there is nothing to revoke remotely, so local material is
            // cleared and sign-out reports success.
            StoredSessionRead.Missing -> {
                clearLocalAccountMaterial()
                // Unadopting is best-effort; a failure here does not fail the sign-out.
                runCatching { adoptionService?.unadoptOnSignOut() }
                return AccountAuthControlPlaneResult.Success(Unit)
            }
            // Local material is kept here, since the stored session could not be read.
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
        // The logout call is capped at 5,000 ms; on expiry the result is status 0 with timedOut =
        // true.
        val response = withTimeoutOrNull(5_000) {
            try {
                logout(
                    ControlPlaneLogoutRequest(
                        endpoint = endpoint,
                        bearerToken = storedSession.accessToken,
                        sessionFamilyId = storedSession.sessionFamilyId,
                        deviceId = storedSession.deviceId,
                        idempotencyKey = idempotencyKey
                    )
                )
            } catch (_: Throwable) {
                // Any thrown failure becomes status 0 with timedOut = false, so it goes through
                // controlPlaneFailure instead of propagating.
                HttpResponseResult(statusCode = 0, body = "", timedOut = false)
            }
        } ?: HttpResponseResult(statusCode = 0, body = "", timedOut = true)
        return if (response.isOk()) {
            clearLocalAccountMaterial()
            runCatching { adoptionService?.unadoptOnSignOut() }
            AccountAuthControlPlaneResult.Success(Unit)
        } else {
            // Only session-invalidating codes clear local state; other failures keep the session
            // so sign-out can be retried.
            controlPlaneFailure(response).also { failure ->
                if (failure.code in SESSION_INVALIDATING_CODES) {
                    clearLocalAccountMaterial()
                    runCatching { adoptionService?.unadoptOnSignOut() }
                }
            }
        }
    }

    suspend fun logoutAll(idempotencyKey: String): AccountAuthControlPlaneResult<Unit> {
        // Early returns happen before the try, so endSignOut runs only after beginSignOut returned
        // Ready.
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
                // Local material is cleared only when the control plane accepted logout-all.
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

}
