package app.host.account

import app.host.license.CommercialGate
import app.host.license.LicenseRuntimeEnvironment
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.security.SecureCredentialStore
import java.awt.Desktop
import java.net.URI
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/**
 * Every external effect (HTTP calls, browser, callback listener, clocks, host info) is a
 * constructor parameter with a working default, so each can be replaced.
 */
class AccountAuthCoordinator(
    private val config: EntraHostConfig = EntraHostConfig.fromEnvironment(),
    private val credentialStore: SecureCredentialStore,
    private val httpExecutor: HttpExecutor,
    private val tokenExchange: (
        suspend (TokenExchangeRequest) -> EntraTokenSet
    ) = { request -> exchangeEntraTokens(httpExecutor, request) },
    private val establish: (
        suspend (ControlPlaneEstablishRequest) -> EstablishedAccount
    ) = { request -> establishControlPlaneAccount(httpExecutor, request) },
    private val logout: (
        suspend (ControlPlaneLogoutRequest) -> HttpResponseResult
    ) = { request -> logoutControlPlaneSession(httpExecutor, request) },
    private val adoptionService: LocalWorkspaceAdopter? = null,
    private val localTenantId: () -> String = ::resolveLocalTenantId,
    private val commercialGate: CommercialGate? = null,
    private val licenseEnvironment: LicenseRuntimeEnvironment = LicenseRuntimeEnvironment.fromControlPlane(config.cpBaseUrl),
    private val browserOpen: (String) -> Unit = { url ->
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            throw IllegalStateException("colter_account_auth_browser_open_unsupported")
        }
    },
    private val listenerFactory: (expectedState: String) -> AccountAuthCallbackListener = {
        LoopbackAccountAuthCallbackListener(
            expectedState = it,
        )
    },
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val monotonicNanos: () -> Long = System::nanoTime,
    private val hostname: () -> String = ::defaultHostname,
    private val appVersion: () -> String = ::defaultAppVersion,
    private val callbackScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoProcessCallbacks: Boolean = true,
) {
    private val lock = Any()
    private val startLock = Any()
    private val sessionMutationLock = Any()
    // kotlinx Mutex is not reentrant, so code holding it must not lock it again.
    private val accountSessionMutex = Mutex()
    private val tokenRefreshMutex = Mutex()
    private var pendingAttempt: PendingAttempt? = null
    private var completedStatusHandoff: CompletedStatusHandoff? = null
    private var accountSignOutInProgress = false
    // Volatile so that reads outside a lock see the latest write.
    @Volatile
    private var adoptionWarning: AccountAdoptionWarning? = null

    companion object {
        /**
         * 5_000_000_000 ns is 5 seconds.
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
         * 5 * 60_000 ms is 300_000 ms, or 5 minutes.
         */
        const val ATTEMPT_TTL_MILLIS = 5 * 60_000L
        private const val LOGOUT_TIMEOUT_MILLIS = 5_000L
        /**
         * 60_000 ms is one minute.
         */
        private const val TOKEN_REFRESH_SKEW_MILLIS = 60_000L
        /**
         * 16 * 1024 is 16_384.
         */
        private const val MAX_TOKEN_LENGTH = 16 * 1024
        /**
         * Standard OAuth and OpenID error codes after which a retried refresh cannot succeed
         * without the user signing in again.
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
        /**
         * offline_access is the OpenID Connect scope that asks for a refresh token.
         */
        private val BASE_SCOPES = listOf("openid", "profile", "email", "offline_access")

        /**
         * INSTALLATION_ID_CREDENTIAL is not in this list, unlike every other key above.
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

        private val SESSION_INVALIDATING_CODES = setOf(
            "SESSION_REVOKED",
            "SESSION_EXPIRED",
            "SESSION_REPLAY",
            "DEVICE_REVOKED",
            "ACCOUNT_DISABLED",
            UNAUTHENTICATED,
        )
        /**
         * Unknown fields in a response are skipped, so extra fields do not fail decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val logger = Logger.getLogger(AccountAuthCoordinator::class.java.name)
    }
}
