/*
 * Builds the host's object graph on demand. Each repository or service is a lazy singleton,
 * created on first access from db and from whichever other members it names, so the order of
 * access decides what gets opened and when. hostedMode picks the store: the hosted database opened
 * through initializeDurableStorage, or a SQLite file under dataDir. Hosted start-up also runs
 * requireHostedIdentityConfiguration and provisionHostedFounderHqMembership. startUp performs
 * recovery and relay restart once the store is open. Settings come from environment variables read
 * at first access, so members that are already built keep the values they saw.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AdoptionService
import app.host.account.EntraHostConfig
import app.host.acquisition.AcquisitionDashboardService
import app.host.acquisition.AcquisitionExperimentService
import app.host.acquisition.ClaimsDisciplineValidator
import app.host.acquisition.LegalPackService
import app.host.acquisition.OutreachGovernor
import app.host.acquisition.ProspectRegistryService
import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentService
import app.host.attachment.AttachmentService
import app.host.backup.BackupService
import app.host.channel.VerpexCpanelMessagingProvider
import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CommercialProofService
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.FinanceImportService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.RoiLedgerService
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.governance.DurableStorageUnavailableException
import app.host.governance.KillSwitchRegistry
import app.host.governance.openHostedDurableStorage
import app.host.hq.ColterOperatingService
import app.host.hq.ControlPlaneBillingClient
import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqReadService
import app.host.hq.LiveObserveService
import app.host.hq.NettstayShadowService
import app.host.license.CommercialGate
import app.host.mentalthinking.CompactionService
import app.host.mentalthinking.ContextAssemblyService
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PermissionService
import app.host.model.NoModelAdapter
import app.host.model.ssrf.SsrfGuard
import app.host.module.AccountEntitlementBridge
import app.host.module.CapabilityExecutionService
import app.host.module.CommercialCatalogueService
import app.host.module.ConnectionService
import app.host.module.CustomerModuleProjectionService
import app.host.module.ModuleService
import app.host.module.auth.KtorHttpExecutor
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.KtorSafeHttpClient
import app.host.module.controlplane.CloudSecretStore
import app.host.module.controlplane.CommercialEnforcementGateResolver
import app.host.module.controlplane.ControlPlaneClient
import app.host.ops.OperationalHealthService
import app.host.ops.OperationsQueryService
import app.host.ops.OpsComponentCheckRepository
import app.host.ops.OpsIncidentRepository
import app.host.ops.OpsIncidentService
import app.host.ops.OpsNotificationRepository
import app.host.ops.OpsNotificationService
import app.host.ops.OpsReleaseRepository
import app.host.ops.OpsSupportService
import app.host.orchestration.OrchestrationService
import app.host.persistence.AcquisitionRepository
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialProofRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.host.persistence.Database
import app.host.persistence.EvidenceRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.LiveObserveRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.OperationRepository
import app.host.persistence.OrchestrationRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.ScopeClaimRepository
import app.host.persistence.SessionRepository
import app.host.persistence.TenantMembershipRepository
import app.host.persistence.TestHistoryRepository
import app.host.provider.ModelRegistry
import app.host.remote.PairingTokenIssuer
import app.host.remote.RemoteRuntime
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.secrets.EnvironmentSecretsProvider
import app.host.security.ApprovalBindingStore
import app.host.security.AuditResult
import app.host.security.AuthIdentityProvider
import app.host.security.DefaultKeychainStore
import app.host.security.DenialOfWalletService
import app.host.security.DeterministicPolicyEngine
import app.host.security.EntraIdConfig
import app.host.security.EntraJwtIdentityProvider
import app.host.security.FounderHqAuthConfig
import app.host.security.HostedIdentityConfigurationException
import app.host.security.InMemoryApprovalBindingStore
import app.host.security.InMemoryCredentialStore
import app.host.security.MultiAgentGuard
import app.host.security.ProductionTenantResolver
import app.host.security.SecureCredentialStore
import app.host.security.SecurityAuditService
import app.host.security.validateHostedIdentityConfiguration
import app.host.security.SecurityAuditType
import app.host.seed.LocalWorkspaceBootstrap
import app.host.session.ApprovalService
import app.host.session.CommitCheckpointService
import app.host.session.ConflictResolutionService
import app.host.session.GitService
import app.host.session.RepositoryRegistryService
import app.host.session.ScopeClaimService
import app.host.session.SessionService
import app.host.session.ShellExecutionBoundary
import app.host.session.StaleSessionDetector
import app.host.session.ToolSecurityRegistry
import app.host.session.WorktreeService
import app.host.skill.ImportExportService
import app.host.skill.ImprovementService
import app.host.skill.SkillService
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.AutoLevel
import app.shared.domain.ChannelAuthorisation
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.HumanRole
import app.shared.domain.MailTransport
import app.shared.domain.MembershipStatus
import app.shared.domain.OutreachChannel
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.sql.SQLException
import java.time.Instant
import kotlinx.datetime.Clock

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
        // A blank value counts as unset. A relative APP_DATA_DIR resolves against the working
        // directory into an absolute path. The result is cached by the lazy, so a later change to
        // the variable is ignored.
        System.getenv("APP_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { File(it).absolutePath }
            ?: File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath
    }

    /** True when `COLTER_HOSTED_MODE` is `true` (any case), as [module] reads it. */
    val hostedMode: Boolean
        get() = System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) ?: false

    /**
     * Written only by initializeDurableStorage and read by db outside this object's lock, hence
     * volatile.
     */
    @Volatile private var hostedDatabase: Database? = null

    /**
     * Opens the hosted Azure SQL store (Managed Identity) and runs its migrations. Called by main()
     * before anything else in hosted mode; any failure becomes [DurableStorageUnavailableException].
     */
    @Synchronized
    fun initializeDurableStorage() {
        // Idempotent: once the store is open, later calls return without opening a second one.
        if (hostedDatabase != null) return
        // Unset variables are passed on as null. If the open throws, the field stays null, so a
        // later call tries again.
        hostedDatabase = openHostedDurableStorage(System.getenv("COLTER_SQL_FQDN"), System.getenv("COLTER_SQL_DATABASE"))
    }

    /** The one database: hosted Azure SQL in hosted mode, else SQLite in [dataDir]. */
    val db: Database by lazy {
        // hostedMode is read once, here; the chosen store stays for the life of the process even
        // if the variable changes later.
        if (hostedMode) {
            // When hosted storage was not opened beforehand, the first db access opens it. A
            // failure propagates out of the lazy, and the next access retries, because Kotlin's
            // lazy does not cache an initializer that threw.
            hostedDatabase ?: run {
                initializeDurableStorage()
                hostedDatabase!!
            }
        } else {
            // The directory is created first so the SQLite file can be opened inside it.
            val dir = File(dataDir).apply { mkdirs() }
            Database.open(File(dir, LOCAL_DATABASE_FILE).path)
        }
    }


    // --- remote ---
    /** Fan-out of realtime events to WebSocket clients and the relay forwarder. */
    val broadcaster: RealtimeBroadcaster by lazy { RealtimeBroadcaster() }

    /** One-time pairing tokens shown in the pairing QR. */
    val pairingTokenIssuer: PairingTokenIssuer by lazy { PairingTokenIssuer() }

    /**
     * Phone pairing, trusted devices, handshakes and relay sessions over [db]. Remote operations
     * reach the host services through the dispatcher; realtime events go out through [broadcaster].
     */
    val remoteRuntime: RemoteRuntime by lazy {
        // The dispatcher and broadcaster are given as providers. The services they name are
        // therefore resolved only when the provider runs, not when remoteRuntime is created. Each
        // run of the dispatcher provider builds a new RemoteOperationDispatcher, but it is wired
        // to the shared lazy services.
        RemoteRuntime(db).also { runtime ->
            runtime.dispatcherProvider = {
                RemoteOperationDispatcher(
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
            // Returns the shared broadcaster, the same instance the conversation, attachment,
            // scope-claim and git members get.
            runtime.broadcasterProvider = { broadcaster }
        }
    }


    // --- conversation ---
    val conversationRepository: ConversationRepository by lazy { ConversationRepository(db) }

    /**
     * Conversation writes and the remote runtime share one broadcaster and one repository, both
     * built on db.
     */
    val conversationService: ConversationService by lazy {
        ConversationService(conversationRepository, broadcaster)
    }

    /**
     * Shared by agentResponseRuntime; built on the same db as every other repository here.
     */
    val agentRunRepository: AgentRunRepository by lazy { AgentRunRepository(db) }

    /** Tenants this host may act for (`COLTER_TENANT_ALLOW_LIST`). */
    val tenantIsolationGuard: TenantIsolationGuard by lazy { TenantIsolationGuard() }

    /** Per-tenant model-call caps. */
    val denialOfWalletService: DenialOfWalletService by lazy { DenialOfWalletService() }

    /** HTTP client of the model providers, with JSON request bodies. */
    private val providerHttpClient: HttpClient by lazy { ModelRegistry.providerHttpClient() }

    /**
     * Read by modelRegistry together with modelAssignmentRepository.
     */
    val providerRepository: ProviderRepository by lazy { ProviderRepository(db) }

    /**
     * Also given directly to agentService and to the remote dispatcher, so all three see the same
     * assignments.
     */
    val modelAssignmentRepository: ModelAssignmentRepository by lazy {
        ModelAssignmentRepository(db)
    }

    /**
     * A plain repository on db with no other dependencies.
     */
    val testHistoryRepository: TestHistoryRepository by lazy { TestHistoryRepository(db) }

    /**
     * SsrfGuard is an object, so this is a plain reference set when HostRuntime initialises, not a
     * lazy member.
     */
    val ssrfGuard: SsrfGuard = SsrfGuard

    /**
     * Shares credentialStore with connectionService and accountAuthCoordinator, and uses the
     * provider client built by ModelRegistry itself.
     */
    val modelRegistry: ModelRegistry by lazy {
        ModelRegistry(providerRepository, modelAssignmentRepository, credentialStore, providerHttpClient)
    }

    /**
     * Agent replies: the model comes from [modelRegistry] through [HostModelResolver]; with no
     * resolvable model the run fails with [NoModelAdapter]'s reason. The start of the
     * host calls [AgentResponseRuntime.recoverInterruptedRuns] once.
     */
    val agentResponseRuntime: AgentResponseRuntime by lazy {
        // NoModelAdapter is passed as the fallback adapter. HostModelResolver,
        // TenantDefaultResolver and a CoordinationTurnRepository on db are created here and not
        // shared with any other member.
        AgentResponseRuntime(
            conversationRepository,
            agentRunRepository,
            broadcaster,
            NoModelAdapter,
            modelResolver = HostModelResolver(),
            denialOfWallet = denialOfWalletService,
            tenantResolver = TenantDefaultResolver(),
            coordinationTurnRepository = CoordinationTurnRepository(db),
        )
    }

    /**
     * Attachment files are stored under <dataDir>/attachments in every mode, including hosted mode
     * where the rows live in the hosted database.
     */
    val attachmentService: AttachmentService by lazy {
        AttachmentService(
            AttachmentRepository(db),
            conversationRepository,
            broadcaster,
            File(dataDir, "attachments").path,
        )
    }

    /**
     * Takes db directly as well as the repositories it shares with the registry and the remote
     * dispatcher.
     */
    val agentService: AgentService by lazy {
        AgentService(db, conversationRepository, modelRegistry, modelAssignmentRepository)
    }

    // --- session ---
    private val sessionRepository: SessionRepository by lazy { SessionRepository(db) }

    /** Work sessions over the session table. */
    val sessionService: SessionService by lazy { SessionService(sessionRepository) }

    /** Git worktrees of sessions. */
    val worktreeService: WorktreeService by lazy { WorktreeService(db) }

    /** Scope claims of agent runs on paths. */
    val scopeClaimService: ScopeClaimService by lazy {
        // Its repository is built inline, so no other member shares it.
        ScopeClaimService(ScopeClaimRepository(db), broadcaster)
    }

    /** Git operations inside worktrees, run through the shell execution boundary. */
    val toolRuntime: GitService by lazy {
        // The shell boundary and GitService both get the one shared broadcaster.
        GitService(ShellExecutionBoundary(broadcaster), broadcaster)
    }

    /** Approval requests and their decisions. */
    val approvalService: ApprovalService by lazy {
        // Its repository is built inline and not shared with any other member.
        ApprovalService(ApprovalRequestRepository(db))
    }

    /**
     * These services take the database itself and build their own data access internally.
     */
    val commitCheckpointService: CommitCheckpointService by lazy { CommitCheckpointService(db) }
    /**
     * Each of these is a separate lazy singleton over db, created only when a route or service
     * first reads it.
     */
    val conflictResolutionService: ConflictResolutionService by lazy { ConflictResolutionService(db) }
    val staleSessionDetector: StaleSessionDetector by lazy { StaleSessionDetector(db) }
    val toolSecurityRegistry: ToolSecurityRegistry by lazy { ToolSecurityRegistry(db) }
    val repositoryRegistryService: RepositoryRegistryService by lazy { RepositoryRegistryService(db) }

    /** The skill registry and its review flow. */
    val skillService: SkillService by lazy { SkillService(db) }
    /**
     * Takes db directly, like skillService; the two do not share an object here.
     */
    val improvementService: ImprovementService by lazy { ImprovementService(db) }
    val importExportService: ImportExportService by lazy { ImportExportService(db) }

    /** Agent questions and actionable activity. */
    val orchestrationService: OrchestrationService by lazy {
        // Its repository is built inline and not shared with any other member.
        OrchestrationService(OrchestrationRepository(db))
    }

    /** Mental-thinking records, their search, and agents' permissions on them. */
    val mentalThinkingService: MentalThinkingService by lazy { MentalThinkingService(db) }
    /**
     * Built independently of mentalThinkingService; both sit on the same db.
     */
    val permissionService: PermissionService by lazy { PermissionService(db) }
    /**
     * One pointer repository is shared by context assembly and compaction, so both work on the
     * same instance.
     */
    private val activeContextPointerRepository by lazy { ActiveContextPointerRepository(db) }
    val contextAssemblyService: ContextAssemblyService by lazy {
        ContextAssemblyService(activeContextPointerRepository)
    }
    /**
     * Uses the same activeContextPointerRepository instance as contextAssemblyService.
     */
    val compactionService: CompactionService by lazy {
        CompactionService(activeContextPointerRepository)
    }
    // --- security ---
    /** Hash-chained security audit log. */
    val securityAuditService: SecurityAuditService by lazy { SecurityAuditService(db) }

    /** Version of the compiled security policy; approvals bind to it. */
    val securityPolicyVersion: String = "sec-1.0"

    /**
     * Entra bearer-token validation when `EntraIdConfig.fromEnv` is configured, else null; the
     * human's application tenants are its effective memberships in hosted mode, where the tenant
     * resolver asks for them.
     */
    val authIdentityProvider: AuthIdentityProvider? by lazy {
        // When fromEnv returns null the provider stays null. Locally the provider gets no
        // application-tenant lookup. In hosted mode the lookup reads effective memberships each
        // time the provider calls it.
        EntraIdConfig.fromEnv()?.let { config ->
            if (!hostedMode) return@let EntraJwtIdentityProvider(config)
            EntraJwtIdentityProvider(config, applicationTenants = { id ->
                tenantMembershipRepository.effectiveMembershipsFor(id).map { it.tenantExternalId }
            })
        }
    }

    /** Founder HQ browser sign-in settings, or null when not configured. */
    val founderHqAuthConfig: FounderHqAuthConfig? by lazy { FounderHqAuthConfig.fromEnv() }

    /**
     * Shared by the identity provider's lookup, the tenant resolvers and Founder HQ provisioning.
     */
    val tenantMembershipRepository: TenantMembershipRepository by lazy {
        TenantMembershipRepository(db)
    }
    /**
     * The same store instance goes to the policy engine and to multiAgentGuard, so both see the
     * same bindings.
     */
    val approvalBindingStore: ApprovalBindingStore by lazy { InMemoryApprovalBindingStore() }
    val killSwitchRegistry: KillSwitchRegistry by lazy { KillSwitchRegistry(db) }
    /**
     * Approvals are checked against securityPolicyVersion, and killSwitchRegistry serves as the
     * freeze checker.
     */
    val deterministicPolicyEngine: DeterministicPolicyEngine by lazy {
        DeterministicPolicyEngine(
            approvalBindingStore, securityPolicyVersion, freezeChecker = killSwitchRegistry,
        )
    }
    /**
     * Shares the policy engine and approvalBindingStore instances above.
     */
    val multiAgentGuard: MultiAgentGuard by lazy {
        MultiAgentGuard(deterministicPolicyEngine, approvalBindingStore)
    }

    /** Durable tenant resolution in hosted mode; locally the token's memberships are used. */
    val productionTenantResolver: ProductionTenantResolver? by lazy {
        // Null locally, so callers must handle the absence of a resolver.
        if (hostedMode) ProductionTenantResolver(tenantMembershipRepository) else null
    }

    /** Founder HQ access: the "colter-hq" application tenant (hosted) or the caller's own (local). */
    val hqAccessAuthorizer: HqAccessAuthorizer by lazy {
        // The hosted branch builds its own ProductionTenantResolver instead of reusing
        // productionTenantResolver; both read the same repository.
        if (hostedMode) {
            HqAccessAuthorizer.hosted(
                ProductionTenantResolver(tenantMembershipRepository),
                FOUNDER_HQ_TENANT, securityAuditService, securityPolicyVersion,
            )
        } else {
            // The local branch takes no resolver, audit service or policy version.
            HqAccessAuthorizer.local()
        }
    }

    /** Secrets: the OS keychain where it is reachable, else process memory. */
    val credentialStore: SecureCredentialStore by lazy {
        // Availability is checked once, at first access; the choice then holds for the life of the
        // process.
        DefaultKeychainStore().takeIf { it.isAvailable }
            ?: InMemoryCredentialStore()
    }

    private const val FOUNDER_HQ_TENANT = "colter-hq"

    /**
     * Turns both outcomes of fromEnv into distinct error codes: a thrown error becomes
     * CONFIG_INVALID with its message, or "invalid" when it has none, and a null result becomes
     * CONFIG_MISSING.
     */
    private fun founderHqConfigOrThrow(): FounderHqAuthConfig = try {
        FounderHqAuthConfig.fromEnv()
    } catch (e: Exception) {
        throw HostedIdentityConfigurationException("FOUNDER_HQ_CONFIG_INVALID", e.message ?: "invalid")
    } ?: throw HostedIdentityConfigurationException(
        "FOUNDER_HQ_CONFIG_MISSING", "Founder HQ tenant, client id and scope must be set",
    )

    /** Hosted start-up: the Entra API settings and Founder HQ settings must be set and pinned. */
    fun requireHostedIdentityConfiguration() {
        // Entra is checked first, so its missing settings are reported even when the Founder HQ
        // settings are missing too.
        val entra = EntraIdConfig.fromEnv()
            ?: throw HostedIdentityConfigurationException(
                "ENTRA_CONFIG_MISSING", "Entra tenant, API client id and Founder HQ client id must be set",
            )
        // Runs only after both configurations have loaded; the validator then checks how the two
        // relate.
        validateHostedIdentityConfiguration(entra, founderHqConfigOrThrow())
    }

    /**
     * Hosted start-up: provisions the Founder HQ application tenant and its owner's membership
     * (`COLTER_FOUNDER_HQ_OWNER_OBJECT_ID`, the founder's Entra object id), then audits it.
     */
    fun provisionHostedFounderHqMembership() {
        // All configuration is checked before any write, so a missing owner id leaves the database
        // untouched.
        val founder = founderHqConfigOrThrow()
        val ownerId = System.getenv("COLTER_FOUNDER_HQ_OWNER_OBJECT_ID")?.takeIf { it.isNotBlank() }
            ?: throw HostedIdentityConfigurationException(
                "FOUNDER_HQ_OWNER_MISSING", "Founder HQ owner object id must be set",
            )
        // One timestamp is used for every row written in this run.
        val now = Clock.System.now()
        val repo = tenantMembershipRepository
        // The tenant, principal and membership writes all run inside one db.transaction call.
        db.transaction {
            // An existing tenant row is left as it is, so its name, Entra tenant and status are
            // not overwritten on later starts.
            if (repo.findTenantForProvisioning(FOUNDER_HQ_TENANT) == null) {
                repo.upsertTenant(
                    ProvisionedTenant(
                        FOUNDER_HQ_TENANT, "Founder HQ", founder.tenantId, now,
                        ProvisionedTenantStatus.ACTIVE,
                    ),
                )
            }
            // The principal is upserted on every run, so each start re-asserts it with the current
            // Entra tenant.
            repo.upsertPrincipal(ownerId, founder.tenantId, "Founder", now)
            // Keeps the original createdAt of an existing Founder HQ membership. For example, a
            // first run at T1 writes createdAt T1; a restart at T2 writes createdAt T1 and
            // updatedAt T2.
            val since = repo.membershipsFor(ownerId).firstOrNull { it.tenantExternalId == FOUNDER_HQ_TENANT }?.createdAt
            // Role OWNER, status ACTIVE and ceiling L4 are written on every run, so changed values
            // are restored at the next start.
            repo.upsertMembership(
                TenantMembership(
                    userId = ownerId, tenantExternalId = FOUNDER_HQ_TENANT,
                    roles = listOf(HumanRole.OWNER),
                    status = MembershipStatus.ACTIVE,
                    autonomyCeiling = AutoLevel.L4,
                    createdAt = since ?: now, updatedAt = now,
                ),
            )
        }
        // The audit runs after the transaction, so the membership is already stored if it fails.
        // Only SQLException becomes FOUNDER_HQ_AUDIT_UNAVAILABLE; any other exception propagates
        // unchanged.
        try {
            securityAuditService.record(
                SecurityAuditType.ROLE_CHANGE, FOUNDER_HQ_TENANT, ownerId,
                action = "founder_hq.provision", subjectId = ownerId, policyVersion = securityPolicyVersion,
                result = AuditResult.SUCCESS, detail = "Founder HQ owner membership provisioned",
                recordedAt = Instant.now(),
            )
        } catch (e: SQLException) {
            // The cause is not attached; safeDetail records that the membership exists without an
            // audit entry.
            throw HostedIdentityConfigurationException(
                "FOUNDER_HQ_AUDIT_UNAVAILABLE", "Founder HQ provisioning could not be audited",
                safeDetail = "owner membership of $FOUNDER_HQ_TENANT is provisioned but has no audit record",
            )
        }
    }
    // --- ops ---
    /** Local backups of the SQLite store, under `<dataDir>/backups`. */
    val backupService: BackupService by lazy {
        // The backup directory is placed under dataDir whatever the mode.
        BackupService(db, File(dataDir, "backups"))
    }
    /**
     * Shared with operationalHealthService.
     */
    val executiveRepository: ExecutiveRepository by lazy { ExecutiveRepository(db) }
    private val opsNotificationRepository by lazy { OpsNotificationRepository(db) }
    private val opsIncidentRepository by lazy { OpsIncidentRepository(db) }
    /**
     * Names model, connection, connector, approval, policy, wallet, audit, backup and executive
     * members, so its first access builds all of them and their own dependencies.
     */
    val operationalHealthService: OperationalHealthService by lazy {
        OperationalHealthService(
            db, modelRegistry, connectionService, connectorRegistry, approvalService, killSwitchRegistry,
            denialOfWalletService, securityAuditService, backupService, executiveRepository,
            opsNotificationRepository, opsIncidentRepository, OpsComponentCheckRepository(db),
        )
    }
    /**
     * ModelEconomicsService is created here over the commercial ledger and is not shared with any
     * other member.
     */
    val operationsQueryService: OperationsQueryService by lazy {
        OperationsQueryService(
            OpsReleaseRepository(db), backupService,
            ModelEconomicsService(commercialLedgerRepository),
            denialOfWalletService, securityAuditService,
        )
    }
    /**
     * The notification and incident services use the same repository instances given to
     * operationalHealthService.
     */
    val opsNotificationService: OpsNotificationService by lazy { OpsNotificationService(opsNotificationRepository) }
    val opsSupportService: OpsSupportService by lazy { OpsSupportService(db) }
    val opsIncidentService: OpsIncidentService by lazy { OpsIncidentService(opsIncidentRepository) }
    /**
     * Takes no dependencies from this object.
     */
    val hqReadService: HqReadService by lazy { HqReadService() }
    /**
     * Its repository is built inline and not shared with any other member.
     */
    val liveObserveService: LiveObserveService by lazy {
        LiveObserveService(LiveObserveRepository(db))
    }
    /**
     * Each of these takes db directly and is created only on first access.
     */
    val nettstayShadowService: NettstayShadowService by lazy { NettstayShadowService(db) }
    val colterOperatingService: ColterOperatingService by lazy { ColterOperatingService(db) }
    /** Founder HQ billing client of the control plane at `COLTER_CP_BASE_URL`. */
    val cpBillingClient: ControlPlaneBillingClient by lazy {
        // Only cpBaseUrl is taken from the environment configuration, read once at first access.
        ControlPlaneBillingClient(EntraHostConfig.fromEnvironment().cpBaseUrl)
    }
    /**
     * A plain repository on db.
     */
    val uiPreferencesRepository: UiPreferencesRepository by lazy { UiPreferencesRepository(db) }

    /**
     * Local start-up duty, after the store opens: makes sure the local workspace and user exist
     * and, when `COLTER_DEV_SEED=true` on a development channel, seeds the development fixtures
     * once. Does nothing in hosted mode (the seed SQL is SQLite-only).
     */
    fun runLocalWorkspaceBootstrap() {
        // Returns before touching db in hosted mode, so no local bootstrap runs against the hosted
        // store.
        if (hostedMode) return
        // The process working directory (user.dir) is passed as the workspace path, for the
        // default user id.
        LocalWorkspaceBootstrap.initialize(
            db, ConversationService.DEFAULT_USER_ID, System.getProperty("user.dir"),
        )
    }
    // --- account ---
    /** Licence gate of the signed-in account: licences come from the control plane and must verify against its key. */
    val commercialGate: CommercialGate by lazy { CommercialGate() }

    /** Account sign-in, devices, tenants, invitations and billing against the control plane (`COLTER_CP_BASE_URL`). */
    val accountAuthCoordinator: AccountAuthCoordinator by lazy {
        // Gets its own CIO HttpClient, separate from providerHttpClient, and an AdoptionService
        // built on db and backupService.
        AccountAuthCoordinator(
            credentialStore = credentialStore,
            httpExecutor = KtorHttpExecutor(HttpClient(CIO)),
            adoptionService = AdoptionService(db, backupService),
            commercialGate = commercialGate,
        )
    }
    // --- module ---
    /** Modules, tenants, entitlements, connections, assignments, usage and audit. */
    val moduleRepository: ModuleRepository by lazy { ModuleRepository(db) }
    /**
     * Shares credentialStore with modelRegistry and accountAuthCoordinator.
     */
    val connectionService: ConnectionService by lazy {
        ConnectionService(moduleRepository, credentialStore)
    }
    /** The registered module connectors (demo-crm). */
    val connectorRegistry: ConnectorRegistry by lazy { ConnectorRegistry() }
    /**
     * The control-plane entitlement gate chosen by `COLTER_COMMERCIAL_ENFORCEMENT_MODE` (with
     * `CONTROLPLANE_ENTITLEMENT_URL`/`_TOKEN` for active enforcement); a refused configuration throws.
     */
    val runtimeEntitlementGate: RuntimeEntitlementGate by lazy {
        // Resolved on first access. A refused configuration throws out of the lazy, and the next
        // access tries again.
        CommercialEnforcementGateResolver().resolve(hostedMode).gate
    }
    val accountEntitlementBridge: AccountEntitlementBridge by lazy {
        // Used by capabilityExecutionService's reconcile hook, only in local mode.
        AccountEntitlementBridge(db, moduleRepository)
    }
    val providerAuthService: ProviderAuthService by lazy { ProviderAuthService() }
    val controlPlaneClient: ControlPlaneClient by lazy { ControlPlaneClient() }
    val moduleService: ModuleService by lazy { ModuleService() }
    val commercialCatalogueService: CommercialCatalogueService by lazy { CommercialCatalogueService() }
    /**
     * Like the services just above, it takes no dependencies from this object.
     */
    val customerModuleProjectionService: CustomerModuleProjectionService by lazy {
        CustomerModuleProjectionService()
    }
    val capabilityExecutionService: CapabilityExecutionService by lazy {
        // The reconcile hook acts only in local mode and only for a tenant the module repository
        // knows; otherwise it does nothing. Building this service also builds the connection,
        // connector, approval, auth and entitlement members it names.
        CapabilityExecutionService(
            modules = moduleRepository,
            connections = connectionService,
            // No cloud secret authority is configured, so CLOUD_MANAGED connections are refused.
            cloudSecrets = CloudSecretStore(cloudBacked = false),
            connectorRegistry = connectorRegistry,
            approvals = approvalService,
            operations = OperationRepository(db),
            evidenceRepo = EvidenceRepository(db),
            broadcaster = broadcaster,
            // No trusted provider bases are configured, so every outbound connector call is refused.
            safeHttpClient = KtorSafeHttpClient(emptyMap()),
            authService = providerAuthService,
            runtimeEntitlementGate = runtimeEntitlementGate,
            reconcileEntitlements = { tenantId ->
                if (!hostedMode && moduleRepository.tenantById(tenantId) != null) accountEntitlementBridge.reconcile(tenantId)
            },
        )
    }

    // Commercial ledgers and proofs.
    private val commercialLedgerRepository: CommercialLedgerRepository by lazy { CommercialLedgerRepository(db) }
    /**
     * Shared by finance import, ROI and prospect registry services.
     */
    val commercialRepository: CommercialRepository by lazy { CommercialRepository(db) }
    val companyRealityFinanceService: CompanyRealityFinanceService by lazy {
        CompanyRealityFinanceService(db)
    }
    /**
     * Its repository is built inline and not shared with any other member.
     */
    val commercialProofService: CommercialProofService by lazy {
        CommercialProofService(CommercialProofRepository(db))
    }
    val financeImportService: FinanceImportService by lazy {
        // Shares companyRealityFinanceService with the baseline analysis below.
        FinanceImportService(db, commercialRepository, companyRealityFinanceService)
    }
    val calderBaselineAnalysisService: CalderBaselineAnalysisService by lazy {
        // Built on top of the finance import service, so its first access also builds that
        // service.
        CalderBaselineAnalysisService(financeImportService, companyRealityFinanceService)
    }
    val roiLedgerService: RoiLedgerService by lazy {
        // Uses the same private ledger repository as the model economics in
        // operationsQueryService.
        RoiLedgerService(commercialLedgerRepository, commercialRepository)
    }

    // Acquisition.
    val acquisitionRepository: AcquisitionRepository by lazy { AcquisitionRepository(db) }
    /**
     * Shared by the outreach governor below.
     */
    val prospectRegistryService: ProspectRegistryService by lazy {
        ProspectRegistryService(acquisitionRepository, commercialRepository)
    }
    /** EMAIL is authorised only when the mail channel is configured; no other channel is. */
    val outreachGovernor: OutreachGovernor by lazy {
        // The channel check reads commercialMessagingProvider on each call, which builds it on
        // first use. For example, EMAIL with all three mail variables set gives
        // AVAILABLE_AUTHORISED; EMAIL without them, or any other channel, gives UNAVAILABLE.
        OutreachGovernor(acquisitionRepository, ClaimsDisciplineValidator(), prospectRegistryService) { channel ->
            if (channel == OutreachChannel.EMAIL && commercialMessagingProvider != null) {
                ChannelAuthorisation.AVAILABLE_AUTHORISED
            } else {
                ChannelAuthorisation.UNAVAILABLE
            }
        }
    }
    val acquisitionDashboardService: AcquisitionDashboardService by lazy {
        // Reads the same acquisition repository as the registry and the governor.
        AcquisitionDashboardService(acquisitionRepository)
    }
    val acquisitionExperimentService: AcquisitionExperimentService by lazy {
        AcquisitionExperimentService(acquisitionRepository)
    }
    /**
     * Also built on the shared acquisition repository.
     */
    val legalPackService: LegalPackService by lazy { LegalPackService(acquisitionRepository) }

    /**
     * The cPanel mail channel, when `COLTER_MAIL_ADDRESS`, `COLTER_MAIL_SMTP_HOST` and
     * `COLTER_MAIL_IMAP_HOST` are set (ports `COLTER_MAIL_SMTP_PORT`, default 465 over TLS, and
     * `COLTER_MAIL_IMAP_PORT`, default 993); its password is `COLTER_MAIL_PASSWORD`.
     */
    val commercialMessagingProvider: VerpexCpanelMessagingProvider? by lazy {
        // A blank value counts as unset.
        fun env(name: String) = System.getenv(name)?.takeIf { it.isNotBlank() }
        // If any of the three required variables is missing, the provider is null, and the lazy
        // caches that null for the life of the process.
        val address = env("COLTER_MAIL_ADDRESS") ?: return@lazy null
        val smtpHost = env("COLTER_MAIL_SMTP_HOST") ?: return@lazy null
        val imapHost = env("COLTER_MAIL_IMAP_HOST") ?: return@lazy null
        // identityId is the part of the address before '@', or the whole value when it has no '@'.
        // A non-numeric port falls back to its default; for example, an SMTP port of "abc" gives
        // 465.
        VerpexCpanelMessagingProvider.fromConfig(
            ChannelConnectionConfig(
                identityId = address.substringBefore('@'),
                mailboxAddress = address,
                fromDisplayName = env("COLTER_MAIL_FROM_NAME") ?: address,
                smtpHost = smtpHost,
                smtpPort = env("COLTER_MAIL_SMTP_PORT")?.toIntOrNull() ?: 465,
                smtpTransport = MailTransport.SMTP_TLS,
                imapHost = imapHost,
                imapPort = env("COLTER_MAIL_IMAP_PORT")?.toIntOrNull() ?: 993,
                imapTransport = MailTransport.IMAP_TLS,
            ),
            EnvironmentSecretsProvider("COLTER_MAIL_PASSWORD"),
        )
    }

    /**
     * Start-up duties the host leaves to the runtime, run once by main() after the store opens:
     * runs and work sessions cut off by the last stop are marked interrupted, the local workspace
     * is bootstrapped, and the relay loop of an enabled remote registration starts again.
     */
    fun startUp() {
        // Each step reaches its own lazy members, so by this point the store is open. Run recovery
        // comes first, then session recovery, then bootstrap.
        agentResponseRuntime.recoverInterruptedRuns()
        // Goes through the private sessionRepository, the same instance sessionService uses.
        sessionRepository.recoverOnRestart()
        // Has no effect in hosted mode, because of the guard inside runLocalWorkspaceBootstrap.
        runLocalWorkspaceBootstrap()
        // The relay loop starts only when the status is enabled and has a relay endpoint;
        // otherwise nothing starts.
        remoteRuntime.status().takeIf { it.enabled }?.relayEndpoint?.let { remoteRuntime.startOperationLoop(it) }
    }
}
