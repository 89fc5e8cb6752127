package app.host.account

/**
 * Entra host configuration, read from the environment.
 */
data class EntraHostConfig(
    /** Entra External ID authority. */
    val authority: String?,
    val clientId: String?,
    /** Control-plane base URL, e.g. `http://127.0.0.1:8791`. */
    val cpBaseUrl: String = DEFAULT_CP_BASE_URL,
    /** Optional API scope. */
    val apiScope: String? = null,
) {
    companion object {
        const val DEFAULT_CP_BASE_URL = "http://127.0.0.1:8791"

        /**
         * Only the base URL has a fallback, and only for an unset variable; the other values stay
         * null when unset. Pass a lambda instead of System::getenv to supply values directly.
         */
        fun fromEnvironment(environment: (String) -> String? = System::getenv): EntraHostConfig =
            EntraHostConfig(
                authority = environment("COLTER_ENTRA_AUTHORITY"),
                clientId = environment("COLTER_ENTRA_CLIENT_ID"),
                cpBaseUrl = environment("COLTER_CP_BASE_URL") ?: DEFAULT_CP_BASE_URL,
                apiScope = environment("COLTER_ENTRA_API_SCOPE"),
            )
    }
}
