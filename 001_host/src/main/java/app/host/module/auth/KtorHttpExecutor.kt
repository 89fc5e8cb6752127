/*
 * Sends form POST, GET and JSON POST requests through the shared Ktor client, and turns each
 * outcome into an HttpResponseResult. Each method runs the same three steps: parse the host out of
 * endpoint.url, compare it case-insensitively with endpoint.host, then send the request and read
 * the body as a String. A host mismatch answers with a synthetic 400 and makes no network call.
 * Timeouts, other failures and cancellation each take their own path.
 */
package app.host.module.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import kotlin.coroutines.cancellation.CancellationException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Ktor-based implementation of [HttpExecutor].
 *
 * This class is stateless beyond its [client].
 *
 * SSRF safety: every method re-validates [TrustedEndpoint.host] against the
 * resolved request host before dispatching.
 */
class KtorHttpExecutor(private val client: HttpClient) : HttpExecutor {

    /**
     * Sends formBody URL-encoded, with extraHeaders added after the form Content-Type header.
     */
    override suspend fun postForm(
        endpoint: TrustedEndpoint,
        formBody: Map<String, String>,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult {
        // Runtime SSRF guard: re-check host from URI string.
        val resolvedHost = try {
            URI(endpoint.url).host
        } catch (_: Throwable) {
            return HttpResponseResult(0, "", timedOut = true)
        }
        // A URL with no host part gives a null host, which compares unequal to any non-null
        // endpoint.host and is rejected.
        if (!resolvedHost.equals(endpoint.host, ignoreCase = true)) {
            // Callers can tell this apart from a real server reply only by the SSRF_REJECTED body,
            // since the status is an ordinary 400.
            return HttpResponseResult(400, """{"error":"SSRF_REJECTED"}""")
        }

        // Keys and values are each encoded as UTF-8, so {"a b": "x&y"} becomes "a+b=x%26y". An
        // empty map gives an empty body.
        val encodedForm = formBody.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, StandardCharsets.UTF_8)}=${URLEncoder.encode(v, StandardCharsets.UTF_8)}"
        }

        return try {
            val resp = client.post(endpoint.url) {
                headers.append(HttpHeaders.ContentType, "application/x-www-form-urlencoded")
                extraHeaders.forEach { (k, v) -> headers.append(k, v) }
                setBody(encodedForm)
            }
            // The body is read inside the try, so a failure while reading it is mapped like a
            // failure while sending.
            val raw: String = resp.body()
            HttpResponseResult(
                statusCode = resp.status.value,
                body = raw,
                contentType = resp.headers[HttpHeaders.ContentType],
            )
        } catch (_: SocketTimeoutException) {
            // Status 0 with timedOut true lets callers treat a socket timeout differently from
            // other failures.
            HttpResponseResult(0, "", timedOut = true)
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below, so cancelling the coroutine propagates
            // instead of turning into a status 0 result.
            throw e
        } catch (_: Throwable) {
            // Every other failure, including response parsing, becomes status 0 with timedOut
            // false.
            HttpResponseResult(0, "", timedOut = false)
        }
    }

    /**
     * Sends a GET with only the caller's extraHeaders and applies the same host check and failure
     * mapping as postForm.
     */
    override suspend fun get(
        endpoint: TrustedEndpoint,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult {
        val resolvedHost = try {
            URI(endpoint.url).host
        } catch (_: Throwable) {
            return HttpResponseResult(0, "", timedOut = true)
        }
        if (!resolvedHost.equals(endpoint.host, ignoreCase = true)) {
            return HttpResponseResult(400, """{"error":"SSRF_REJECTED"}""")
        }

        return try {
            val resp = client.get(endpoint.url) {
                extraHeaders.forEach { (k, v) -> headers.append(k, v) }
            }
            HttpResponseResult(
                statusCode = resp.status.value,
                body = resp.body(),
                contentType = resp.headers[HttpHeaders.ContentType],
            )
        } catch (_: SocketTimeoutException) {
            HttpResponseResult(0, "", timedOut = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            HttpResponseResult(0, "", timedOut = false)
        }
    }

    /**
     * Sends jsonBody as given, without validating it, after the same host check.
     */
    override suspend fun postJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult {
        // Runtime SSRF guard: re-check host from URI string.
        val resolvedHost = try {
            URI(endpoint.url).host
        } catch (_: Throwable) {
            return HttpResponseResult(0, "", timedOut = true)
        }
        if (!resolvedHost.equals(endpoint.host, ignoreCase = true)) {
            return HttpResponseResult(400, """{"error":"SSRF_REJECTED"}""")
        }

        return try {
            val resp = client.post(endpoint.url) {
                // Content-Type and Accept are appended before extraHeaders, so caller headers come
                // after these two.
                headers.append(HttpHeaders.ContentType, "application/json")
                headers.append(HttpHeaders.Accept, "application/json")
                extraHeaders.forEach { (k, v) -> headers.append(k, v) }
                setBody(jsonBody)
            }
            HttpResponseResult(
                statusCode = resp.status.value,
                body = resp.body(),
                contentType = resp.headers[HttpHeaders.ContentType],
            )
        } catch (_: SocketTimeoutException) {
            HttpResponseResult(0, "", timedOut = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            HttpResponseResult(0, "", timedOut = false)
        }
    }
}
