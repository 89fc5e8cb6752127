/*
 * Gives session tests a fresh database file in a new temporary directory, a raw SQL writer for
 * seeding rows, an in-process Ktor application serving the given routes, and a JSON POST helper
 * for its client. Tests can seed data through exec, then call the routes inside routesTest with
 * postJson. When a user id is given, each request arrives already signed in.
 */
package app.host.session

import app.host.persistence.Database
import app.host.security.SecurityPrincipal
import app.host.security.securityPrincipalKey
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication

import java.io.File
import java.nio.file.Files

import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.hours

/** A fresh SQLite database with the full schema in a temporary directory. */
fun tempDatabase(): Database =
    Database.open(File(Files.createTempDirectory("session-test").toFile(), "host.db").path)

/** Runs [block] against an application serving [routes]; with [userId], every call carries that principal. */
fun routesTest(userId: String? = null, routes: Routing.() -> Unit, block: suspend ApplicationTestBuilder.() -> Unit) =
    testApplication {
        application {
            install(ContentNegotiation) { json() }
            if (userId != null) {
                // The interceptor runs in the Plugins phase, ahead of routing, so every handler
                // finds the principal. That principal is an owner of tenant t1 whose expiry is
                // computed per call, one hour after that call's time.
                intercept(ApplicationCallPipeline.Plugins) {
                    call.attributes.put(
                        securityPrincipalKey,
                        SecurityPrincipal(AuthenticatedHuman(userId, listOf("t1"), listOf(HumanRole.OWNER), Clock.System.now() + 1.hours)),
                    )
                }
            }
            routing(routes)
        }
        block()
    }

/** POSTs a JSON body. */
suspend fun HttpClient.postJson(path: String, json: String): HttpResponse = post(path) {
    contentType(ContentType.Application.Json)
    setBody(json)
}

/** Runs one SQL statement with positional text parameters. */
fun Database.exec(sql: String, vararg args: String?) = withConnection { c ->
    c.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setString(i + 1, a) }
        // Arguments are bound by position starting at 1, so the first vararg fills the first
        // question mark. The row count from executeUpdate is the lambda's result.
        ps.executeUpdate()
    }
}
