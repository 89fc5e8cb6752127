package app.host.module.auth

/**
 * Synthetic executor that routes every request to a single responder.
 * GET requests pass an empty form; JSON bodies are passed under the "__jsonBody" key.
 */
internal class SyntheticHttpExecutor(
  private val responder: suspend (endpoint: TrustedEndpoint, form: Map<String, String>) -> HttpResponseResult,
) : HttpExecutor {
  /**
   * extraHeaders never reach the responder, so headers cannot be observed or asserted through this
   * executor.
   */
  @Suppress("UNUSED_PARAMETER")
  override suspend fun postForm(
    endpoint: TrustedEndpoint,
    formBody: Map<String, String>,
    extraHeaders: Map<String, String>,
  ): HttpResponseResult {
    return responder(endpoint, formBody)
  }

  @Suppress("UNUSED_PARAMETER")
  override suspend fun get(
    endpoint: TrustedEndpoint,
    extraHeaders: Map<String, String>,
  ): HttpResponseResult {
    // The responder cannot tell a GET from a form POST with no fields.
    return responder(endpoint, emptyMap())
  }

  @Suppress("UNUSED_PARAMETER")
  override suspend fun postJson(
    endpoint: TrustedEndpoint,
    jsonBody: String,
    extraHeaders: Map<String, String>,
  ): HttpResponseResult {
    // The JSON body arrives as a one-entry form, just like a form POST that has a "__jsonBody"
    // field.
    return responder(endpoint, mapOf("__jsonBody" to jsonBody))
  }
}
