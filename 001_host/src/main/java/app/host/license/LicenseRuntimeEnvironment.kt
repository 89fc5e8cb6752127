/*
 * Describes where the licence key comes from; fromControlPlane derives this from a base URL.
 */
package app.host.license

/**
 * Where the licence signing key comes from. With [fetchesControlPlanePublicKey] the key is read
 * from the control plane at [controlPlaneBaseUrl] (`/meta/license-public-key`); without it no key
 * is accepted, so no licence can verify.
 */
data class LicenseRuntimeEnvironment(
    val controlPlaneBaseUrl: String,
    val fetchesControlPlanePublicKey: Boolean,
) {
    companion object {
        /** The environment of a host bound to the control plane at [cpBaseUrl]; blank means none. */
        fun fromControlPlane(cpBaseUrl: String): LicenseRuntimeEnvironment {
            // Whitespace and trailing slashes are removed, so a value of just / becomes empty and
            // turns key fetching off.
            val base = cpBaseUrl.trim().trimEnd('/')
            return LicenseRuntimeEnvironment(base, fetchesControlPlanePublicKey = base.isNotEmpty())
        }
    }
}
