// Stand-in for Microsoft Entra ID's workforce token issuer (login.microsoftonline.com), which
// cannot be reached here: it holds an RSA signing key, serves it as the tenant's JWKS at
// `/<tenant>/discovery/v2.0/keys` on loopback, and mints RS256-signed v2 access tokens with the
// claims the hosted API validates (iss, aud, tid, oid, azp, scp, roles, amr). A test starts it
// in-process and points EntraIdConfig.jwksUrl at [jwksUrl]; for a manual run, the stand-ins launcher
// starts it and `GET /<tenant>/mint?oid=&aud=&azp=&roles=A,B&amr=mfa` answers a signed token.
package stubs.entra

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID

/** Entra token issuer stand-in for one tenant. */
class EntraTokenIssuerStandIn(val tenantId: String) {
    private val key: RSAKey = RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    private var server: HttpServer? = null

    var port: Int = 0
        private set

    val jwksUrl: String get() = "http://127.0.0.1:$port/$tenantId/discovery/v2.0/keys"

    /** The v2 issuer of this tenant, as Entra writes it into tokens. */
    val issuer: String get() = "https://login.microsoftonline.com/$tenantId/v2.0"

    /** Starts the JWKS and mint endpoints on [requestedPort] (0: a free loopback port) and returns the port. */
    fun start(requestedPort: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        // The key set holds one key, fixed for the life of this instance, whereas Entra's tenant
        // JWKS lists several keys and rotates them.
        s.createContext("/$tenantId/discovery/v2.0/keys") { ex ->
            val body = JWKSet(key.toPublicJWK()).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.createContext("/$tenantId/mint") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                k to URLDecoder.decode(v, Charsets.UTF_8)
            }
            fun list(name: String) = q[name]?.split(',')?.filter { it.isNotBlank() }
            val body = mint(
                objectId = q["oid"] ?: "user-1",
                audience = q["aud"].orEmpty(),
                authorizedParty = q["azp"].orEmpty(),
                roles = list("roles") ?: emptyList(),
                amr = list("amr") ?: listOf("pwd"),
            ).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        port = s.address.port
        return port
    }

    fun stop() {
        server?.stop(0)
    }

    /**
     * Signs an access token for [objectId] issued to the browser client [authorizedParty] for the
     * API [audience]. [amr] `mfa` marks a step-up sign-in now; the token lives an hour.
     */
    fun mint(
        objectId: String,
        audience: String,
        authorizedParty: String,
        scopes: List<String> = listOf("control.access"),
        roles: List<String> = emptyList(),
        amr: List<String> = listOf("pwd"),
        signingKey: RSAKey = key,
    ): String {
        val now = System.currentTimeMillis()
        // The subject is `sub-` plus the object id, and the roles claim is written even when it is
        // empty, whereas Entra issues an opaque pairwise sub and leaves out roles when none are
        // assigned.
        val claims = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .subject("sub-$objectId")
            .issueTime(Date(now))
            .notBeforeTime(Date(now))
            .expirationTime(Date(now + 3_600_000))
            .claim("tid", tenantId)
            .claim("oid", objectId)
            .claim("azp", authorizedParty)
            .claim("scp", scopes.joinToString(" "))
            .claim("roles", roles)
            .claim("amr", amr)
            .claim("auth_time", now / 1000)
            .claim("ver", "2.0")
            .build()
        val jwt = SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.keyID).type(JOSEObjectType.JWT).build(), claims)
        jwt.sign(RSASSASigner(signingKey))
        return jwt.serialize()
    }

    companion object {
        /** A key this issuer does not publish, for minting tokens its JWKS cannot verify. */
        fun foreignKey(): RSAKey = RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    }
}
