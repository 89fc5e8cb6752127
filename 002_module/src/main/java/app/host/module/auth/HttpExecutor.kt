/*
 * Declares a suspending HTTP client contract keyed by TrustedEndpoint, where form posts, GETs and
 * JSON posts each take optional extra headers and return an HttpResponseResult.
 */
package app.host.module.auth

interface HttpExecutor {
  suspend fun postForm(
    endpoint: TrustedEndpoint,
    formBody: Map<String, String>,
    extraHeaders: Map<String, String> = emptyMap(),
  ): HttpResponseResult

  suspend fun get(
    endpoint: TrustedEndpoint,
    extraHeaders: Map<String, String> = emptyMap(),
  ): HttpResponseResult

  suspend fun postJson(
    endpoint: TrustedEndpoint,
    jsonBody: String,
    extraHeaders: Map<String, String> = emptyMap(),
  ): HttpResponseResult

  suspend fun putJson(
    endpoint: TrustedEndpoint,
    jsonBody: String,
    extraHeaders: Map<String, String> = emptyMap(),
  ): HttpResponseResult {
    // Implementations that do not override putJson send it as a JSON POST.
    return postJson(endpoint, jsonBody, extraHeaders)
  }
}
