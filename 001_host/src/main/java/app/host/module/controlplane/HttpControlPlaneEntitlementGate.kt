/*
 * Implements the runtime entitlement gate by posting JSON to a control-plane service with a bearer
 * token fetched fresh for each call. evaluate turns each failure it handles (missing token,
 * transport error, non-200 status, unreadable body, failed conversion) into a denied decision with
 * a reason code instead of throwing. recordUsage sends usage reports and ignores their outcome.
 * Both block the calling thread with runBlocking and share one client and its timeout settings.
 */
package app.host.module.controlplane

import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateResponse
import app.shared.contracts.http.EntitlementGateUsageRequest
import app.shared.contracts.http.RuntimeEntitlementGate
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking

/** Invokes the control-plane entitlement gate over HTTP, denying on any failure. */
class HttpControlPlaneEntitlementGate(
  private val baseUrl: String,
  private val bearerTokenProvider: () -> String?,
  private val client: HttpClient = HttpClient(CIO) {
    /**
     * These limits bound how long a call can block the caller's thread inside runBlocking.
     */
    install(HttpTimeout) {
      requestTimeoutMillis = 5_000
      connectTimeoutMillis = 3_000
      socketTimeoutMillis = 5_000
    }
  },
) : RuntimeEntitlementGate {

  override fun evaluate(
    tenantId: String,
    accountId: String,
    subjectKey: String,
    correlationId: String,
  ): EntitlementGateDecision {
    val token = bearerTokenProvider()
    // A blank token is treated like a missing one, and no request is sent.
    if (token.isNullOrBlank()) {
      return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNAUTHENTICATED")
    }
    val request =
      EntitlementGateEvaluateRequest(
        tenantId = tenantId,
        accountId = accountId,
        subjectKey = subjectKey,
        correlationId = correlationId,
      )
    return runBlocking {
      val response =
        try {
          client.post("$baseUrl/entitlement-gate/evaluate") {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            setBody(request)
          }
        } catch (_: Throwable) {
          // Any error, timeouts included, is reported as unreachable.
          return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
        }
      // 401 and 403 are matched before the 400..499 range, so 403 gives ACCESS_DENIED while 404
      // gives BAD_REQUEST. Any status other than 200, such as 204 or 302, falls through to
      // CONTROL_PLANE_ERROR.
      when (response.status.value) {
        200 -> {}
        401, 403 -> return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_ACCESS_DENIED")
        in 400..499 -> return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_BAD_REQUEST")
        in 500..599 -> return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNAVAILABLE")
        else -> return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_ERROR")
      }
      val body =
        try {
          // If the body cannot be read as the expected response type, the result is a MALFORMED
          // denial.
          response.body<EntitlementGateEvaluateResponse>()
        } catch (_: Throwable) {
          return@runBlocking deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_MALFORMED")
        }
      try {
        body.toDecision()
      } catch (_: Throwable) {
        deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
      }
    }
  }

  override fun recordUsage(
    tenantId: String,
    accountId: String,
    meter: String,
    quantity: Double,
    objectiveId: String?,
    correlationId: String,
  ) {
    // Only a null token skips reporting.
    val token = bearerTokenProvider() ?: return
    val request =
      EntitlementGateUsageRequest(
        tenantId = tenantId,
        accountId = accountId,
        meter = meter,
        quantity = quantity,
        objectiveId = objectiveId,
        correlationId = correlationId,
      )
    // Usage reporting is best-effort; failures are ignored.
    try {
      // The response status is never checked, so an error status is dropped as silently as an
      // exception.
      runBlocking {
        client.post("$baseUrl/entitlement-gate/usage") {
          contentType(ContentType.Application.Json)
          bearerAuth(token)
          setBody(request)
        }
      }
    } catch (_: Throwable) {
    }
  }

  // Reorders the arguments into the order that EntitlementGateDecision.denied takes, where reason
  // comes before correlationId and subjectKey comes last.
  private fun deny(
    tenantId: String,
    subjectKey: String,
    correlationId: String,
    reason: String,
  ): EntitlementGateDecision =
    EntitlementGateDecision.denied(tenantId, reason, correlationId, subjectKey)
}
