package app.host.module.auth

/**
 * Nothing here checks that host matches the host inside url.
 */
internal data class TrustedEndpoint(
  val url: String,
  val host: String,
)
