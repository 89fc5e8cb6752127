/*
 * Drives the capability HTTP routes end to end over the seeded ModuleTestWorld. An interceptor
 * pins one fixed owner principal on every call. The test then invokes assignment a1 and follows
 * the returned operation and evidence ids through the read routes. Order matters: both lookups use
 * ids taken from the invoke response, and the refusal checks come last.
 */
package app.host.module

import app.host.security.SecurityPrincipal
import app.host.security.securityPrincipalKey
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CapabilityRoutesTest {
    @Test
    fun `a member invokes an assignment over HTTP and reads its operation and evidence, other tenants are refused`() =
        ModuleTestWorld().use { w ->
            testApplication {
                application {
                    install(ContentNegotiation) { json() }
                    // Runs in the Plugins phase, ahead of routing, so every request carries the
                    // same principal, including the refused ones. That principal is founder-1, an
                    // OWNER in tenant t1 only, valid for one hour from start.
                    intercept(ApplicationCallPipeline.Plugins) {
                        call.attributes.put(
                            securityPrincipalKey,
                            SecurityPrincipal(AuthenticatedHuman("founder-1", listOf("t1"), listOf(HumanRole.OWNER), Clock.System.now() + 1.hours)),
                        )
                    }
                    routing { capabilityRoutes(w.service) }
                }
                val invoked = client.post("/api/capabilities/invoke-assigned") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"tenantId":"t1","assignmentId":"a1","connectionId":"c1","capabilityKey":"records.read","idempotencyKey":"h-1","correlationId":"corr-h-1"}""")
                }
                val body = Json.parseToJsonElement(invoked.bodyAsText()).jsonObject
                // Passing body.toString() as the message prints the whole response on failure, so
                // the error code is visible.
                assertEquals("true", body.getValue("ok").jsonPrimitive.content, body.toString())
                val opId = body.getValue("operationId").jsonPrimitive.content
                val evidenceId = body.getValue("evidenceId").jsonPrimitive.content

                val op = Json.parseToJsonElement(client.get("/api/capabilities/operations/$opId?tenantId=t1").bodyAsText()).jsonObject
                assertEquals("SUCCEEDED", op.getValue("status").jsonPrimitive.content)
                val ev = Json.parseToJsonElement(client.get("/api/capabilities/evidence/$evidenceId?tenantId=t1").bodyAsText()).jsonObject
                // The evidence names agent-1, the assignment's agent, not the principal founder-1.
                // An assigned invoke runs as the assigned agent.
                assertEquals("agent-1", ev.getValue("callerId").jsonPrimitive.content)

                // The principal is the caller: founder-1 holds no grant, so a direct invoke is refused.
                val direct = client.post("/api/capabilities/invoke") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"tenantId":"t1","moduleId":"m1","connectionId":"c1","capabilityKey":"records.read","callerType":"AGENT","callerId":"agent-1","idempotencyKey":"h-2","correlationId":"corr-h-2"}""")
                }
                assertEquals("ENTITLEMENT_DENIED", Json.parseToJsonElement(direct.bodyAsText()).jsonObject.getValue("errorCode").jsonPrimitive.content)
                // t2 is absent from the principal's tenant list, so discovery there is refused
                // with 403.
                assertEquals(HttpStatusCode.Forbidden, client.get("/api/capabilities/discover?tenantId=t2").status)
                // An unknown evidence id in the principal's own tenant gives 404, unlike the 403
                // given for a foreign tenant.
                assertEquals(HttpStatusCode.NotFound, client.get("/api/capabilities/evidence/nope?tenantId=t1").status)
            }
        }
}
