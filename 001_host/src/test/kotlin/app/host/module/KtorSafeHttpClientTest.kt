/*
 * Runs the reference connector against a Netty server on a free loopback port. It checks that
 * KtorSafeHttpClient reaches a base only through its map of keys to TrustedBaseUrl, and that
 * allowPrivate decides whether a loopback base may be used.
 */
package app.host.module

import app.host.module.connector.ConnectorExecutionContext
import app.host.module.connector.CredentialAccessor
import app.host.module.connector.DevReferenceConnector
import app.host.module.connector.EvidenceCollector
import app.host.module.connector.KtorSafeHttpClient
import app.host.module.connector.SafeHttpRequest
import app.host.module.connector.TrustedBaseUrl
import app.host.module.connector.UsageCollector
import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.Id
import app.shared.domain.OperationStatus
import app.shared.domain.ProviderRuntimeContext
import app.shared.domain.TenantId

import io.ktor.http.ContentType
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

import java.net.ServerSocket

import kotlin.test.Test
import kotlin.test.assertEquals

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/** The demo-crm connector over real HTTP to a loopback provider, through the trusted-base rules. */
class KtorSafeHttpClientTest {
    /**
     * A minimal context: the capability key fills both capability fields and credentials always
     * yield a fixed key. Evidence and usage sinks discard everything, so only the connector's
     * result is asserted. The context's own client has an empty trust map; outcomes here vary with
     * the client given to the connector.
     */
    private fun context(capability: String) = ConnectorExecutionContext(
        TenantId("t1"), Id("m1"), Id("c1"), "agent-1", capability, capability, "corr-12345678",
        ConnectionExecutionMode.LOCAL_MANAGED, Clock.System.now(), CredentialAccessor { CloudCredential(apiKey = "k") },
        KtorSafeHttpClient(emptyMap()),
        object : EvidenceCollector {
            override fun recordProviderEntityRef(safeRef: String) = Unit
            override fun recordSummary(summary: String) = Unit
        },
        UsageCollector { _, _ -> }, "demo", "PRODUCTION", ProviderRuntimeContext(),
    )

    @Test
    fun `only a trusted base is reached, and loopback only where private hosts are allowed`() = runBlocking {
        // Binding port 0 picks a free port. The socket is closed again so the server can bind that
        // port.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                get("/api/records") {
                    call.respondText("""{"records":[{"id":"r1","name":"Fabrikam","token":"t"}]}""", ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        try {
            val base = "http://127.0.0.1:$port"
            val trusted = KtorSafeHttpClient(mapOf("demo-crm" to TrustedBaseUrl(base, allowPrivate = true)))
            // Mapping demo-crm to the server's base with allowPrivate true lets records.read reach
            // loopback and return its single record.
            val read = DevReferenceConnector(trusted).execute(context("records.read"), emptyMap())
            assertEquals(OperationStatus.SUCCEEDED, read.status)
            assertEquals("Fabrikam", read.page.items.single()["name"])

            // The same base with allowPrivate false makes the connector report INVALID_INPUT
            // instead of a result.
            val privateRefused = DevReferenceConnector(KtorSafeHttpClient(mapOf("demo-crm" to TrustedBaseUrl(base, allowPrivate = false))))
                .execute(context("records.read"), emptyMap())
            assertEquals(CapabilityError.INVALID_INPUT, privateRefused.error)
            // A request whose x-colter-trusted-base header names a key absent from the map comes
            // back with status 400.
            assertEquals(400, trusted.execute(SafeHttpRequest("GET", "/api/records", mapOf("x-colter-trusted-base" to "other"))).status)
        } finally {
            // Stops with a 100 ms grace period and a 1 s timeout. It is in finally so the port is
            // released when an assertion fails.
            server.stop(100, 1_000)
        }
    }
}
