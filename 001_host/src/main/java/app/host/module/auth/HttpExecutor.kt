package app.host.module.auth

/**
 * Abstraction over the host-controlled outbound HTTP used by the host auth flow.
 */
interface HttpExecutor {
    /** POST [formBody] (form-encoded) to [endpoint]. */
    suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String> = emptyMap()): HttpResponseResult?

    /** GET [endpoint]. */
    suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String> = emptyMap()): HttpResponseResult?

    /** POST [jsonBody] (a pre-serialized JSON string) to [endpoint]. */
    suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String> = emptyMap()): HttpResponseResult?
}
