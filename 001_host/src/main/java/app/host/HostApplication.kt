/*
 * Starts the host process and assembles its HTTP surfaces. `main` first checks preconditions:
 * hosted durable storage and identity configuration in hosted mode, or an exclusive data-directory
 * lock otherwise. It then starts `HostRuntime`, optionally opens a separate phone-pairing
 * listener, and blocks on the main Netty server built by `Application.module`. `module` installs
 * JSON, error and WebSocket plugins, picks each service either from a test object stored in the
 * application attributes or from the `HostRuntime` singleton, and registers routes, calling
 * `protectRoutes` after the health, founder-HQ auth, realtime and account-auth routes.
 * `pairingModule` is a much smaller application served only on the pairing listener.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.accountAuthRoutes
import app.host.agent.AgentResponseRuntime
import app.host.agent.agentRoutes
import app.host.attachment.AttachmentService
import app.host.attachment.attachmentRoutes
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.conversationRoutes
import app.host.governance.DurableStorageUnavailableException
import app.host.governance.storageRoutes
import app.host.hq.hqCommandRoutes
import app.host.hq.hqLiveObserveRoutes
import app.host.hq.hqNettstayShadowRoutes
import app.host.hq.hqRoutes
import app.host.mentalthinking.mentalThinkingRoutes
import app.host.module.capabilityRoutes
import app.host.module.commercialRoutes
import app.host.module.connectionRoutes
import app.host.module.moduleRoutes
import app.host.ops.opsRoutes
import app.host.orchestration.orchestrationRoutes
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.provider.modelRoutes
import app.host.provider.providerRoutes
import app.host.remote.LanAddress
import app.host.remote.PairingPortStore
import app.host.remote.PairingTokenIssuer
import app.host.remote.RemoteRuntime
import app.host.remote.installTrustedDeviceGate
import app.host.remote.pairingDeviceRoute
import app.host.remote.pairingPayloadRoute
import app.host.remote.remoteHandshakeRoutes
import app.host.remote.remoteRoutes
import app.host.search.searchRoutes
import app.host.security.AuditResult
import app.host.security.AuthIdentityProvider
import app.host.security.HostedIdentityConfigurationException
import app.host.security.SecureCredentialStore
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.SecurityPrincipal
import app.host.security.authenticateCall
import app.host.security.founderHqAuthRoutes
import app.host.security.respondAuthenticationFailure
import app.host.security.securityActionRoutes
import app.host.security.securityGovernanceRoutes
import app.host.security.securityPrincipalKey
import app.host.session.sessionRoutes
import app.host.skill.skillRoutes
import app.host.web.hostedWebRoutes
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpMethod
import io.ktor.http.decodeURLPart
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.callid.CallId
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.intercept
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.sql.SQLException
import java.time.Instant
import kotlin.system.exitProcess

/**
 * Attribute names under which tests place overrides on the application; production never sets
 * them, so each lookup falls back to `HostRuntime`.
 */
internal const val TEST_AUTH_BYPASS = "app.host.test.authBypass"
internal const val TEST_SECURITY_PRINCIPAL = "app.host.test.securityPrincipal"
internal const val TEST_CONVERSATION_SERVICE = "app.host.test.conversationService"
internal const val TEST_BROADCASTER = "app.host.test.broadcaster"
internal const val TEST_AGENT_RUNTIME = "app.host.test.agentRuntime"
internal const val TEST_ATTACHMENT_SERVICE = "app.host.test.attachmentService"
internal const val TEST_CONVERSATION_REPOSITORY = "app.host.test.conversationRepository"
internal const val TEST_AGENT_RUN_REPOSITORY = "app.host.test.agentRunRepository"
internal const val TEST_REMOTE_RUNTIME = "app.host.test.remoteRuntime"
internal const val TEST_ACCOUNT_AUTH_COORDINATOR = "app.host.test.accountAuthCoordinator"

/**
 * Guards the routes registered after this call: bearer-token authentication when an
 * identity provider is configured, a blanket rejection in hosted mode without one, or
 * an injected test principal outside hosted mode.
 */
internal fun Routing.protectRoutes(
    idp: AuthIdentityProvider?, audit: SecurityAuditService? = null,
    policyVersion: String = "sec-1.0", hostedMode: Boolean = false,
) {
    // In hosted mode both test attributes are ignored, so a bypass flag or injected principal
    // cannot replace authentication there.
    val bypass = if (hostedMode) false else attributes.getOrNull(AttributeKey<Boolean>(TEST_AUTH_BYPASS)) == true
    val testPrincipal = if (hostedMode) null else attributes
        .getOrNull(AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL))
    // The branches are tried in order and the first match wins: bearer authentication when an
    // identity provider exists and no bypass is set, otherwise a blanket 401 in hosted mode,
    // otherwise the test principal; with none of these no interceptor is installed at all.
    if (idp != null && !bypass) {
        intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            // Probes, the auth config and SPA shell GETs return early, so they are neither
            // authenticated nor audited.
            if (isPublicProbeOrSpaShell(call)) return@intercept
            val principal = authenticateCall(call, idp, false)
            if (principal == null) {
                // The failed login is audited inside `runCatching` so an audit error can be told
                // apart from the auth failure. In hosted mode an `SQLException` from the audit
                // store turns the reply into a 503, not a 401. Any other error, and every error
                // outside hosted mode, is rethrown and reaches `StatusPages` as a 500.
                audit
                    ?.runCatching {
                        record(
                            SecurityAuditType.FAILED_LOGIN,
                            "unknown", null, null, null, null, policyVersion,
                            AuditResult.FAILURE, null, "missing or invalid bearer token", Instant.now(),
                        )
                    }?.onFailure { error ->
                        if (hostedMode && error is SQLException) {
                            call.response.status(HttpStatusCode.ServiceUnavailable)
                            call.respond(ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Authentication failure could not be audited"))
                            finish()
                            return@intercept
                        }
                        throw error
                    }
                // Reached when auditing succeeded or no audit service is present; `finish()` stops
                // the pipeline so no route handler runs for the unauthenticated call.
                call.respondAuthenticationFailure(); finish(); return@intercept
            }
            // Successful logins are audited too, under a tenant label chosen by mode. Hosted mode
            // uses the fixed `_entra-identity` label because the tenant is not resolved yet.
            // Locally the first membership is used, so memberships `["t1","t2"]` record `t1`, and
            // an empty list records `_default`.
            audit
                ?.runCatching {
                    val human = principal.human
                    record(
                        SecurityAuditType.LOGIN, if (hostedMode) "_entra-identity" else human.tenantMemberships.firstOrNull() ?: "_default",
                        human.userId, null, null, null, policyVersion,
                        AuditResult.SUCCESS, null,
                        if (hostedMode) {
                            "bearer token validated; application tenant pending durable resolution"
                        } else {
                            "bearer token validated"
                        },
                        Instant.now(),
                    )
                }
                ?.onFailure { error -> if (hostedMode && error is SQLException) {
                    // A valid token is still refused with a 503 when the hosted audit store fails,
                    // so no access goes unaudited. Other errors are rethrown.
                    call.response.status(HttpStatusCode.ServiceUnavailable)
                    call.respond(ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Authenticated access could not be audited"))
                    finish(); return@intercept
                } else throw error }
        }
        // Returning here keeps the hosted-mode and test-principal interceptors from also being
        // installed.
        return
    }
    if (hostedMode) {
        // Hosted mode without an identity provider refuses every non-public call with 401 `no_idp`
        // rather than serving it unauthenticated.
        intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            if (isPublicProbeOrSpaShell(call)) return@intercept
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("no_idp", "identity provider not configured", null))
            finish()
        }
        return
    }
    if (testPrincipal != null) {
        intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            // The test principal is stored under `securityPrincipalKey` on each call, where
            // handlers read the authenticated principal. Unlike the bearer branch, there is no
            // public-path exemption. The audit call is not wrapped, so an audit error fails the
            // request.
            call.attributes.put(securityPrincipalKey, testPrincipal)
            audit?.record(
                SecurityAuditType.LOGIN,
                testPrincipal.human.tenantMemberships.firstOrNull() ?: "_default",
                testPrincipal.human.userId,
                null,
                null,
                null,
                policyVersion,
                AuditResult.SUCCESS,
                null,
                "authenticated (test/local-dev principal)",
                Instant.now(),
            )
        }
    }
}

/** Health/readiness probes, the auth config and non-API GETs (the SPA shell) need no authentication. */
private fun isPublicProbeOrSpaShell(call: ApplicationCall): Boolean {
    // The query string is dropped and the path normalised before matching. For example,
    // `/api//health?x=1` becomes `/api/health`, and `/%61pi/x` decodes to `/api/x`, so an encoded
    // or doubled prefix is still seen as an API path.
    val path = normalizedRoutePath(call.request.local.uri.substringBefore("?"))
    if (path == "/api/health" || path == "/api/ready" || path == "/api/auth/config") return true
    // Only GET qualifies as a shell request; any other method on a non-API path still requires
    // authentication.
    if (call.request.local.method != HttpMethod.Get) return false
    // Paths containing `..` after decoding (including `%2e%2e`) are never treated as public shell
    // requests.
    return !path.startsWith("/api") && !path.contains("..")
}

/** The path as routing sees it: empty segments dropped and each segment percent-decoded. */
private fun normalizedRoutePath(rawPath: String): String =
    "/" + rawPath.split('/').filter { it.isNotEmpty() }.joinToString("/") { it.decodeURLPart() }

/**
 * Exit codes tell startup failures apart: 3 means the data directory is locked by another process,
 * 4 means hosted storage is unavailable and 5 means hosted identity configuration is incomplete.
 */
fun main() {
    if (HostRuntime.hostedMode) {
        // Storage is initialised first; the identity checks and founder HQ membership provisioning
        // run only after it succeeds.
        try {
            HostRuntime.initializeDurableStorage()
        } catch (failure: DurableStorageUnavailableException) {
            System.err.println("Required hosted durable storage is unavailable (${failure.code}). Refusing to start.")
            exitProcess(4)
        }
        try {
            HostRuntime.requireHostedIdentityConfiguration()
            HostRuntime.provisionHostedFounderHqMembership()
        } catch (failure: HostedIdentityConfigurationException) {
            System.err.println("Hosted identity configuration is incomplete (${failure.code}). Refusing to start.")
            failure.safeDetail?.let { System.err.println("Hosted security-audit reconciliation detail: $it") }
            exitProcess(5)
        }
    } else {
        // Local mode allows one host process per data directory. The lock is released by a
        // shutdown hook registered only after acquisition succeeds.
        if (!DataDirExclusiveLock.acquire(File(HostRuntime.dataDir))) {
            System.err.println("Host data directory is already owned by another process: ${HostRuntime.dataDir}. Refusing to start.")
            exitProcess(3)
        }
        Runtime.getRuntime().addShutdownHook(Thread { DataDirExclusiveLock.release() })
    }

    // Runs only after the mode-specific preconditions pass, since each failure path exits the
    // process first.
    HostRuntime.startUp()

    // A non-numeric `HOST_PORT` makes `toInt` throw and aborts startup; if unset, 8090 is used.
    val port = (System.getenv("HOST_PORT") ?: "8090").toInt()

    // Phone pairing listener, separate from the main API port and disabled only by
    // HOST_PAIR_DISABLED=1. The port comes from HOST_PAIR_PORT, else the one persisted
    // from a previous run, else a fresh free port; the listener binds to HOST_PAIR_BIND
    // (default 0.0.0.0) so it is reachable from the LAN.
    if (System.getenv("HOST_PAIR_DISABLED") != "1") {
        val dataDir = File(HostRuntime.dataDir)
        // A pinned port outside 1..65535 or not a number is ignored, so the persisted or a fresh
        // port is used instead.
        val pinned = System.getenv("HOST_PAIR_PORT")?.toIntOrNull()?.takeIf { it in 1..65535 }
        val preferred = pinned ?: PairingPortStore.load(dataDir) ?: freeTcpPort()
        // Try the preferred port first; if it cannot be bound, fall back to a fresh
        // free port instead of leaving pairing unavailable.
        var bound = startPairingListener(preferred)
        if (bound == null) {
            val fresh = freeTcpPort()
            // If the fresh port equals the one that just failed, the retry is skipped because it
            // would fail again.
            if (fresh != preferred) bound = startPairingListener(fresh)
        }
        if (bound != null) {
            // The bound port is stored so the next run's `PairingPortStore.load` prefers it,
            // keeping the pairing port stable across restarts when possible.
            PairingPortStore.persist(dataDir, bound)
        } else {
            System.err.println("Colter phone pairing listener could not start; phone pairing is unavailable this run.")
        }
    }
    // Blank or unset `HOST_BIND` falls back to loopback, so by default the main API is not exposed
    // beyond this machine.
    val bindHost = System.getenv("HOST_BIND")?.takeIf { it.isNotBlank() } ?: "127.0.0.1"
    // `wait = true` blocks `main` for the server's lifetime; the pairing listener, started with
    // `wait = false`, runs alongside it.
    embeddedServer(Netty, port, host = bindHost, module = Application::module).start(wait = true)
}

/** A free TCP port chosen by the OS. */
private fun freeTcpPort(): Int = ServerSocket(0).use { it.localPort }

/**
 * Bind + start the QR-rendezvous listener on [port]. Returns the port on
 * success, or `null` if the listener could not be started.
 */
private fun startPairingListener(port: Int): Int? = runCatching {
    // Any bind or start exception is caught by `runCatching` and reported as `null`, which `main`
    // uses to try a fresh port.
    embeddedServer(
        Netty,
        port = port,
        host = System.getenv("HOST_PAIR_BIND") ?: "0.0.0.0",
        module = { pairingModule(HostRuntime.remoteRuntime, HostRuntime.pairingTokenIssuer) },
    ).start(wait = false)
    // The shared port is recorded only after a successful start; the QR payload route in `module`
    // reads it through a lambda at request time.
    PairingServerState.port = port
    port
}.getOrDefault(null)

/** Human-readable name of this desktop for the pairing QR / trusted-device list. */
internal fun pairingDisplayName(): String =
    runCatching { InetAddress.getLocalHost().hostName }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?.removeSuffix(".local")
        ?: "Colter Desktop"

fun Application.module() {
    // Assigns an ID to each call; `pairingModule` does not install this plugin.
    install(CallId)
    install(ContentNegotiation) {
        json(
            Json {
                encodeDefaults = true; ignoreUnknownKeys = true
                // Polymorphic payloads carry their subtype in a `kind` field; `pairingModule` uses
                // the same settings so both listeners speak one JSON dialect.
                classDiscriminator = "kind"
            },
        )
    }
    install(StatusPages) {
        // Every uncaught exception becomes a 500 whose body carries the exception message, or
        // `unknown` when it has none.
        exception<Throwable> { call, cause ->
            call.respond(
                HttpStatusCode.InternalServerError,
                ErrorResponse("internal_error", cause.message ?: "unknown", null),
            )
        }
    }
    install(WebSockets)

    // Each override is looked up separately, so a test can replace any subset of services; the
    // rest come from `HostRuntime`.
    val testService = attributes.getOrNull(
        AttributeKey<ConversationService>(TEST_CONVERSATION_SERVICE),
    )
    val testBroadcaster = attributes.getOrNull(
        AttributeKey<RealtimeBroadcaster>(TEST_BROADCASTER),
    )
    val testAgentRuntime = attributes.getOrNull(
        AttributeKey<AgentResponseRuntime>(TEST_AGENT_RUNTIME),
    )
    val testAttachmentService = attributes.getOrNull(
        AttributeKey<AttachmentService>(TEST_ATTACHMENT_SERVICE),
    )

    val service = testService ?: HostRuntime.conversationService
    val broadcaster = testBroadcaster ?: HostRuntime.broadcaster
    // When a test ConversationService is injected, build a standalone agent-response
    // runtime over the (possibly injected) repositories and broadcaster with a quiet
    // model adapter; HostRuntime's agent runtime is reused only when no test store was
    // injected.
    val agentRuntime = testAgentRuntime ?: if (testService != null) {
        // The repositories fall back one by one to `HostRuntime`, so a test may inject only a
        // conversation service and still get a working runtime.
        val convoRepo = attributes.getOrNull(AttributeKey<ConversationRepository>(TEST_CONVERSATION_REPOSITORY)) ?: HostRuntime.conversationRepository
        val runRepo = attributes.getOrNull(AttributeKey<AgentRunRepository>(TEST_AGENT_RUN_REPOSITORY)) ?: HostRuntime.agentRunRepository
        AgentResponseRuntime(
            convoRepo,
            runRepo,
            broadcaster,
            QuietTestModelAdapter,
        )
    } else HostRuntime.agentResponseRuntime
    val attachmentService = testAttachmentService ?: HostRuntime.attachmentService
    // Remote-control runtime, overridable by an injected test runtime; defaults to
    // the app-wide one.
    val remoteRuntime = attributes.getOrNull(
        AttributeKey<RemoteRuntime>(TEST_REMOTE_RUNTIME),
    ) ?: HostRuntime.remoteRuntime

    // A null provider combined with hosted mode leads `protectRoutes` to refuse all non-public
    // calls.
    val idp = HostRuntime.authIdentityProvider
    // Only a case-insensitive `true` enables hosted mode here; unset or any other value means
    // local mode.
    val hostedMode = System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) ?: false
    routing {
        // These four groups are registered before `protectRoutes`.
        healthRoutes()
        founderHqAuthRoutes(HostRuntime.founderHqAuthConfig)
        realtimeRoutes(broadcaster)
        val accountAuthCoordinator = attributes.getOrNull(
            AttributeKey<AccountAuthCoordinator>(TEST_ACCOUNT_AUTH_COORDINATOR),
        ) ?: HostRuntime.accountAuthCoordinator
        accountAuthRoutes(accountAuthCoordinator)

        // Installs the authentication interceptor chosen by the provider, hosted flag and test
        // attributes.
        protectRoutes(idp, HostRuntime.securityAuditService, HostRuntime.securityPolicyVersion, hostedMode)
        // UI preferences are served only in local mode.
        if (!hostedMode) uiPreferencesRoutes(HostRuntime.uiPreferencesRepository)
        conversationRoutes(service, agentRuntime, attachmentService)
        attachmentRoutes(attachmentService)
        providerRoutes(
            HostRuntime.modelRegistry,
            HostRuntime.providerRepository,
            HostRuntime.credentialStore as SecureCredentialStore,
            broadcaster,
            HostRuntime.ssrfGuard,
        )
        modelRoutes(
            HostRuntime.modelRegistry,
            HostRuntime.modelAssignmentRepository,
            HostRuntime.testHistoryRepository,
            broadcaster,
        )
        agentRoutes(HostRuntime.agentService)
        skillRoutes(
            HostRuntime.skillService,
            HostRuntime.improvementService,
            HostRuntime.importExportService,
        )
        orchestrationRoutes(HostRuntime.orchestrationService)
        sessionRoutes(
            HostRuntime.repositoryRegistryService,
            HostRuntime.sessionService,
            HostRuntime.worktreeService,
            HostRuntime.scopeClaimService,
            HostRuntime.toolRuntime,
            HostRuntime.approvalService,
            HostRuntime.commitCheckpointService,
            HostRuntime.conflictResolutionService,
            HostRuntime.staleSessionDetector,
            HostRuntime.toolSecurityRegistry,
            HostRuntime.securityAuditService,
        )
        mentalThinkingRoutes(
            HostRuntime.mentalThinkingService,
            HostRuntime.contextAssemblyService,
            HostRuntime.compactionService,
            HostRuntime.permissionService,
        )
        securityActionRoutes(
            HostRuntime.deterministicPolicyEngine,
            HostRuntime.multiAgentGuard,
            HostRuntime.securityAuditService,
            HostRuntime.productionTenantResolver,
        )
        securityGovernanceRoutes(
            HostRuntime.killSwitchRegistry,
            HostRuntime.securityAuditService,
            HostRuntime.securityPolicyVersion,
        )
        remoteRoutes(remoteRuntime)
        // QR payload: reports the pairing listener's port, not the main API port.
        pairingPayloadRoute(
            remoteRuntime,
            HostRuntime.pairingTokenIssuer,
            ::pairingDisplayName,
            { PairingServerState.port },
            { LanAddress.firstIPv4() },
        )
        // Support / doctor diagnostics bundle.
        diagnosticsRoutes()
        shellStateRoutes(
            HostRuntime.approvalService,
            agentRuntime,
            remoteRuntime,
        )
        searchRoutes()
        storageRoutes()
        moduleRoutes(HostRuntime.moduleService)
        // The trailing lambda reconciles account entitlements, but only in local mode and only for
        // a tenant the module repository knows; other calls do nothing.
        commercialRoutes(
            HostRuntime.commercialCatalogueService,
            HostRuntime.customerModuleProjectionService,
        ) { tenantId ->
            if (!hostedMode && HostRuntime.moduleRepository.tenantById(tenantId) != null) {
                HostRuntime.accountEntitlementBridge.reconcile(tenantId)
            }
        }
        connectionRoutes(
            HostRuntime.connectionService,
            HostRuntime.controlPlaneClient,
            HostRuntime.providerAuthService,
        )
        capabilityRoutes(HostRuntime.capabilityExecutionService)
        hqRoutes(
            HostRuntime.hqReadService,
            HostRuntime.hqAccessAuthorizer,
            HostRuntime.cpBillingClient,
        )
        hqLiveObserveRoutes(
            HostRuntime.liveObserveService,
            HostRuntime.hqAccessAuthorizer,
        )
        hqNettstayShadowRoutes(
            HostRuntime.nettstayShadowService,
            HostRuntime.hqAccessAuthorizer,
        )
        hqCommandRoutes(
            HostRuntime.colterOperatingService,
            HostRuntime.hqAccessAuthorizer,
        )
        opsRoutes(
            HostRuntime.operationalHealthService,
            HostRuntime.opsNotificationService,
            HostRuntime.opsSupportService,
            HostRuntime.opsIncidentService,
            HostRuntime.operationsQueryService,
            HostRuntime.securityAuditService,
            HostRuntime.hqAccessAuthorizer,
        )
        // Hosted web routes are the last group inside this routing block.
        hostedWebRoutes()
    }
    // Web UI routes are registered after the API routing.
    webUiRoutes()
}

/**
 * The phone-facing surface served on the dedicated pairing listener: the device
 * pairing route, health and the remote handshake routes, behind the trusted-device
 * gate. No other route of the main module is mounted here.
 */
internal fun Application.pairingModule(remoteRuntime: RemoteRuntime, tokens: PairingTokenIssuer) {
    // Same JSON settings as `module`, so the phone receives payloads in the format the desktop API
    // uses.
    install(ContentNegotiation) {
        json(
            Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                classDiscriminator = "kind"
            },
        )
    }
    // As in `module`, any uncaught exception is answered with a 500 carrying its message.
    install(StatusPages) {
        exception<Throwable> { call, cause ->
            call.respond(
                HttpStatusCode.InternalServerError,
                ErrorResponse("internal_error", cause.message ?: "unknown", null),
            )
        }
    }
    install(WebSockets)
    // The trusted-device gate is installed before routing is set up, so it applies to this
    // listener's calls.
    installTrustedDeviceGate(remoteRuntime)
    routing {
        // Only pairing, health and the remote handshake are mounted here; the main API routes are
        // not reachable through this port.
        pairingDeviceRoute(remoteRuntime, tokens)
        healthRoutes()
        remoteHandshakeRoutes(remoteRuntime)
    }
}
