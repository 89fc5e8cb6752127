/*
 * Routes every HttpExecutor call into one responder lambda, so a test sees only the endpoint and a
 * string map. Because GET passes an empty map, the responder cannot tell a GET from a form POST
 * with no fields.
 */
package app.host.module.auth

/**
 * [HttpExecutor] test double that answers every request from a synthetic responder.
 * Extra headers are ignored; a JSON body is handed to the responder under `__jsonBody`.
 */
internal class SyntheticHttpExecutor(
    private val responder: suspend (TrustedEndpoint, Map<String, String>) -> HttpResponseResult,
) : HttpExecutor {
    override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>): HttpResponseResult = responder(endpoint, formBody)
    override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>): HttpResponseResult = responder(endpoint, emptyMap())
    /**
     * A form field literally named __jsonBody reaches the responder exactly like a JSON post with
     * that body.
     */
    override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>): HttpResponseResult = responder(endpoint, mapOf("__jsonBody" to jsonBody))
}
