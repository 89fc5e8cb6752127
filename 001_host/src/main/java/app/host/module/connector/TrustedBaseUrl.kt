package app.host.module.connector

/**
 * Configuration for a trusted base URL that permits HTTP execution requests.
 */
data class TrustedBaseUrl(
    val baseUrl: String,
    val allowPrivate: Boolean,
    /** Permitted host suffixes for runtime base-URL override. Empty = override not allowed. */
    val allowedHostSuffixes: List<String> = emptyList(),
)
