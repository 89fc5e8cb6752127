/*
 * Carries an HTTP status, body and metadata; isOk accepts only 2xx statuses.
 */
package app.host.module.auth

data class HttpResponseResult(
  val statusCode: Int,
  val body: String,
  val timedOut: Boolean = false,
  val contentType: String? = null,
) {
  fun isOk(): Boolean = statusCode in 200..299
}
