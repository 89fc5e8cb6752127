package app.host.license

/** Commercial licence state of this host. Only [VALID] unlocks licensed features. */
enum class LicenseState {
    /** No account is signed in. */
    SIGNED_OUT,

    /** An account is signed in but holds no verified, current licence for this device. */
    UNLICENSED,

    /** A licence signed by the control plane's key and bound to this account and device is cached. */
    VALID,
}

/** Claims of a verified licence. */
data class LicenseClaims(
    val accountId: String,
    val tenantId: String,
    val deviceId: String,
    val planKey: String,
    val moduleKeys: Set<String>,
    val expiresAtMillis: Long,
)

/** The gate's current [state] and, when [LicenseState.VALID], the verified [claims]. */
data class CommercialGateState(
    val state: LicenseState,
    val claims: LicenseClaims? = null,
)
