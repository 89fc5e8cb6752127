package app.host.module.connector

import app.host.model.ssrf.SsrfGuard

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException
import java.net.URI

/**
 * Safe HTTP client backed by Ktor CIO.
 *
 * Rules:
 * - Only trusted base URLs may be accessed (resolved via x-colter-trusted-base header)
 * - SsrfGuard validation on final resolved URL
 * - Timeout enforced
 * - Response body truncated to a size limit
 * - Response headers redacted for sensitive names
 */
class KtorSafeHttpClient(
    private val trustedBases: Map<String, TrustedBaseUrl>,
    private val maxResponseBytes: Int = 1_048_576,
) : SafeHttpClient {

    private val client = HttpClient(CIO) {
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
    }

    override suspend fun execute(request: SafeHttpRequest): SafeHttpResponse {
        // 1 — Resolve trusted base URL (MUST happen before any URL processing)
        val trusted = resolveTrustedBase(request)
            ?: return SafeHttpResponse(400, emptyMap(),
                """{"error":"SSRF_REJECTED","message":"no trusted base URL for request"}""")

        // 2 — Resolve runtime base URL override against allowlist
        val effectiveBase = if (request.trustedBaseOverrideUrl != null) {
            val override = request.trustedBaseOverrideUrl
            // An accepted override replaces the configured base entirely. The relative path is
            // still appended to it.
            validateOverrideUrl(override, trusted)
                ?: return SafeHttpResponse(
                    400, emptyMap(),
                    """{"error":"SSRF_REJECTED","message":"trusted base override host not permitted"}""",
                )
        } else {
            trusted.baseUrl
        }

        // 3 — Build final resolved URL: trusted base + relative path
        val resolvedUrl = "${effectiveBase.trimEnd('/')}/${request.relativePath.trimStart('/')}"

        // 4 — Final SSRF guard
        when (val guard = SsrfGuard.validate(resolvedUrl, allowPrivateHosts = trusted.allowPrivate)) {
            is SsrfGuard.Result.Rejected -> return SafeHttpResponse(
                400, emptyMap(),
                """{"error":"SSRF_REJECTED","message":"${guard.reason}"}""",
            )
            is SsrfGuard.Result.Allowed -> { /* proceed */ }
        }

        // Upper-casing lets callers pass "get" and still get GET.
        val methodName = request.method.uppercase()
        val ktorMethod = HttpMethod.parse(methodName)

        // 5 — Execute via Ktor
        return try {
            val response = client.request {
                url(resolvedUrl)
                method = ktorMethod
                for ((k, v) in request.headers) {
                    header(k, v)
                }
                request.body?.let { bodyStr ->
                    setBody(bodyStr)
                }
            }

            // 6 — Read response as String; any read failure yields an empty body
            val receivedBody = runCatching {
                // Catching the read failure here still returns the real status and headers, rather
                // than falling into the outer catch.
                response.body<String>()
            }.getOrNull()
                ?: ""

            // Truncate to max size
            val truncated = if (receivedBody.length > maxResponseBytes) {
                // This keeps the first maxResponseBytes characters. With the default limit, a
                // 2,000,000-character body is cut to 1,048,576.
                receivedBody.take(maxResponseBytes)
            } else {
                receivedBody
            }

            // 7 — Redact response headers
            val redactedHeaders = response.headers.entries().associate { (k, v) ->
                val value = if (k.contains("auth", ignoreCase = true) ||
                    k.contains("secret", ignoreCase = true)) {
                    "[REDACTED]"
                } else {
                    // Repeated headers collapse into one entry. For example, two values "a=1" and
                    // "b=2" become "a=1,b=2".
                    v.joinToString(",")
                }
                k to value
            }

            SafeHttpResponse(response.status.value, redactedHeaders, truncated)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Every failure, including a refused connection, maps to status 0 with an empty body.
            // timedOut is true for socket, request and connect timeouts.
            SafeHttpResponse(
                status = 0,
                headers = emptyMap(),
                body = "",
                timedOut = e is java.net.SocketTimeoutException ||
                    e is HttpRequestTimeoutException ||
                    e is ConnectTimeoutException,
            )
        }
    }

    private fun resolveTrustedBase(request: SafeHttpRequest): TrustedBaseUrl? {
        // The selector comes from the request's own headers. A missing header or an unknown key
        // gives null, which execute turns into a 400 before any URL is built.
        val baseRef = request.headers["x-colter-trusted-base"] ?: return null
        return trustedBases[baseRef]
    }

    /**
     * Validate a runtime trusted-base override URL.
     * Returns the override URL unchanged if permitted, or null if rejected.
     */
    private fun validateOverrideUrl(override: String, trusted: TrustedBaseUrl): String? {
        // No suffixes declared → override not permitted
        if (trusted.allowedHostSuffixes.isEmpty()) return null

        // Must use https
        val uri = try { URI(override) } catch (_: Throwable) { return null }
        // A relative URI has a null scheme and is rejected here. The comparison ignores case, so
        // "HTTPS" is accepted.
        if (uri.scheme?.lowercase() != "https") return null

        // URIs without a parseable authority have a null host and are rejected.
        val host = uri.host?.lowercase() ?: return null

        // Check suffix match
        val hostMatches = trusted.allowedHostSuffixes.any { suffix ->
            val s = suffix.lowercase()
            // The dot boundary stops a lookalike host from matching. With suffix "example.com",
            // both "example.com" and "api.example.com" pass, but "badexample.com" does not.
            host == s || host.endsWith(".$s")
        }
        if (!hostMatches) return null

        // Run SSRF guard on the override URL itself
        return when (val guard = SsrfGuard.validate(override, allowPrivateHosts = trusted.allowPrivate)) {
            is SsrfGuard.Result.Allowed -> override
            is SsrfGuard.Result.Rejected -> null
        }
    }

    fun close() { client.close() }
}
