/*
 * Declares the types that carry account sign-in, device, membership, invitation and billing data
 * between the account coordinator, the control-plane client and the HTTP routes. Control-plane
 * calls end in AccountAuthControlPlaneResult, and each of its Failure subclasses fixes an HTTP
 * status and error code that a route can answer with directly. Sign-in moves through
 * AccountAuthStatus, and the redirect is reached through AccountAuthCallbackListener, so another
 * listener can stand in for the loopback one. Internal control-plane DTOs are copied into the
 * public serializable types by their toDto functions, and billing answers are checked by
 * decodeCanonicalBillingSubscription before use.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Outcome of a control-plane call made for the signed-in account. */
sealed interface AccountAuthControlPlaneResult<out T> {
    /**
     * The out variance lets every Failure, declared against Nothing, be returned wherever a result
     * of any T is expected.
     */
    data class Success<out T>(val value: T) : AccountAuthControlPlaneResult<T>

    /** A refused or failed call: the HTTP [status] to answer with, an error [code] and [message]. */
    open class Failure(
        val status: Int,
        val code: String,
        val message: String,
    ) : AccountAuthControlPlaneResult<Nothing>

    /**
     * A fixed 403 with a fixed message. As a data object it is one shared instance, and it still
     * matches a check for Failure.
     */
    data object Forbidden : Failure(403, "FORBIDDEN", "The account may not perform this action.")

    /**
     * Always 503 with the code CONTROL_PLANE_UNAVAILABLE; only the message varies per call.
     */
    class Unavailable(message: String) : Failure(503, "CONTROL_PLANE_UNAVAILABLE", message)

    /**
     * Always 502 with the code CONTROL_PLANE_RESPONSE_INVALID, for an answer whose content did not
     * meet the expected contract.
     */
    class ContractFailure(message: String) : Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", message)
}

/** Sign-in state reported by [AccountAuthCoordinator.status]. */
sealed interface AccountAuthStatus {
    /**
     * errorCode defaults to null, which is a sign-out with no reason to report.
     */
    data class SignedOut(val errorCode: String? = null) : AccountAuthStatus

    /**
     * attemptId names the sign-in in progress, and AccountAuthCancelRequest carries an optional
     * attempt id of the same kind.
     */
    data class Authenticating(val attemptId: String) : AccountAuthStatus

    /**
     * adoptionWarning is null when adopting the local workspace raised no warning.
     */
    data class SignedIn(
        val accountId: String,
        val displayName: String,
        val personalWorkspaceId: String,
        val tokenExpiresAtMillis: Long,
        val adoptionWarning: AccountAdoptionWarning?,
    ) : AccountAuthStatus
}

/** Outcome of completing a sign-in attempt from its loopback callback. */
sealed interface AccountAuthCompletionResult {
    /**
     * code holds why completion did not sign in.
     */
    data class Denied(val code: String) : AccountAuthCompletionResult

    /**
     * Completion can succeed while adoption still warns, so the warning travels with the account
     * instead of failing the sign-in.
     */
    data class SignedIn(
        val account: EstablishedAccount,
        val adoptionWarning: AccountAdoptionWarning?,
    ) : AccountAuthCompletionResult
}

/** Outcome of cancelling a sign-in attempt. */
enum class AccountAuthCancelResult { Cancelled, NotActive, AttemptChanged }

/** Whether a sign-out may run now or waits on a completing sign-in or another account action. */
internal enum class SignOutPreparation { Ready, AuthCompletionInProgress, ActionInProgress }

/** The loopback listener that receives the sign-in redirect. */
interface AccountAuthCallbackListener {
    /** Starts listening and returns the bound port. */
    fun start(): Int

    fun stop()

    /**
     * Suspends until the listener produces a callback result, in the loopback listener's own
     * result type.
     */
    suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult
}

/** [AccountAuthCallbackListener] over the loopback OAuth listener; [expectedState] is the SHA-256 hex of the state. */
class LoopbackAccountAuthCallbackListener(expectedState: String) : AccountAuthCallbackListener {
    /**
     * The constructor argument is passed in as expectedStateHash, so callers pass the SHA-256 hex
     * of the state, not the state itself.
     */
    private val listener = LoopbackOAuthCallbackListener(expectedStateHash = expectedState)

    /**
     * start, stop and await all forward to the one wrapped listener, so each instance is bound to
     * a single expected state.
     */
    override fun start(): Int = listener.start()

    override fun stop() = listener.stop()

    override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult = listener.await()
}

/** Thrown by a browser opener that cannot open the sign-in page. */
class AuthBrowserUnavailable : RuntimeException()

/** Thrown when a sign-out began while a sign-in was starting. */
class AuthActionInProgress : RuntimeException()

/** The account the control plane established for this device. */
data class EstablishedAccount(
    val accountId: String,
    val displayName: String,
    val personalWorkspaceId: String,
    val tokenExpiresAtMillis: Long,
    val deviceId: String,
    val sessionFamilyId: String,
)

/** Tokens from the Entra code exchange. */
data class EntraTokenSet(
    val idToken: String,
    val accessToken: String,
    val refreshToken: String,
)

/** Entra authorization-code exchange (PKCE). */
data class TokenExchangeRequest(
    val endpoint: TrustedEndpoint,
    val clientId: String,
    val code: String,
    val redirectUri: String,
    val codeVerifier: String,
)

/** Control-plane account establish for this installation. */
data class ControlPlaneEstablishRequest(
    val endpoint: TrustedEndpoint,
    val idToken: String,
    val installationId: String,
    val friendlyName: String,
    val appVersion: String,
)

/** Control-plane logout of the stored session. */
data class ControlPlaneLogoutRequest(
    val endpoint: TrustedEndpoint,
    val accessToken: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val idempotencyKey: String,
)

/** Why the local workspace was not adopted by the signed-in account. */
data class AccountAdoptionWarning(
    val code: String,
    val message: String,
)

/** Maps the local workspace to the signed-in account's personal workspace. */
interface LocalWorkspaceAdopter {
    fun adopt(localTenantId: String, accountId: String, cloudTenantId: String): AdoptionResult

    fun unadoptOnSignOut()
}

/** Outcome of adopting the local workspace: newly mapped (after a backup), already mapped to this account, or mapped to another. */
sealed interface AdoptionResult {
    /**
     * backupId names the backup taken before the new mapping was written.
     */
    data class Adopted(val mapping: LocalTenantMap, val backupId: String) : AdoptionResult

    /**
     * There is no backup id here, because the mapping already existed for this account.
     */
    data class AlreadyAdopted(val mapping: LocalTenantMap) : AdoptionResult

    /**
     * Carries the existing mapping, which belongs to another account, so the caller can report who
     * holds it.
     */
    data class Conflict(val mapping: LocalTenantMap) : AdoptionResult
}

/** A row of local_tenant_map. */
data class LocalTenantMap(
    val localTenantId: String,
    val accountId: String,
    val cloudTenantId: String,
    val mappedAt: String,
)

/** A device registered to the account; [current] marks this host's own device. */
@Serializable
data class AccountDevice(
    val deviceId: String,
    val friendlyName: String,
    val platform: String,
    val appVersion: String,
    val registeredAtMillis: Long,
    val lastSeenAtMillis: Long?,
    val status: String,
    val revokedAtMillis: Long?,
    val current: Boolean,
)

/** The signed-in account's profile. */
@Serializable
data class AccountProfile(
    val accountId: String,
    val displayName: String,
    val status: String,
    val emailVerified: Boolean,
)

/** One membership of a tenant. */
@Serializable
data class AccountMembership(
    val membershipId: String,
    val role: String,
    val status: String,
    val joinedAtMillis: Long?,
)

/** A created tenant invitation with the raw token to hand to the invitee. */
@Serializable
data class AccountInvitation(
    val invitationId: String,
    val expiresAtMillis: Long,
    val rawToken: String,
)

/** The membership an accepted invitation created. */
@Serializable
data class AccountInvitationAcceptance(
    val membershipId: String,
    val tenantId: String,
    val role: String,
    val status: String,
)

/** Control-plane answer to a created invitation. */
@Serializable
internal data class AccountInvitationDto(
    val invitationId: String,
    val expiresAtMillis: Long,
    val rawToken: String,
) {
    /**
     * Copies each field into the public AccountInvitation, rawToken included, so the token reaches
     * the HTTP answer.
     */
    fun toDto(): AccountInvitation = AccountInvitation(invitationId, expiresAtMillis, rawToken)
}

/** Control-plane answer to an accepted invitation. */
@Serializable
internal data class AccountInvitationAcceptanceDto(
    val membershipId: String,
    val tenantId: String,
    val role: String,
    val status: String,
) {
    /**
     * Copies each field into the public AccountInvitationAcceptance that is returned to the
     * caller.
     */
    fun toDto(): AccountInvitationAcceptance = AccountInvitationAcceptance(membershipId, tenantId, role, status)
}

/** A started checkout; nothing here opens a browser, so [browserOpened] stays false unless set. */
data class AccountBillingCheckout(
    val provider: String,
    val checkoutUrl: String,
    val browserOpened: Boolean = false,
)

/** Billing subscription state of a tenant. */
@Serializable
data class AccountBillingState(
    val tenantId: String,
    val status: String,
    val planKey: String?,
    val activeModules: List<String>,
)

/** GET /api/account/auth/status answer: signedOut, authenticating or signedIn with its details. */
@Serializable
data class AccountAuthStatusResponse(
    val state: String,
    val reasonCode: String? = null,
    val loginAttemptId: String? = null,
    val accountId: String? = null,
    val displayName: String? = null,
    val personalWorkspaceId: String? = null,
    val expiresAtEpochMillis: Long? = null,
    val adoptionWarningCode: String? = null,
    val adoptionWarningMessage: String? = null,
)

/** POST /api/account/auth/cancel body. */
@Serializable
data class AccountAuthCancelRequest(val attemptId: String? = null)

/** POST /api/account/auth/cancel answer: "cancelled" or "not_active". */
@Serializable
data class AccountAuthCancelResponse(val status: String)

/** Rename body: the new [name] and the name the caller last saw ([expectedName]). */
@Serializable
data class RenameDeviceRequestDto(val name: String, val expectedName: String)

/** POST /api/account/billing/checkout body. */
@Serializable
data class AccountBillingCheckoutRequest(val tenantId: String, val planKey: String)

/** POST /api/account/tenants/{id}/invitations body. */
@Serializable
data class AccountInvitationCreateRequest(val email: String, val role: String)

/** POST /api/account/invitations/accept body. */
@Serializable
data class AccountInvitationAcceptRequest(val rawToken: String)

/**
 * The status is carried as its name string, so the public type does not depend on the contract's
 * status type.
 */
internal fun AccountBillingSubscriptionStateDto.toDto(): AccountBillingState =
    AccountBillingState(tenantId, status.name, planKey, activeModules)

/**
 * Unknown keys are skipped, so extra fields in a control-plane answer do not fail decoding.
 * Missing required fields still fail.
 */
private val billingJson = Json { ignoreUnknownKeys = true }

/**
 * Decodes a control-plane subscription state: the body must be JSON (when a content type is given)
 * and must be the state of [expectedTenantId].
 */
internal fun decodeCanonicalBillingSubscription(
    body: String,
    contentType: String?,
    expectedTenantId: String,
): AccountBillingSubscriptionStateDto {
    // A missing content type passes. Otherwise parameters after ';' and letter case are ignored,
    // so Application/JSON; charset=utf-8 passes and text/plain fails require with
    // IllegalArgumentException.
    require(contentType == null || contentType.substringBefore(';').trim().equals("application/json", ignoreCase = true)) {
        "subscription state is not JSON"
    }
    // Malformed JSON, or a body that lacks required fields, throws a SerializationException.
    val state = billingJson.decodeFromString(AccountBillingSubscriptionStateDto.serializer(), body)
    // A well-formed state for a different tenant is also refused, so a caller never applies
    // another tenant's subscription.
    require(state.tenantId == expectedTenantId) { "subscription state is for another tenant" }
    return state
}
