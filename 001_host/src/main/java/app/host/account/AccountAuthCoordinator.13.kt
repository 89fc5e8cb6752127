package app.host.account

import app.host.license.CommercialGate
import app.host.license.LicenseBinding
import app.host.license.LicenseRuntimeEnvironment
import app.host.license.LicenseState
import app.host.module.auth.HttpExecutor
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Owns account session state and issues tenant-scoped Control Plane calls using the session's anchor headers.
 */
class AccountAuthCoordinator(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
    private val adoptionService: LocalWorkspaceAdopter?,
    private val localTenantId: () -> String? = { null },
    private val commercialGate: CommercialGate? = null,
    private val licenseEnvironment: LicenseRuntimeEnvironment,
) {
    private val lock = Any()
    private val accountSessionMutex = Mutex()

    // Written in adoptLocalTenant without either lock, so volatile keeps the latest warning
    // visible to other threads.
    @Volatile
    private var adoptionWarning: AccountAdoptionWarning? = null

    private suspend fun refreshCommercialLicense(account: EstablishedAccount) {
        accountSessionMutex.withLock {
            // Only refresh when the stored session still belongs to the given account.
            (readStoredSession() as? StoredSessionRead.Present)
                ?.session
                ?.takeIf { it.account == account }
                ?.let { refreshCommercialLicenseLocked(it) }
        }
    }

    // Callers must already hold accountSessionMutex. Kotlin's Mutex is not reentrant, so calling
    // the locking wrapper from inside withLock would suspend forever.
    private suspend fun refreshCommercialLicenseLocked(session: StoredSession) {
        val gate = commercialGate ?: return
        val account = session.account
        // The binding is applied before any network call, so a failed key or license fetch still
        // leaves the gate signed in for this account.
        gate.onSignedIn(account.licenseBinding())
        try {
            // The license is fetched only after the key is installed. A missing URL, non-OK reply
            // or refused key skips the license fetch entirely.
            if (licenseEnvironment.fetchesControlPlanePublicKey) {
                val keyUrl = controlPlaneEndpoint(config.cpBaseUrl, "/meta/license-public-key")
                    ?: return@refreshCommercialLicenseLocked
                val keyResponse = httpExecutor.get(keyUrl)
                if (!keyResponse.isOk()) return@refreshCommercialLicenseLocked
                val keyJson = json.parseToJsonElement(keyResponse.body).jsonObject
                val keyId = keyJson.requiredString("keyId")
                val publicKey = keyJson.requiredString("publicKeyBase64")
                if (!gate.installControlPlanePublicKey(licenseEnvironment, keyId, publicKey)) {
                    return@refreshCommercialLicenseLocked
                }
            }
            // License requests are always scoped to the account's personal workspace, matching the
            // tenant check in refreshCommercialLicenseIfRequired.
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
        // Refreshes only for an ACTIVE or TRIALING state on the signed-in personal workspace whose
        // claims differ. Modules are compared as sets, so order and duplicates in activeModules
        // never trigger a refresh.
        refreshCommercialLicenseLocked(session)
    }

    private fun EstablishedAccount.licenseBinding(): LicenseBinding =
        LicenseBinding(accountId, personalWorkspaceId, deviceId)

    private fun adoptLocalTenant(account: EstablishedAccount): AccountAdoptionWarning? {
        // With no adopter, nothing is attempted and the stored adoptionWarning keeps its previous
        // value.
        val adopter = adoptionService ?: return null
        // The early LOCAL_WORKSPACE_UNAVAILABLE return is a successful result. Only exceptions
        // thrown by adopt or lookup become the PENDING warning.
        return runCatching {
            // A blank tenant id is treated the same as no local tenant.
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

    companion object {
        private val json: Json = Json
        private val logger = Logger.getLogger(AccountAuthCoordinator::class.java.name)
    }
}
