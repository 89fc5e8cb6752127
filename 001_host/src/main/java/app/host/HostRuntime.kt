package app.host

import app.host.governance.DurableStorageUnavailableException
import app.host.governance.openHostedDurableStorage
import app.host.persistence.Database
import java.io.File

/**
 * Process-wide wiring of the host: the data directory, the mode and the one [Database] every
 * repository and service shares. Every member is created lazily, so nothing opens or starts when
 * the class loads; each area adds its members in its own block below.
 *
 * Settings: `APP_DATA_DIR` (local data directory; default the per-user application-support
 * directory), `COLTER_HOSTED_MODE` (`true` selects hosted Azure SQL storage), `COLTER_SQL_FQDN` and
 * `COLTER_SQL_DATABASE` (the hosted server and database).
 */
object HostRuntime {
    /** SQLite file of the local store inside [dataDir]. */
    private const val LOCAL_DATABASE_FILE = "host.db"

    /** Local data directory: `APP_DATA_DIR`, else the per-user application-support directory. */
    val dataDir: String by lazy {
        System.getenv("APP_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { File(it).absolutePath }
            ?: File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath
    }

    /** True when `COLTER_HOSTED_MODE` is `true` (any case), as [module] reads it. */
    val hostedMode: Boolean
        get() = System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) ?: false

    @Volatile private var hostedDatabase: Database? = null

    /**
     * Opens the hosted Azure SQL store (Managed Identity) and runs its migrations. Called by main()
     * before anything else in hosted mode; any failure becomes [DurableStorageUnavailableException].
     */
    @Synchronized
    fun initializeDurableStorage() {
        if (hostedDatabase != null) return
        hostedDatabase = openHostedDurableStorage(System.getenv("COLTER_SQL_FQDN"), System.getenv("COLTER_SQL_DATABASE"))
    }

    /** The one database: hosted Azure SQL in hosted mode, else SQLite in [dataDir]. */
    val db: Database by lazy {
        if (hostedMode) {
            hostedDatabase ?: run {
                initializeDurableStorage()
                hostedDatabase!!
            }
        } else {
            val dir = File(dataDir).apply { mkdirs() }
            Database.open(File(dir, LOCAL_DATABASE_FILE).path)
        }
    }

    // Each area adds its members below in its own block:
    // --- <area> --- ... --- end <area> --- (each member `by lazy` over [db]).

    // --- remote ---
    /** Fan-out of realtime events to WebSocket clients and the relay forwarder. */
    val broadcaster: app.host.conversation.RealtimeBroadcaster by lazy { app.host.conversation.RealtimeBroadcaster() }

    /** One-time pairing tokens shown in the pairing QR. */
    val pairingTokenIssuer: app.host.remote.PairingTokenIssuer by lazy { app.host.remote.PairingTokenIssuer() }

    /**
     * Phone pairing, trusted devices, handshakes and relay sessions over [db]. Remote operations
     * reach the host services through the dispatcher; realtime events go out through [broadcaster].
     */
    val remoteRuntime: app.host.remote.RemoteRuntime by lazy {
        app.host.remote.RemoteRuntime(db).also { runtime ->
            runtime.dispatcherProvider = {
                app.host.remote.ops.RemoteOperationDispatcher(
                    conversations = conversationService,
                    orchestration = orchestrationService,
                    sessions = sessionService,
                    worktrees = worktreeService,
                    agents = agentService,
                    skills = skillService,
                    approvals = approvalService,
                    checkpoints = commitCheckpointService,
                    mentalThinking = mentalThinkingService,
                    permissions = permissionService,
                    attachments = attachmentService,
                    models = modelRegistry,
                    modelAssignments = modelAssignmentRepository,
                )
            }
            runtime.broadcasterProvider = { broadcaster }
        }
    }

    // --- end remote ---

    // --- conversation ---
    val conversationRepository: app.host.persistence.ConversationRepository by lazy { app.host.persistence.ConversationRepository(db) }

    val conversationService: app.host.conversation.ConversationService by lazy {
        app.host.conversation.ConversationService(conversationRepository, broadcaster)
    }

    val agentRunRepository: app.host.persistence.AgentRunRepository by lazy { app.host.persistence.AgentRunRepository(db) }

    /** Tenants this host may act for (`COLTER_TENANT_ALLOW_LIST`). */
    val tenantIsolationGuard: TenantIsolationGuard by lazy { TenantIsolationGuard() }

    /** Per-tenant model-call caps. */
    val denialOfWalletService: app.host.security.DenialOfWalletService by lazy { app.host.security.DenialOfWalletService() }

    /** HTTP client of the model providers, with JSON request bodies. */
    private val providerHttpClient: io.ktor.client.HttpClient by lazy { app.host.provider.ModelRegistry.providerHttpClient() }

    val providerRepository: app.host.persistence.ProviderRepository by lazy { app.host.persistence.ProviderRepository(db) }

    val modelAssignmentRepository: app.host.persistence.ModelAssignmentRepository by lazy {
        app.host.persistence.ModelAssignmentRepository(db)
    }

    val testHistoryRepository: app.host.persistence.TestHistoryRepository by lazy { app.host.persistence.TestHistoryRepository(db) }

    val ssrfGuard: app.host.model.ssrf.SsrfGuard = app.host.model.ssrf.SsrfGuard

    val modelRegistry: app.host.provider.ModelRegistry by lazy {
        app.host.provider.ModelRegistry(providerRepository, modelAssignmentRepository, credentialStore, providerHttpClient)
    }

    /**
     * Agent replies: the model comes from [modelRegistry] through [HostModelResolver]; with no
     * resolvable model the run fails with [app.host.model.NoModelAdapter]'s reason. The start of the
     * host calls [app.host.agent.AgentResponseRuntime.recoverInterruptedRuns] once.
     */
    val agentResponseRuntime: app.host.agent.AgentResponseRuntime by lazy {
        app.host.agent.AgentResponseRuntime(
            conversationRepository,
            agentRunRepository,
            broadcaster,
            app.host.model.NoModelAdapter,
            modelResolver = HostModelResolver(),
            denialOfWallet = denialOfWalletService,
            tenantResolver = TenantDefaultResolver(),
            coordinationTurnRepository = app.host.persistence.CoordinationTurnRepository(db),
        )
    }

    val attachmentService: app.host.attachment.AttachmentService by lazy {
        app.host.attachment.AttachmentService(
            app.host.persistence.AttachmentRepository(db),
            conversationRepository,
            broadcaster,
            File(dataDir, "attachments").path,
        )
    }

    val agentService: app.host.agent.AgentService by lazy {
        app.host.agent.AgentService(db, conversationRepository, modelRegistry, modelAssignmentRepository)
    }
    // --- end conversation ---

    // --- session ---
    /** Work sessions over the session table; sessions left open by the last run become INTERRUPTED. */
    val sessionService: app.host.session.SessionService by lazy {
        app.host.session.SessionService(app.host.persistence.SessionRepository(db).also { it.recoverOnRestart() })
    }

    /** Git worktrees of sessions. */
    val worktreeService: app.host.session.WorktreeService by lazy { app.host.session.WorktreeService(db) }

    /** Scope claims of agent runs on paths. */
    val scopeClaimService: app.host.session.ScopeClaimService by lazy {
        app.host.session.ScopeClaimService(app.host.persistence.ScopeClaimRepository(db), broadcaster)
    }

    /** Git operations inside worktrees, run through the shell execution boundary. */
    val toolRuntime: app.host.session.GitService by lazy {
        app.host.session.GitService(app.host.session.ShellExecutionBoundary(broadcaster), broadcaster)
    }

    /** Approval requests and their decisions. */
    val approvalService: app.host.session.ApprovalService by lazy {
        app.host.session.ApprovalService(app.host.persistence.ApprovalRequestRepository(db))
    }

    val commitCheckpointService: app.host.session.CommitCheckpointService by lazy { app.host.session.CommitCheckpointService(db) }
    val conflictResolutionService: app.host.session.ConflictResolutionService by lazy { app.host.session.ConflictResolutionService(db) }
    val staleSessionDetector: app.host.session.StaleSessionDetector by lazy { app.host.session.StaleSessionDetector(db) }
    val toolSecurityRegistry: app.host.session.ToolSecurityRegistry by lazy { app.host.session.ToolSecurityRegistry(db) }
    val repositoryRegistryService: app.host.session.RepositoryRegistryService by lazy { app.host.session.RepositoryRegistryService(db) }

    /** The skill registry and its review flow. */
    val skillService: app.host.skill.SkillService by lazy { app.host.skill.SkillService(db) }
    val improvementService: app.host.skill.ImprovementService by lazy { app.host.skill.ImprovementService(db) }
    val importExportService: app.host.skill.ImportExportService by lazy { app.host.skill.ImportExportService(db) }

    /** Agent questions and actionable activity. */
    val orchestrationService: app.host.orchestration.OrchestrationService by lazy {
        app.host.orchestration.OrchestrationService(app.host.persistence.OrchestrationRepository(db))
    }

    /** Mental-thinking records, their search, and agents' permissions on them. */
    val mentalThinkingService: app.host.mentalthinking.MentalThinkingService by lazy { app.host.mentalthinking.MentalThinkingService(db) }
    val permissionService: app.host.mentalthinking.PermissionService by lazy { app.host.mentalthinking.PermissionService(db) }
    private val activeContextPointerRepository by lazy { app.host.persistence.ActiveContextPointerRepository(db) }
    val contextAssemblyService: app.host.mentalthinking.ContextAssemblyService by lazy {
        app.host.mentalthinking.ContextAssemblyService(activeContextPointerRepository)
    }
    val compactionService: app.host.mentalthinking.CompactionService by lazy {
        app.host.mentalthinking.CompactionService(activeContextPointerRepository)
    }
    // --- end session ---
    // --- security ---
    /** Hash-chained security audit log. */
    val securityAuditService: app.host.security.SecurityAuditService by lazy { app.host.security.SecurityAuditService(db) }

    /** Version of the compiled security policy; approvals bind to it. */
    val securityPolicyVersion: String = "sec-1.0"

    /** Entra bearer-token validation when `EntraIdConfig.fromEnv` is configured, else null. */
    val authIdentityProvider: app.host.security.AuthIdentityProvider? by lazy {
        app.host.security.EntraIdConfig.fromEnv()?.let { app.host.security.EntraJwtIdentityProvider(it) }
    }

    /** Founder HQ browser sign-in settings, or null when not configured. */
    val founderHqAuthConfig: app.host.security.FounderHqAuthConfig? by lazy { app.host.security.FounderHqAuthConfig.fromEnv() }

    val tenantMembershipRepository: app.host.persistence.TenantMembershipRepository by lazy {
        app.host.persistence.TenantMembershipRepository(db)
    }
    val approvalBindingStore: app.host.security.ApprovalBindingStore by lazy { app.host.security.InMemoryApprovalBindingStore() }
    val killSwitchRegistry: app.host.governance.KillSwitchRegistry by lazy { app.host.governance.KillSwitchRegistry(db) }
    val deterministicPolicyEngine: app.host.security.DeterministicPolicyEngine by lazy {
        app.host.security.DeterministicPolicyEngine(
            approvalBindingStore, securityPolicyVersion, freezeChecker = killSwitchRegistry,
        )
    }
    val multiAgentGuard: app.host.security.MultiAgentGuard by lazy {
        app.host.security.MultiAgentGuard(deterministicPolicyEngine, approvalBindingStore)
    }

    /** Durable tenant resolution in hosted mode; locally the token's memberships are used. */
    val productionTenantResolver: app.host.security.ProductionTenantResolver? by lazy {
        if (hostedMode) app.host.security.ProductionTenantResolver(tenantMembershipRepository) else null
    }

    /** Founder HQ access: the "colter-hq" application tenant (hosted) or the caller's own (local). */
    val hqAccessAuthorizer: app.host.hq.HqAccessAuthorizer by lazy {
        if (hostedMode) {
            app.host.hq.HqAccessAuthorizer.hosted(
                app.host.security.ProductionTenantResolver(tenantMembershipRepository),
                FOUNDER_HQ_TENANT, securityAuditService, securityPolicyVersion,
            )
        } else {
            app.host.hq.HqAccessAuthorizer.local()
        }
    }

    /** Secrets: the OS keychain where it is reachable, else process memory. */
    val credentialStore: app.host.security.SecureCredentialStore by lazy {
        app.host.security.DefaultKeychainStore().takeIf { it.isAvailable }
            ?: app.host.security.InMemoryCredentialStore()
    }

    private const val FOUNDER_HQ_TENANT = "colter-hq"

    private fun founderHqConfigOrThrow(): app.host.security.FounderHqAuthConfig = try {
        app.host.security.FounderHqAuthConfig.fromEnv()
    } catch (e: Exception) {
        throw app.host.security.HostedIdentityConfigurationException("FOUNDER_HQ_CONFIG_INVALID", e.message ?: "invalid")
    } ?: throw app.host.security.HostedIdentityConfigurationException(
        "FOUNDER_HQ_CONFIG_MISSING", "Founder HQ tenant, client id and scope must be set",
    )

    /** Hosted start-up: the Entra API settings and Founder HQ settings must be set and pinned. */
    fun requireHostedIdentityConfiguration() {
        val entra = app.host.security.EntraIdConfig.fromEnv()
            ?: throw app.host.security.HostedIdentityConfigurationException(
                "ENTRA_CONFIG_MISSING", "Entra tenant, API client id and Founder HQ client id must be set",
            )
        app.host.security.validateHostedIdentityConfiguration(entra, founderHqConfigOrThrow())
    }

    /**
     * Hosted start-up: provisions the Founder HQ application tenant and its owner's membership
     * (`COLTER_FOUNDER_HQ_OWNER_OBJECT_ID`, the founder's Entra object id), then audits it.
     */
    fun provisionHostedFounderHqMembership() {
        val founder = founderHqConfigOrThrow()
        val ownerId = System.getenv("COLTER_FOUNDER_HQ_OWNER_OBJECT_ID")?.takeIf { it.isNotBlank() }
            ?: throw app.host.security.HostedIdentityConfigurationException(
                "FOUNDER_HQ_OWNER_MISSING", "Founder HQ owner object id must be set",
            )
        val now = kotlinx.datetime.Clock.System.now()
        val repo = tenantMembershipRepository
        db.transaction {
            if (repo.findTenantForProvisioning(FOUNDER_HQ_TENANT) == null) {
                repo.upsertTenant(
                    app.shared.domain.ProvisionedTenant(
                        FOUNDER_HQ_TENANT, "Founder HQ", founder.tenantId, now,
                        app.shared.domain.ProvisionedTenantStatus.ACTIVE,
                    ),
                )
            }
            repo.upsertPrincipal(ownerId, founder.tenantId, "Founder", now)
            val since = repo.membershipsFor(ownerId).firstOrNull { it.tenantExternalId == FOUNDER_HQ_TENANT }?.createdAt
            repo.upsertMembership(
                app.shared.domain.TenantMembership(
                    userId = ownerId, tenantExternalId = FOUNDER_HQ_TENANT,
                    roles = listOf(app.shared.domain.HumanRole.OWNER),
                    status = app.shared.domain.MembershipStatus.ACTIVE,
                    autonomyCeiling = app.shared.domain.AutoLevel.L4,
                    createdAt = since ?: now, updatedAt = now,
                ),
            )
        }
        try {
            securityAuditService.record(
                app.host.security.SecurityAuditType.ROLE_CHANGE, FOUNDER_HQ_TENANT, ownerId,
                action = "founder_hq.provision", subjectId = ownerId, policyVersion = securityPolicyVersion,
                result = app.host.security.AuditResult.SUCCESS, detail = "Founder HQ owner membership provisioned",
                recordedAt = java.time.Instant.now(),
            )
        } catch (e: java.sql.SQLException) {
            throw app.host.security.HostedIdentityConfigurationException(
                "FOUNDER_HQ_AUDIT_UNAVAILABLE", "Founder HQ provisioning could not be audited",
                safeDetail = "owner membership of $FOUNDER_HQ_TENANT is provisioned but has no audit record",
            )
        }
    }
    // --- end security ---
    // --- ops ---
    /** Local backups of the SQLite store, under `<dataDir>/backups`. */
    val backupService: app.host.backup.BackupService by lazy {
        app.host.backup.BackupService(db, File(dataDir, "backups"))
    }
    val executiveRepository: app.host.persistence.ExecutiveRepository by lazy { app.host.persistence.ExecutiveRepository(db) }
    private val opsNotificationRepository by lazy { app.host.ops.OpsNotificationRepository(db) }
    private val opsIncidentRepository by lazy { app.host.ops.OpsIncidentRepository(db) }
    val operationalHealthService: app.host.ops.OperationalHealthService by lazy {
        app.host.ops.OperationalHealthService(
            db, modelRegistry, connectionService, connectorRegistry, approvalService, killSwitchRegistry,
            denialOfWalletService, securityAuditService, backupService, executiveRepository,
            opsNotificationRepository, opsIncidentRepository, app.host.ops.OpsComponentCheckRepository(db),
        )
    }
    val operationsQueryService: app.host.ops.OperationsQueryService by lazy {
        app.host.ops.OperationsQueryService(
            app.host.ops.OpsReleaseRepository(db), backupService,
            app.host.commercial.ModelEconomicsService(app.host.persistence.CommercialLedgerRepository(db)),
            denialOfWalletService, securityAuditService,
        )
    }
    val opsNotificationService: app.host.ops.OpsNotificationService by lazy { app.host.ops.OpsNotificationService(opsNotificationRepository) }
    val opsSupportService: app.host.ops.OpsSupportService by lazy { app.host.ops.OpsSupportService(db) }
    val opsIncidentService: app.host.ops.OpsIncidentService by lazy { app.host.ops.OpsIncidentService(opsIncidentRepository) }
    val hqReadService: app.host.hq.HqReadService by lazy { app.host.hq.HqReadService() }
    val liveObserveService: app.host.hq.LiveObserveService by lazy {
        app.host.hq.LiveObserveService(app.host.persistence.LiveObserveRepository(db))
    }
    val nettstayShadowService: app.host.hq.NettstayShadowService by lazy { app.host.hq.NettstayShadowService(db) }
    val colterOperatingService: app.host.hq.ColterOperatingService by lazy { app.host.hq.ColterOperatingService(db) }
    /** Founder HQ billing client of the control plane at `COLTER_CP_BASE_URL`. */
    val cpBillingClient: app.host.hq.ControlPlaneBillingClient by lazy {
        app.host.hq.ControlPlaneBillingClient(app.host.account.EntraHostConfig.fromEnvironment().cpBaseUrl)
    }
    val uiPreferencesRepository: UiPreferencesRepository by lazy { UiPreferencesRepository(db) }

    /**
     * Local start-up duty, after the store opens: makes sure the local workspace and user exist
     * and, when `COLTER_DEV_SEED=true` on a development channel, seeds the development fixtures
     * once. Does nothing in hosted mode (the seed SQL is SQLite-only).
     */
    fun runLocalWorkspaceBootstrap() {
        if (hostedMode) return
        app.host.seed.LocalWorkspaceBootstrap.initialize(
            db, app.host.conversation.ConversationService.DEFAULT_USER_ID, System.getProperty("user.dir"),
        )
    }
    // --- end ops ---
    // --- account ---
    /** Licence gate of the signed-in account: licences come from the control plane and must verify against its key. */
    val commercialGate: app.host.license.CommercialGate by lazy { app.host.license.CommercialGate() }

    /** Account sign-in, devices, tenants, invitations and billing against the control plane (`COLTER_CP_BASE_URL`). */
    val accountAuthCoordinator: app.host.account.AccountAuthCoordinator by lazy {
        app.host.account.AccountAuthCoordinator(
            credentialStore = credentialStore,
            httpExecutor = app.host.module.auth.KtorHttpExecutor(io.ktor.client.HttpClient(io.ktor.client.engine.cio.CIO)),
            adoptionService = app.host.account.AdoptionService(db, backupService),
            commercialGate = commercialGate,
        )
    }
    // --- end account ---
    // --- module ---
    /** Modules, tenants, entitlements, connections, assignments, usage and audit. */
    val moduleRepository: app.host.persistence.ModuleRepository by lazy { app.host.persistence.ModuleRepository(db) }
    val connectionService: app.host.module.ConnectionService by lazy {
        app.host.module.ConnectionService(moduleRepository, credentialStore)
    }
    /** The registered module connectors (demo-crm). */
    val connectorRegistry: app.host.module.connector.ConnectorRegistry by lazy { app.host.module.connector.ConnectorRegistry() }
    /**
     * The control-plane entitlement gate chosen by `COLTER_COMMERCIAL_ENFORCEMENT_MODE` (with
     * `CONTROLPLANE_ENTITLEMENT_URL`/`_TOKEN` for active enforcement); a refused configuration throws.
     */
    val runtimeEntitlementGate: app.shared.contracts.http.RuntimeEntitlementGate by lazy {
        app.host.module.controlplane.CommercialEnforcementGateResolver().resolve(hostedMode).gate
    }
    val accountEntitlementBridge: app.host.module.AccountEntitlementBridge by lazy {
        app.host.module.AccountEntitlementBridge(db, moduleRepository)
    }
    val providerAuthService: app.host.module.auth.ProviderAuthService by lazy { app.host.module.auth.ProviderAuthService() }
    val controlPlaneClient: app.host.module.controlplane.ControlPlaneClient by lazy { app.host.module.controlplane.ControlPlaneClient() }
    val moduleService: app.host.module.ModuleService by lazy { app.host.module.ModuleService() }
    val commercialCatalogueService: app.host.module.CommercialCatalogueService by lazy { app.host.module.CommercialCatalogueService() }
    val customerModuleProjectionService: app.host.module.CustomerModuleProjectionService by lazy {
        app.host.module.CustomerModuleProjectionService()
    }
    val capabilityExecutionService: app.host.module.CapabilityExecutionService by lazy {
        app.host.module.CapabilityExecutionService(
            modules = moduleRepository,
            connections = connectionService,
            // No cloud secret authority is configured, so CLOUD_MANAGED connections are refused.
            cloudSecrets = app.host.module.controlplane.CloudSecretStore(cloudBacked = false),
            connectorRegistry = connectorRegistry,
            approvals = approvalService,
            operations = app.host.persistence.OperationRepository(db),
            evidenceRepo = app.host.persistence.EvidenceRepository(db),
            broadcaster = broadcaster,
            // No trusted provider bases are configured, so every outbound connector call is refused.
            safeHttpClient = app.host.module.connector.KtorSafeHttpClient(emptyMap()),
            authService = providerAuthService,
            runtimeEntitlementGate = runtimeEntitlementGate,
            reconcileEntitlements = { tenantId ->
                if (!hostedMode && moduleRepository.tenantById(tenantId) != null) accountEntitlementBridge.reconcile(tenantId)
            },
        )
    }

    // Commercial ledgers and proofs.
    val commercialRepository: app.host.persistence.CommercialRepository by lazy { app.host.persistence.CommercialRepository(db) }
    val companyRealityFinanceService: app.host.commercial.CompanyRealityFinanceService by lazy {
        app.host.commercial.CompanyRealityFinanceService(db)
    }
    val commercialProofService: app.host.commercial.CommercialProofService by lazy {
        app.host.commercial.CommercialProofService(app.host.persistence.CommercialProofRepository(db))
    }
    val financeImportService: app.host.commercial.FinanceImportService by lazy {
        app.host.commercial.FinanceImportService(db, commercialRepository, companyRealityFinanceService)
    }
    val calderBaselineAnalysisService: app.host.commercial.CalderBaselineAnalysisService by lazy {
        app.host.commercial.CalderBaselineAnalysisService(financeImportService, companyRealityFinanceService)
    }
    val roiLedgerService: app.host.commercial.RoiLedgerService by lazy {
        app.host.commercial.RoiLedgerService(app.host.persistence.CommercialLedgerRepository(db), commercialRepository)
    }

    // Acquisition.
    val acquisitionRepository: app.host.persistence.AcquisitionRepository by lazy { app.host.persistence.AcquisitionRepository(db) }
    val prospectRegistryService: app.host.acquisition.ProspectRegistryService by lazy {
        app.host.acquisition.ProspectRegistryService(acquisitionRepository, commercialRepository)
    }
    /** EMAIL is authorised only when the mail channel is configured; no other channel is. */
    val outreachGovernor: app.host.acquisition.OutreachGovernor by lazy {
        app.host.acquisition.OutreachGovernor(acquisitionRepository, app.host.acquisition.ClaimsDisciplineValidator(), prospectRegistryService) { channel ->
            if (channel == app.shared.domain.OutreachChannel.EMAIL && commercialMessagingProvider != null) {
                app.shared.domain.ChannelAuthorisation.AVAILABLE_AUTHORISED
            } else {
                app.shared.domain.ChannelAuthorisation.UNAVAILABLE
            }
        }
    }
    val acquisitionDashboardService: app.host.acquisition.AcquisitionDashboardService by lazy {
        app.host.acquisition.AcquisitionDashboardService(acquisitionRepository)
    }
    val acquisitionExperimentService: app.host.acquisition.AcquisitionExperimentService by lazy {
        app.host.acquisition.AcquisitionExperimentService(acquisitionRepository)
    }
    val legalPackService: app.host.acquisition.LegalPackService by lazy { app.host.acquisition.LegalPackService(acquisitionRepository) }

    /**
     * The cPanel mail channel, when `COLTER_MAIL_ADDRESS`, `COLTER_MAIL_SMTP_HOST` and
     * `COLTER_MAIL_IMAP_HOST` are set (ports `COLTER_MAIL_SMTP_PORT`, default 465 over TLS, and
     * `COLTER_MAIL_IMAP_PORT`, default 993); its password is `COLTER_MAIL_PASSWORD`.
     */
    val commercialMessagingProvider: app.host.channel.VerpexCpanelMessagingProvider? by lazy {
        fun env(name: String) = System.getenv(name)?.takeIf { it.isNotBlank() }
        val address = env("COLTER_MAIL_ADDRESS") ?: return@lazy null
        val smtpHost = env("COLTER_MAIL_SMTP_HOST") ?: return@lazy null
        val imapHost = env("COLTER_MAIL_IMAP_HOST") ?: return@lazy null
        app.host.channel.VerpexCpanelMessagingProvider.fromConfig(
            app.shared.domain.ChannelConnectionConfig(
                identityId = address.substringBefore('@'),
                mailboxAddress = address,
                fromDisplayName = env("COLTER_MAIL_FROM_NAME") ?: address,
                smtpHost = smtpHost,
                smtpPort = env("COLTER_MAIL_SMTP_PORT")?.toIntOrNull() ?: 465,
                smtpTransport = app.shared.domain.MailTransport.SMTP_TLS,
                imapHost = imapHost,
                imapPort = env("COLTER_MAIL_IMAP_PORT")?.toIntOrNull() ?: 993,
                imapTransport = app.shared.domain.MailTransport.IMAP_TLS,
            ),
            app.host.secrets.EnvironmentSecretsProvider("COLTER_MAIL_PASSWORD"),
        )
    }
    // --- end module ---

    /**
     * Start-up duties the host leaves to the runtime, run once by main() after the store opens:
     * runs cut off by the last stop are marked interrupted, the local workspace is bootstrapped,
     * and the relay loop of an enabled remote registration starts again.
     */
    fun startUp() {
        agentResponseRuntime.recoverInterruptedRuns()
        runLocalWorkspaceBootstrap()
        remoteRuntime.status().takeIf { it.enabled }?.relayEndpoint?.let { remoteRuntime.startOperationLoop(it) }
    }
}
