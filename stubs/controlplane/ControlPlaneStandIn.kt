// Stand-in for the control plane (COLTER_CP_BASE_URL): the maker's account, device, tenant,
// invitation and billing server, and (CONTROLPLANE_ENTITLEMENT_URL) its entitlement, usage,
// commercial-authorization and call-admission endpoints, which allow only what a test's own
// grant call allowed. It keeps its state in memory and accepts the access tokens the
// Entra stand-in issued. Billing is unpaid: no tenant has a subscription unless a test's own call
// (setSubscription) sets one, the catalogue exposes no active price and checkout is refused. The
// licence key and licence endpoints always refuse.
package stubs.controlplane

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import stubs.entra.EntraStandIn

/** Control-plane stand-in on a loopback port; [entra] vouches for the tokens it is shown. */
class ControlPlaneStandIn(
    private val entra: EntraStandIn,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    private class Account(val accountId: String, val displayName: String, val email: String, val personalWorkspaceId: String)
    private class Tenant(val tenantId: String, val tenantType: String, val name: String, val createdAtMillis: Long)
    private class Membership(val membershipId: String, val tenantId: String, val accountId: String, val role: String, val joinedAtMillis: Long)
    private class Device(
        val deviceId: String,
        val accountId: String,
        val installationId: String,
        var friendlyName: String,
        val platform: String,
        val appVersion: String,
        val registeredAt: Long,
        var lastSeen: Long?,
        var revokedAt: Long? = null,
    )
    private class Session(val accountId: String, val deviceId: String, var active: Boolean = true)
    private class Invitation(val invitationId: String, val tenantId: String, val email: String, val role: String, val expiresAtMillis: Long, var accepted: Boolean = false)
    private class Subscription(val status: String, val planKey: String?, val activeModules: List<String>)
    private class Caller(val account: Account, val device: Device)
    private class Reply(val status: HttpStatusCode, val body: String)

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val tenants = mutableMapOf<String, Tenant>()
    private val memberships = mutableListOf<Membership>()
    private val devices = mutableMapOf<String, Device>()
    private val sessions = mutableMapOf<String, Session>()
    private val invitations = mutableMapOf<String, Invitation>()
    private val subscriptions = mutableMapOf<String, Subscription>()
    private val replies = mutableMapOf<String, Reply>()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Sets [tenantId]'s subscription; only a test's own call does this (the stand-in takes no payments). */
    fun setSubscription(tenantId: String, status: String, planKey: String?, activeModules: List<String>) {
        synchronized(lock) { subscriptions[tenantId] = Subscription(status, planKey, activeModules) }
    }

    /** Starts on [requestedPort] (0: a free loopback port) and returns the port. */
    fun start(requestedPort: Int = 0): Int {
        port = if (requestedPort == 0) ServerSocket(0).use { it.localPort } else requestedPort
        server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                accountRoutes()
                billingRoutes()
                licenseRoutes()
                // --- module endpoints (entitlements, usage, commercial authorization, call admission) ---
                moduleRoutes()
                // --- end module endpoints ---
            }
        }.also { it.start(wait = false) }
        return port
    }

    fun stop() {
        server?.stop(gracePeriodMillis = 100, timeoutMillis = 1_000)
    }

    private fun Routing.accountRoutes() {
        post("/auth/entra/establish") {
            val body = call.jsonBody()
            val user = body?.string("idToken")?.let(entra::userForIdToken)
            val device = body?.get("device") as? JsonObject
            val installationId = device?.string("installationId")
            if (user == null || device == null || installationId.isNullOrBlank()) {
                return@post call.reply(error(HttpStatusCode.Unauthorized, "ID_TOKEN_REJECTED", "The id token was not accepted"))
            }
            val reply = synchronized(lock) {
                val now = clockMillis()
                val account = accounts.getOrPut(user.subject) {
                    val tenantId = "tenant-" + UUID.randomUUID()
                    val accountId = "acct-" + UUID.randomUUID()
                    tenants[tenantId] = Tenant(tenantId, "PERSONAL", "${user.name}'s workspace", now)
                    memberships += Membership("mem-" + UUID.randomUUID(), tenantId, accountId, "OWNER", now)
                    Account(accountId, user.name, user.email, tenantId)
                }
                // One device per installation; a revoked installation registers as a new device.
                val registered = devices.values.firstOrNull {
                    it.accountId == account.accountId && it.installationId == installationId && it.revokedAt == null
                } ?: Device(
                    deviceId = "dev-" + UUID.randomUUID(),
                    accountId = account.accountId,
                    installationId = installationId,
                    friendlyName = device.string("friendlyName") ?: "Device",
                    platform = device.string("platform") ?: "UNKNOWN",
                    appVersion = device.string("appVersion") ?: "",
                    registeredAt = now,
                    lastSeen = now,
                ).also { devices[it.deviceId] = it }
                val familyId = "fam-" + UUID.randomUUID()
                sessions[familyId] = Session(account.accountId, registered.deviceId)
                ok(buildJsonObject {
                    put("accountId", account.accountId)
                    put("displayName", account.displayName)
                    put("personalWorkspaceId", account.personalWorkspaceId)
                    put("tokenExpiresAtMillis", now + 3_600_000L)
                    put("deviceId", registered.deviceId)
                    put("sessionFamilyId", familyId)
                })
            }
            call.reply(reply)
        }
        post("/auth/logout") {
            authenticated { caller ->
                sessions[call.request.headers[SESSION_FAMILY_HEADER]]?.active = false
                Reply(HttpStatusCode.NoContent, "")
            }
        }
        post("/account/logout-all") {
            idempotent { caller ->
                sessions.values.filter { it.accountId == caller.account.accountId }.forEach { it.active = false }
                Reply(HttpStatusCode.NoContent, "")
            }
        }
        get("/account/me") {
            authenticated { caller ->
                ok(buildJsonObject {
                    put("accountId", caller.account.accountId)
                    put("displayName", caller.account.displayName)
                    put("status", "ACTIVE")
                    put("emailVerified", true)
                })
            }
        }
        get("/account/workspace") {
            authenticated { caller ->
                val tenant = tenants.getValue(caller.account.personalWorkspaceId)
                ok(buildJsonObject {
                    put("tenantId", tenant.tenantId)
                    put("tenantType", tenant.tenantType)
                    put("name", tenant.name)
                    put("status", "ACTIVE")
                    put("role", roleOf(caller, tenant.tenantId))
                })
            }
        }
        get("/tenants") {
            authenticated { caller ->
                ok(buildJsonArray {
                    memberships.filter { it.accountId == caller.account.accountId }
                        .forEach { add(tenantJson(tenants.getValue(it.tenantId))) }
                })
            }
        }
        get("/tenants/{id}") {
            authenticated { caller -> memberTenant(caller, call.parameters["id"]) { ok(tenantJson(it)) } }
        }
        get("/tenants/{id}/memberships") {
            authenticated { caller ->
                memberTenant(caller, call.parameters["id"]) { tenant ->
                    ok(buildJsonArray {
                        memberships.filter { it.tenantId == tenant.tenantId }.forEach { m ->
                            add(buildJsonObject {
                                put("membershipId", m.membershipId)
                                put("role", m.role)
                                put("status", "ACTIVE")
                                put("joinedAtMillis", m.joinedAtMillis)
                            })
                        }
                    })
                }
            }
        }
        post("/tenants/{id}/invitations") {
            val body = call.jsonBody()
            idempotent { caller ->
                memberTenant(caller, call.parameters["id"]) { tenant ->
                    val email = body?.string("email")
                    val role = body?.string("role")
                    when {
                        roleOf(caller, tenant.tenantId) !in setOf("OWNER", "ADMIN") ->
                            error(HttpStatusCode.Forbidden, "FORBIDDEN", "Only an owner or admin may invite")
                        email.isNullOrBlank() || role !in setOf("ADMIN", "MEMBER") ->
                            error(HttpStatusCode.BadRequest, "VALIDATION_ERROR", "email and a role of ADMIN or MEMBER are required")
                        invitations.values.any { it.tenantId == tenant.tenantId && it.email == email && !it.accepted } ->
                            error(HttpStatusCode.Conflict, "INVITATION_EXISTS", "An open invitation exists for this email")
                        else -> {
                            val rawToken = "inv-" + UUID.randomUUID()
                            val invitation = Invitation("invitation-" + UUID.randomUUID(), tenant.tenantId, email, role!!, clockMillis() + 7 * 86_400_000L)
                            invitations[rawToken] = invitation
                            Reply(HttpStatusCode.Created, buildJsonObject {
                                put("invitationId", invitation.invitationId)
                                put("expiresAtMillis", invitation.expiresAtMillis)
                                put("rawToken", rawToken)
                            }.toString())
                        }
                    }
                }
            }
        }
        post("/tenants/invitations/accept") {
            val rawToken = call.jsonBody()?.string("rawToken").orEmpty()
            idempotent { caller ->
                val invitation = invitations[rawToken]
                when {
                    invitation == null || invitation.accepted || invitation.expiresAtMillis <= clockMillis() ->
                        error(HttpStatusCode.NotFound, "INVITATION_NOT_FOUND", "The invitation is unknown, used or expired")
                    memberships.any { it.tenantId == invitation.tenantId && it.accountId == caller.account.accountId } ->
                        error(HttpStatusCode.Conflict, "ALREADY_MEMBER", "The account is already a member")
                    else -> {
                        invitation.accepted = true
                        val membership = Membership("mem-" + UUID.randomUUID(), invitation.tenantId, caller.account.accountId, invitation.role, clockMillis())
                        memberships += membership
                        ok(buildJsonObject {
                            put("membershipId", membership.membershipId)
                            put("tenantId", membership.tenantId)
                            put("role", membership.role)
                            put("status", "ACTIVE")
                        })
                    }
                }
            }
        }
        get("/devices") {
            authenticated { caller ->
                ok(buildJsonArray {
                    devices.values.filter { it.accountId == caller.account.accountId }.forEach { d ->
                        add(buildJsonObject {
                            put("deviceId", d.deviceId)
                            put("friendlyName", d.friendlyName)
                            put("platform", d.platform)
                            put("appVersion", d.appVersion)
                            put("registeredAt", d.registeredAt)
                            put("lastSeen", d.lastSeen)
                            put("status", if (d.revokedAt == null) "ACTIVE" else "REVOKED")
                            put("revokedAt", d.revokedAt)
                        })
                    }
                })
            }
        }
        post("/devices/{id}/revoke") {
            idempotent { caller ->
                ownDevice(caller, call.parameters["id"]) { device ->
                    if (device.revokedAt == null) device.revokedAt = clockMillis()
                    sessions.values.filter { it.deviceId == device.deviceId }.forEach { it.active = false }
                    Reply(HttpStatusCode.NoContent, "")
                }
            }
        }
        post("/devices/{id}/rename") {
            val body = call.jsonBody()
            idempotent { caller ->
                ownDevice(caller, call.parameters["id"]) { device ->
                    val name = body?.string("friendlyName")
                    when {
                        name.isNullOrBlank() -> error(HttpStatusCode.BadRequest, "VALIDATION_ERROR", "friendlyName is required")
                        body.string("expectedFriendlyName") != device.friendlyName ->
                            error(HttpStatusCode.Conflict, "DEVICE_NAME_CHANGED", "The device was renamed meanwhile")
                        else -> {
                            device.friendlyName = name
                            Reply(HttpStatusCode.NoContent, "")
                        }
                    }
                }
            }
        }
    }

    private fun Routing.billingRoutes() {
        get("/billing/subscription") {
            authenticated { caller ->
                memberTenant(caller, call.request.queryParameters["tenantId"]) { tenant -> ok(subscriptionJson(tenant.tenantId)) }
            }
        }
        get("/catalogue/products") {
            // Products are listed without an active price: nothing can be bought from the stand-in.
            authenticated {
                ok(buildJsonObject {
                    putJsonArray("products") {
                        PRODUCTS.forEach { key ->
                            add(buildJsonObject {
                                put("productKey", key)
                                put("priceCurrency", JsonNull)
                                put("priceInterval", JsonNull)
                            })
                        }
                    }
                })
            }
        }
        post("/billing/checkout") {
            idempotent { error(HttpStatusCode.Conflict, "BILLING_UNAVAILABLE", "No checkout is available") }
        }
        get("/billing/portal") {
            authenticated { caller ->
                memberTenant(caller, call.request.queryParameters["tenantId"]) { tenant ->
                    ok(buildJsonObject { put("portalUrl", "$baseUrl/billing/portal/view?tenantId=${tenant.tenantId}") })
                }
            }
        }
        post("/billing/cancel") {
            val tenantId = call.jsonBody()?.string("tenantId")
            idempotent { caller ->
                memberTenant(caller, tenantId) { tenant ->
                    val current = subscriptions[tenant.tenantId]
                    when {
                        roleOf(caller, tenant.tenantId) != "OWNER" ->
                            error(HttpStatusCode.Forbidden, "FORBIDDEN", "Only the owner may cancel")
                        current == null || current.status !in setOf("ACTIVE", "TRIALING") ->
                            error(HttpStatusCode.Conflict, "NO_ACTIVE_SUBSCRIPTION", "There is no subscription to cancel")
                        else -> {
                            subscriptions[tenant.tenantId] = Subscription("CANCELED", current.planKey, emptyList())
                            ok(subscriptionJson(tenant.tenantId))
                        }
                    }
                }
            }
        }
    }

    // --- module endpoints: the runtime entitlement gate's calls (service bearer token [entitlementToken]) ---
    // Nothing is allowed unless a test's own call granted it: grantEntitlement, grantCommercialAuthorization, grantCallAdmission.

    /** The bearer token the host's entitlement gate must present (CONTROLPLANE_ENTITLEMENT_TOKEN). */
    val entitlementToken: String = "cp-entitlement-" + UUID.randomUUID()
    private val entitlementGrants = mutableSetOf<Triple<String, String, String>>()
    private val commercialGrants = mutableSetOf<Triple<String, String, String>>()
    private val callGrants = mutableSetOf<Pair<String, String>>()
    private val admissions = mutableMapOf<String, String>()

    /** Lets [accountId] in [tenantId] use [subjectKey] ("moduleId:capabilityKey"). */
    fun grantEntitlement(tenantId: String, accountId: String, subjectKey: String) {
        synchronized(lock) { entitlementGrants += Triple(tenantId, accountId, subjectKey) }
    }

    /** Authorises [capability] for [accountId] in [tenantId]. */
    fun grantCommercialAuthorization(tenantId: String, accountId: String, capability: String) {
        synchronized(lock) { commercialGrants += Triple(tenantId, accountId, capability) }
    }

    /** Admits model calls of [accountId] in [tenantId]. */
    fun grantCallAdmission(tenantId: String, accountId: String) {
        synchronized(lock) { callGrants += tenantId to accountId }
    }

    private fun Routing.moduleRoutes() {
        post("/entitlement-gate/evaluate") {
            serviceCall { body ->
                val tenantId = body.string("tenantId").orEmpty()
                val accountId = body.string("accountId").orEmpty()
                val subjectKey = body.string("subjectKey").orEmpty()
                val allowed = Triple(tenantId, accountId, subjectKey) in entitlementGrants
                ok(buildJsonObject {
                    put("tenantId", tenantId)
                    put("correlationId", body.string("correlationId"))
                    put("subjectKey", subjectKey)
                    put("principalAccountId", accountId)
                    put("subscriptionTier", subscriptions[tenantId]?.planKey ?: "NONE")
                    put("allowed", allowed)
                    put("denialReason", if (allowed) null else "NOT_ENTITLED")
                    put("enforcementMode", "ACTIVE_COMMERCIAL_ENFORCEMENT")
                    put("schemaVersion", 1)
                })
            }
        }
        post("/entitlement-gate/usage") {
            serviceCall { body ->
                ok(buildJsonObject {
                    put("accepted", true)
                    put("correlationId", body.string("correlationId"))
                    put("idempotencyKey", body.string("idempotencyKey"))
                })
            }
        }
        post("/commercial-authorization/evaluate") {
            serviceCall { body ->
                val tenantId = body.string("tenantId").orEmpty()
                val accountId = body.string("accountId").orEmpty()
                val capability = body.string("capability").orEmpty()
                val allowed = Triple(tenantId, accountId, capability) in commercialGrants
                ok(buildJsonObject {
                    put("allowed", allowed)
                    put("reasonCode", if (allowed) "ALLOW" else "NOT_ENTITLED")
                    put("tenantId", tenantId)
                    put("correlationId", body.string("correlationId"))
                    put("principalAccountId", accountId)
                    put("capability", capability)
                    put("enforcementMode", "ACTIVE_COMMERCIAL_ENFORCEMENT")
                    put("schemaVersion", 1)
                })
            }
        }
        post("/entitlement-gate/call-admission/{action}") {
            val action = call.parameters["action"]
            serviceCall { body ->
                val tenantId = body.string("tenantId").orEmpty()
                val accountId = body.string("accountId").orEmpty()
                val requestKey = body.string("requestKey").orEmpty()
                val admitted = (tenantId to accountId) in callGrants
                val (state, admissionId) = when {
                    !admitted -> "DENIED" to null
                    action == "reserve" -> "RESERVED" to admissions.getOrPut(requestKey) { "adm-" + UUID.randomUUID() }
                    admissions[requestKey] == null -> "DENIED" to null
                    action == "begin" -> "INVOKED" to admissions[requestKey]
                    action == "settle" -> "SETTLED" to admissions.remove(requestKey)
                    action == "release-unused" -> "RELEASED" to admissions.remove(requestKey)
                    else -> return@serviceCall error(HttpStatusCode.NotFound, "NOT_FOUND", "unknown action")
                }
                ok(buildJsonObject {
                    put("schemaVersion", 1)
                    put("tenantId", tenantId)
                    put("accountId", accountId)
                    put("requestKey", requestKey)
                    put("inputDigest", body.string("inputDigest"))
                    put("state", state)
                    put("admissionId", admissionId)
                    put("invocationPermitted", state == "INVOKED")
                    put("denialReason", if (state == "DENIED") "NOT_ADMITTED" else null)
                })
            }
        }
    }

    /** Runs [block] on the JSON body when the service token is presented, else answers 401. */
    private suspend fun io.ktor.server.routing.RoutingContext.serviceCall(block: (JsonObject) -> Reply) {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")
        val body = call.jsonBody()
        val reply = synchronized(lock) {
            when {
                token != entitlementToken -> error(HttpStatusCode.Unauthorized, "UNAUTHENTICATED", "The service token was not accepted")
                body == null -> error(HttpStatusCode.BadRequest, "VALIDATION_ERROR", "A JSON body is required")
                else -> block(body)
            }
        }
        call.reply(reply)
    }
    // --- end module endpoints ---

    private fun Routing.licenseRoutes() {
        // No licence key exists here and no licence is ever issued.
        get("/meta/license-public-key") {
            call.reply(error(HttpStatusCode.NotFound, "LICENSE_KEY_UNAVAILABLE", "No licence key is published"))
        }
        get("/account/license") {
            call.reply(error(HttpStatusCode.Forbidden, "LICENSE_REFUSED", "No licence is issued"))
        }
    }

    /** Runs [block] for the caller the bearer token and session headers name, or answers 401/403. */
    private suspend fun io.ktor.server.routing.RoutingContext.authenticated(block: (Caller) -> Reply) {
        val headers = call.request.headers
        val reply = synchronized(lock) {
            val user = headers["Authorization"]?.removePrefix("Bearer ")?.let(entra::userForAccessToken)
            val account = user?.let { accounts[it.subject] }
            val session = sessions[headers[SESSION_FAMILY_HEADER]]
            val device = devices[headers[DEVICE_ID_HEADER]]
            when {
                account == null -> error(HttpStatusCode.Unauthorized, "UNAUTHENTICATED", "The access token was not accepted")
                device == null || device.accountId != account.accountId ->
                    error(HttpStatusCode.Unauthorized, "SESSION_REVOKED", "The session is not known")
                device.revokedAt != null -> error(HttpStatusCode.Unauthorized, "DEVICE_REVOKED", "The device was revoked")
                session == null || session.accountId != account.accountId || session.deviceId != device.deviceId || !session.active ->
                    error(HttpStatusCode.Unauthorized, "SESSION_REVOKED", "The session has ended")
                else -> {
                    device.lastSeen = clockMillis()
                    block(Caller(account, device))
                }
            }
        }
        call.reply(reply)
    }

    /** [authenticated] for writes: an Idempotency-Key is required and a repeated key replays the first reply. */
    private suspend fun io.ktor.server.routing.RoutingContext.idempotent(block: (Caller) -> Reply) {
        val key = call.request.headers["Idempotency-Key"]
        if (key.isNullOrBlank()) {
            return call.reply(error(HttpStatusCode.BadRequest, "IDEMPOTENCY_KEY_REQUIRED", "Idempotency-Key is required"))
        }
        val path = call.request.local.uri
        authenticated { caller ->
            replies.getOrPut("${caller.account.accountId}|$path|$key") { block(caller) }
        }
    }

    private fun memberTenant(caller: Caller, tenantId: String?, block: (Tenant) -> Reply): Reply {
        val tenant = tenantId?.let { tenants[it] }
        return if (tenant == null || memberships.none { it.tenantId == tenant.tenantId && it.accountId == caller.account.accountId }) {
            error(HttpStatusCode.NotFound, "TENANT_NOT_FOUND", "No such tenant for this account")
        } else {
            block(tenant)
        }
    }

    private fun ownDevice(caller: Caller, deviceId: String?, block: (Device) -> Reply): Reply {
        val device = deviceId?.let { devices[it] }?.takeIf { it.accountId == caller.account.accountId }
            ?: return error(HttpStatusCode.NotFound, "DEVICE_NOT_FOUND", "No such device for this account")
        return block(device)
    }

    private fun roleOf(caller: Caller, tenantId: String): String =
        memberships.first { it.tenantId == tenantId && it.accountId == caller.account.accountId }.role

    private fun tenantJson(tenant: Tenant): JsonObject = buildJsonObject {
        put("tenantId", tenant.tenantId)
        put("tenantType", tenant.tenantType)
        put("name", tenant.name)
        put("status", "ACTIVE")
        put("createdAtMillis", tenant.createdAtMillis)
    }

    private fun subscriptionJson(tenantId: String): JsonObject {
        val subscription = subscriptions[tenantId]
        return buildJsonObject {
            put("tenantId", tenantId)
            put("status", subscription?.status ?: "NONE")
            put("planKey", subscription?.planKey)
            putJsonArray("activeModules") { subscription?.activeModules?.forEach { add(it) } }
        }
    }

    private fun ok(body: JsonElement): Reply = Reply(HttpStatusCode.OK, body.toString())

    private fun error(status: HttpStatusCode, code: String, message: String): Reply =
        Reply(status, buildJsonObject { put("code", code); put("message", message) }.toString())

    private suspend fun ApplicationCall.jsonBody(): JsonObject? =
        runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()

    private fun JsonObject.string(name: String): String? = (this[name] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    private suspend fun ApplicationCall.reply(reply: Reply) {
        if (reply.status == HttpStatusCode.NoContent) {
            response.status(reply.status)
            respondText("", status = reply.status)
        } else {
            respondText(reply.body, ContentType.Application.Json, reply.status)
        }
    }

    private companion object {
        const val SESSION_FAMILY_HEADER = "X-Colter-Session-Family"
        const val DEVICE_ID_HEADER = "X-Colter-Device-Id"
        val PRODUCTS = listOf("pro", "team")
    }
}

/**
 * Runs the stand-ins a local start uses: Entra on `ENTRA_STANDIN_PORT` (default 8792), the control
 * plane on `CP_STANDIN_PORT` (default 8791), and the model server and relay on free loopback ports
 * (printed: add the model server as an OLLAMA provider, pass the relay to remote enable).
 */
fun main() {
    val entra = EntraStandIn()
    // The sign-in authority must be https on a *.ciamlogin.com host: the stand-in serves that name on
    // loopback with a self-signed certificate; the host resolves and trusts it by the JVM options below.
    val tlsDir = java.io.File(System.getenv("ENTRA_STANDIN_TLS_DIR") ?: "target/entra-tls")
    val tls = EntraStandIn.Tls(
        "standin.ciamlogin.com", System.getenv("ENTRA_STANDIN_TLS_PORT")?.toIntOrNull() ?: 8794,
        java.io.File(tlsDir, "entra-tls.p12"),
    )
    java.io.File(tlsDir, "hosts").writeText("127.0.0.1 localhost ${tls.hostName}\n")
    entra.start(System.getenv("ENTRA_STANDIN_PORT")?.toIntOrNull() ?: 8792, tls)
    val controlPlane = ControlPlaneStandIn(entra)
    controlPlane.start(System.getenv("CP_STANDIN_PORT")?.toIntOrNull() ?: 8791)
    val models = stubs.ollama.OllamaStandIn()
    val relay = stubs.relay.RelayStandIn().start()
    val issuer = stubs.entra.EntraTokenIssuerStandIn("stand-in-tenant")
    issuer.start(System.getenv("ENTRA_ISSUER_STANDIN_PORT")?.toIntOrNull() ?: 8793)
    println("entra stand-in: ${entra.baseUrl}  control-plane stand-in: ${controlPlane.baseUrl}")
    println("model server stand-in: ${models.baseUrl}  relay stand-in: ${relay.endpoint}")
    println("host settings: COLTER_ENTRA_TENANT_ID=${issuer.tenantId} COLTER_ENTRA_API_CLIENT_ID=stand-in-api " +
        "COLTER_FOUNDER_HQ_CLIENT_ID=stand-in-hq COLTER_ENTRA_JWKS_URL=${issuer.jwksUrl} " +
        "COLTER_ENTRA_AUTHORITY=https://${tls.hostName}:${tls.port} COLTER_ENTRA_CLIENT_ID=stand-in-app")
    println("host JVM options: -Djdk.net.hosts.file=${java.io.File(tlsDir, "hosts").absolutePath} " +
        "-Djavax.net.ssl.trustStore=${tls.keyStore.absolutePath} -Djavax.net.ssl.trustStorePassword=${tls.password}")
    println("entitlement settings: CONTROLPLANE_ENTITLEMENT_URL=${controlPlane.baseUrl} " +
        "CONTROLPLANE_ENTITLEMENT_TOKEN=${controlPlane.entitlementToken}")
    println("signed token: curl -s 'http://127.0.0.1:${issuer.port}/${issuer.tenantId}/mint" +
        "?oid=user-1&aud=stand-in-api&azp=stand-in-hq&roles=OWNER&amr=mfa'")
    Thread.currentThread().join()
}
