package app.host.account

import io.ktor.http.HttpHeaders
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class AccountAuthCoordinator(
    private val config: GlazeConfig.AccountConfig,
    private val preferences: AccountPreferencesStore,
    private val secureStorage: AccountSecureStorage,
    private val scope: CoroutineScope,
    private val now: () -> Instant = { Instant.now() },
    private val registerSession: suspend (
        accessToken: String,
        refreshToken: String,
        sessionFamilyId: String,
        deviceId: String
    ) -> RegisteredSession
) {
    private data class StoredSession(
        val account: EstablishedAccount,
        val accessToken: String,
        val refreshToken: String,
        val idToken: String,
        val sessionFamilyId: String,
        val deviceId: String
    ) {
        /**
         * Bearer access token plus the family and device id from this same session.
         */
        fun anchorHeaders(): Map<String, String> = mapOf(
            HttpHeaders.Authorization to "Bearer $accessToken",
            "X-Colter-Session-Family" to sessionFamilyId,
            "X-Colter-Device-Id" to deviceId
        )

        /**
         * True only if the account and all three tokens are equal; the session family and device
         * id are not compared.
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

    // Separates a read that found no session from one that could not complete.
    private sealed interface StoredSessionRead {
        data class Present(val session: StoredSession) : StoredSessionRead
        data object Missing : StoredSessionRead
        data object Unavailable : StoredSessionRead
    }

}
