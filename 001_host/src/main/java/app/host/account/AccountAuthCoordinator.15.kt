package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import io.ktor.http.HttpHeaders
import java.net.InetAddress
import java.net.URI
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AccountAuthCoordinator {
    companion object {
        /** Accepts only HTTPS authorities on a ciamlogin.com subdomain, without user info, query or fragment. */
        private fun trustedAuthority(rawAuthority: String?): URI? {
            // A null, empty or whitespace-only authority yields null rather than an exception.
            val authority = rawAuthority?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val uri = runCatching { URI(authority) }.getOrNull() ?: return null
            // A relative or host-less URI has no host and is rejected here. Lowercasing with
            // Locale.ROOT keeps the suffix match independent of the default locale.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            // The leading dot in the suffix check stops look-alike hosts such as "xciamlogin.com"
            // from passing, and the bare apex domain is turned away, so only a subdomain is
            // accepted.
            if (
                !uri.scheme.equals("https", ignoreCase = true) ||
                    uri.userInfo != null ||
                    uri.query != null ||
                    uri.fragment != null ||
                    host == "ciamlogin.com" ||
                    !host.endsWith(".ciamlogin.com")
            ) return null
            return uri
        }

        private fun entraEndpoint(authority: URI, path: String): TrustedEndpoint? {
            val url = authority.toASCIIString().trimEnd('/') + path
            // A parse failure or a missing host makes this return null instead of throwing.
            return runCatching { TrustedEndpoint(url, requireNotNull(URI(url).host)) }.getOrNull()
        }

        /** Builds an endpoint under an http(s) base URL that has a host and no user info. */
        private fun controlPlaneEndpoint(baseUrl: String, path: String): TrustedEndpoint? {
            // Unlike the Entra authority, plain http is allowed here and no domain is required.
            val base = runCatching { URI(baseUrl.trim()) }.getOrNull() ?: return null
            if (
                base.host == null ||
                    base.userInfo != null ||
                    !(base.scheme.equals("http", ignoreCase = true) ||
                        base.scheme.equals("https", ignoreCase = true))
            ) return null
            val url = base.toASCIIString().trimEnd('/') + path
            return runCatching { TrustedEndpoint(url, requireNotNull(URI(url).host)) }.getOrNull()
        }

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Blank values count as missing. An absent key raises IllegalStateException naming the
         * key.
         */
        private fun JsonObject.requiredString(name: String): String =
            this[name]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
                ?: error("missing $name")

        private fun JsonObject.requiredLong(name: String): Long =
            this[name]?.jsonPrimitive?.longOrNull ?: error("missing $name")

        private fun JsonObject.requiredBoolean(name: String): Boolean =
            this[name]?.jsonPrimitive?.booleanOrNull ?: error("missing $name")

        /** Redeems an authorization code for the ID, access and refresh tokens. */
        internal suspend fun exchangeToken(
            httpExecutor: HttpExecutor,
            request: TokenExchangeRequest,
        ): EntraTokenSet {
            // A non-OK response fails the require with IllegalArgumentException before the body is
            // read. linkedMapOf keeps the form fields in this order.
            val body =
                httpExecutor.postForm(
                    endpoint = request.endpoint,
                    fields = linkedMapOf(
                        "client_id" to request.clientId,
                        "code" to request.code,
                        "redirect_uri" to request.redirectUri,
                        "grant_type" to "authorization_code",
                        "code_verifier" to request.codeVerifier,
                    ),
                ).also { result -> require(result.isOk) }.body
            // A body that is not valid JSON, or is not a JSON object, throws here.
            val object_ = json.parseToJsonElement(body).jsonObject
            return EntraTokenSet(
                idToken = object_.requiredString("id_token"),
                accessToken = object_.requiredString("access_token"),
                refreshToken = object_.requiredString("refresh_token"),
            )
        }

        /** Registers this device's account with the control plane using the ID token. */
        internal suspend fun establishAccount(
            httpExecutor: HttpExecutor,
            request: ControlPlaneEstablishRequest,
        ): EstablishedAccount {
            // Each value goes through the String serializer, so quotes and backslashes are escaped
            // inside the hand-built JSON. The platform is always "MACOS".
            val body =
                httpExecutor.postJson(
                    endpoint = request.endpoint,
                    body = """
                    {"idToken":${json.encodeToString(String.serializer(), request.idToken)},"device":{"installationId":${json.encodeToString(String.serializer(), request.installationId)},"friendlyName":${json.encodeToString(String.serializer(), request.friendlyName)},"platform":"MACOS","appVersion":${json.encodeToString(String.serializer(), request.appVersion)}}}
                """.trimIndent(),
                ).also { result -> require(result.isOk) }.body
            val object_ = json.parseToJsonElement(body).jsonObject
            return EstablishedAccount(
                accountId = object_.requiredString("accountId"),
                displayName = object_.requiredString("displayName"),
                personalWorkspaceId = object_.requiredString("personalWorkspaceId"),
                tokenExpiresAtMillis =
                    object_["tokenExpiresAtMillis"]?.jsonPrimitive?.longOrNull
                        ?: error("missing token expiry"),
                deviceId = object_.requiredString("deviceId"),
                sessionFamilyId = object_.requiredString("sessionFamilyId"),
            )
        }

        private suspend fun logoutAccount(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ) {
            // The response is discarded, so a failed logout does not throw here. The access token
            // goes in both the body and the bearer header.
            httpExecutor.postJson(
                endpoint = request.endpoint,
                body = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                headers = mapOf(HttpHeaders.Authorization to "Bearer ${request.accessToken}"),
            )
        }

        private suspend fun logoutAccountWithAnchor(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ) {
            httpExecutor.postJson(
                endpoint = request.endpoint,
                body = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                headers = mapOf(
                    HttpHeaders.Authorization to "Bearer ${request.accessToken}",
                    "X-Colter-Session-Family" to request.sessionFamilyId,
                    "X-Colter-Device-Id" to request.deviceId,
                ),
            )
        }

        /**
         * The result is returned unchecked, and the caller decides what a non-OK status means.
         */
        internal suspend fun logoutAccountWithIdempotency(
            httpExecutor: HttpExecutor,
            request: ControlPlaneLogoutRequest,
        ): HttpResponseResult =
            httpExecutor.postJson(
                endpoint = request.endpoint,
                body = """{"accessToken":${json.encodeToString(String.serializer(), request.accessToken)}}""",
                headers = mapOf(
                    HttpHeaders.Authorization to "Bearer ${request.accessToken}",
                    "X-Colter-Session-Family" to request.sessionFamilyId,
                    "X-Colter-Device-Id" to request.deviceId,
                    "Idempotency-Key" to request.idempotencyKey,
                ),
            )

        /** Reads the nonce claim from an ID token's payload without verifying it; null if unreadable. */
        private fun idTokenNonce(idToken: String): String? =
            runCatching {
                val segments = idToken.split('.')
                // A payload needs at least two dot-separated segments. This failure and any decode
                // or parse failure below all become null.
                require(segments.size >= 2)
                // The URL decoder does not require '=' padding, so unpadded token segments decode.
                val payload = Base64.getUrlDecoder().decode(segments[1]).toString(Charsets.UTF_8)
                json.parseToJsonElement(payload).jsonObject["nonce"]?.jsonPrimitive?.content
            }.getOrNull()

        /**
         * If the local host name cannot be resolved, "desktop" is used.
         */
        internal fun hostName(): String =
            runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop")

        internal fun applicationVersion(): String =
            System.getProperty("colter.app.version") ?: "0.1.0"
    }
}
