/*
 * Pairs a request URL with its host name for HttpExecutor calls.
 */
package app.host.module.auth

data class TrustedEndpoint(
  val url: String,
  val host: String,
)
