// Stand-in for Microsoft Entra External ID (the *.ciamlogin.com sign-in authority), which cannot be
// reached here: its authorize endpoint (PKCE authorization-code flow with a loopback redirect) and its
// token endpoint (authorization_code and refresh_token grants). Tokens are random strings it keeps;
// the id_token carries the nonce of its authorize request but is not signed. For a manual run it also
// serves HTTPS under a *.ciamlogin.com name with a self-signed certificate (see [Tls]).
package stubs.entra

import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.ContentType
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Entra authority stand-in; serves `/oauth2/v2.0/authorize` and `/oauth2/v2.0/token` on loopback. */
class EntraStandIn(private val clockMillis: () -> Long = System::currentTimeMillis) {
    /** The person who signs in at the authorize endpoint. */
    data class User(val subject: String, val name: String, val email: String)

    private class CodeGrant(
        val user: User,
        val clientId: String,
        val redirectUri: String,
        val nonce: String,
        val codeChallenge: String,
        val expiresAtMillis: Long,
    )

    private class Token(val user: User, val clientId: String, var expiresAtMillis: Long)

    private val codes = ConcurrentHashMap<String, CodeGrant>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()
    private val idTokens = ConcurrentHashMap<String, Token>()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    /** Who the next authorize request signs in as; a test's own call may switch it. */
    @Volatile
    var signedInUser: User = User("entra-sub-1", "Stand-in User", "user@example.test")

    var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /**
     * An HTTPS listener on loopback [port] for [hostName], with a self-signed certificate for that
     * name kept in the PKCS12 [keyStore] (password [password]); the same file serves as the
     * client's trust store (`-Djavax.net.ssl.trustStore`).
     */
    class Tls(val hostName: String, val port: Int, val keyStore: File, val password: String = "changeit") {
        init {
            if (!keyStore.exists()) {
                keyStore.parentFile?.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val exit = ProcessBuilder(
                    keytool, "-genkeypair", "-keystore", keyStore.path, "-storetype", "PKCS12",
                    "-storepass", password, "-alias", ALIAS, "-keyalg", "RSA", "-validity", "30",
                    "-dname", "CN=$hostName", "-ext", "SAN=dns:$hostName",
                ).inheritIO().start().waitFor()
                check(exit == 0) { "keytool failed ($exit)" }
            }
        }
    }

    /** Starts on [requestedPort] (0: a free loopback port) and returns the port; with [tls], also serves HTTPS. */
    fun start(requestedPort: Int = 0, tls: Tls? = null): Int {
        port = if (requestedPort == 0) ServerSocket(0).use { it.localPort } else requestedPort
        server = embeddedServer(Netty, configure = {
            connector { port = this@EntraStandIn.port; host = "127.0.0.1" }
            if (tls != null) {
                val keys = KeyStore.getInstance("PKCS12").apply {
                    tls.keyStore.inputStream().use { load(it, tls.password.toCharArray()) }
                }
                sslConnector(keys, ALIAS, { tls.password.toCharArray() }, { tls.password.toCharArray() }) {
                    port = tls.port
                    host = "127.0.0.1"
                }
            }
        }) {
            routing {
                get("/oauth2/v2.0/authorize") {
                    val q = call.request.queryParameters
                    val clientId = q["client_id"]
                    val redirectUri = q["redirect_uri"]
                    val state = q["state"]
                    val nonce = q["nonce"]
                    val challenge = q["code_challenge"]
                    val loopback = redirectUri != null &&
                        (redirectUri.startsWith("http://localhost:") || redirectUri.startsWith("http://127.0.0.1:"))
                    // Any non-blank client_id is accepted and state is required here, whereas
                    // Entra rejects a client_id that no app registration holds and treats state as
                    // optional.
                    if (clientId.isNullOrBlank() || !loopback || q["response_type"] != "code" || state == null ||
                        nonce.isNullOrBlank() || challenge.isNullOrBlank() || q["code_challenge_method"] != "S256"
                    ) {
                        call.respondText("invalid authorize request", status = HttpStatusCode.BadRequest)
                        return@get
                    }
                    val code = randomToken()
                    // The code is issued at once for signedInUser with no sign-in page, where
                    // Entra first has the user sign in interactively.
                    codes[code] = CodeGrant(signedInUser, clientId, redirectUri!!, nonce, challenge, clockMillis() + 600_000)
                    val target = URLBuilder(redirectUri).apply {
                        parameters.append("code", code)
                        parameters.append("state", state)
                    }.buildString()
                    call.respondRedirect(target, permanent = false)
                }
                post("/oauth2/v2.0/token") {
                    val form = call.receiveParameters()
                    val (status, body) = when (form["grant_type"]) {
                        "authorization_code" -> redeemCode(
                            form["code"].orEmpty(),
                            form["client_id"].orEmpty(),
                            form["redirect_uri"].orEmpty(),
                            form["code_verifier"].orEmpty(),
                        )
                        "refresh_token" -> redeemRefresh(form["refresh_token"].orEmpty(), form["client_id"].orEmpty())
                        else -> HttpStatusCode.BadRequest to error("unsupported_grant_type")
                    }
                    call.respondText(body, ContentType.Application.Json, status)
                }
            }
        }.also { it.start(wait = false) }
        return port
    }

    fun stop() {
        server?.stop(gracePeriodMillis = 100, timeoutMillis = 1_000)
    }

    /** The user an unexpired id_token was issued to, or null. */
    fun userForIdToken(idToken: String): User? =
        idTokens[idToken]?.takeIf { it.expiresAtMillis > clockMillis() }?.user

    /** The user an unexpired access token was issued to, or null. */
    fun userForAccessToken(accessToken: String): User? =
        accessTokens[accessToken]?.takeIf { it.expiresAtMillis > clockMillis() }?.user

    /** Ends the lifetime of every access token issued so far (refresh tokens stay valid). */
    fun expireAccessTokens() {
        val past = clockMillis() - 1
        accessTokens.values.forEach { it.expiresAtMillis = past }
    }

    private fun redeemCode(code: String, clientId: String, redirectUri: String, verifier: String): Pair<HttpStatusCode, String> {
        // A code is single use: it is removed whether or not the checks pass.
        val grant = codes.remove(code) ?: return HttpStatusCode.BadRequest to error("invalid_grant")
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (grant.expiresAtMillis <= clockMillis() || grant.clientId != clientId ||
            grant.redirectUri != redirectUri || grant.codeChallenge != challenge
        ) {
            return HttpStatusCode.BadRequest to error("invalid_grant")
        }
        val now = clockMillis()
        val idToken = idToken(grant, now)
        idTokens[idToken] = Token(grant.user, clientId, now + TOKEN_LIFETIME_MILLIS)
        return HttpStatusCode.OK to tokenResponse(grant.user, clientId, idToken)
    }

    private fun redeemRefresh(refreshToken: String, clientId: String): Pair<HttpStatusCode, String> {
        val token = refreshTokens[refreshToken]?.takeIf { it.clientId == clientId }
            ?: return HttpStatusCode.BadRequest to error("invalid_grant")
        // Refresh tokens rotate: the one presented is spent.
        refreshTokens.remove(refreshToken)
        // A refresh here never returns an id_token, while Entra returns one when the original
        // request's scopes included openid.
        return HttpStatusCode.OK to tokenResponse(token.user, clientId, idToken = null)
    }

    private fun tokenResponse(user: User, clientId: String, idToken: String?): String {
        val access = randomToken()
        val refresh = randomToken()
        accessTokens[access] = Token(user, clientId, clockMillis() + TOKEN_LIFETIME_MILLIS)
        // Refresh tokens here never expire, whereas Entra gives them a limited lifetime.
        refreshTokens[refresh] = Token(user, clientId, Long.MAX_VALUE)
        // The response has no scope field, which Entra includes, and the scope request parameter
        // is never read.
        return buildJsonObject {
            if (idToken != null) put("id_token", idToken)
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "Bearer")
            put("expires_in", TOKEN_LIFETIME_MILLIS / 1_000)
        }.toString()
    }

    private fun idToken(grant: CodeGrant, now: Long): String {
        // The id_token is unsigned (alg none, empty signature part), unlike Entra, which signs
        // id_tokens with RS256.
        val header = buildJsonObject { put("alg", "none"); put("typ", "JWT") }.toString()
        val payload = buildJsonObject {
            // The issuer is this loopback HTTP base URL, not the https tenant issuer that Entra
            // writes.
            put("iss", baseUrl)
            put("aud", grant.clientId)
            put("sub", grant.user.subject)
            put("name", grant.user.name)
            put("email", grant.user.email)
            put("nonce", grant.nonce)
            put("iat", now / 1_000)
            put("exp", (now + TOKEN_LIFETIME_MILLIS) / 1_000)
            put("jti", randomToken())
        }.toString()
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString(header.toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + "."
    }

    /**
     * Error bodies carry only the error code, whereas Entra also sends error_description and
     * diagnostic fields such as trace and correlation ids.
     */
    private fun error(code: String): String = buildJsonObject { put("error", code) }.toString()

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private companion object {
        const val ALIAS = "entra"
        const val TOKEN_LIFETIME_MILLIS = 3_600_000L
        val random = SecureRandom()
    }
}
