/*
 * Builds fixtures for remote-layer tests: a throwaway SQLite database and a
 * RemoteOperationDispatcher whose services all run over that one database. The caller creates the
 * database with tempDatabase first and passes it, with a broadcaster, to hostDispatcher.
 * hostDispatcher creates the shared repositories and the model registry once and hands the same
 * instances to every service that needs them. As a result, data written through one service can be
 * read back through another within a test.
 */
package app.host.remote

import app.host.agent.AgentService
import app.host.attachment.AttachmentService
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PermissionService
import app.host.orchestration.OrchestrationService
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.OrchestrationRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.SessionRepository
import app.host.provider.ModelRegistry
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.security.InMemoryCredentialStore
import app.host.session.ApprovalService
import app.host.session.CommitCheckpointService
import app.host.session.SessionService
import app.host.session.WorktreeService
import app.host.skill.SkillService
import java.io.File
import java.nio.file.Files

/** A fresh SQLite database in a temp directory. */
fun tempDatabase(): Database = Database.open(File(Files.createTempDirectory("remote").toFile(), "host.db").path)

/** The remote dispatcher over the host's real services on [db], as HostRuntime wires it. */
fun hostDispatcher(db: Database, broadcaster: RealtimeBroadcaster): RemoteOperationDispatcher {
    // This single ConversationRepository goes to ConversationService, AgentService and
    // AttachmentService, so all three read and write the same conversations.
    val conversations = ConversationRepository(db)
    val assignments = ModelAssignmentRepository(db)
    // The registry is built once and passed both to AgentService and as the dispatcher's models,
    // next to the same assignments repository, so agents and remote model operations see one set
    // of providers and assignments.
    val models = ModelRegistry(ProviderRepository(db), assignments, InMemoryCredentialStore(), ModelRegistry.providerHttpClient())
    // Each remaining service gets its own repository or the raw database. AttachmentService stores
    // its files under a second temp directory, separate from the one that holds host.db.
    return RemoteOperationDispatcher(
        conversations = ConversationService(conversations, broadcaster),
        orchestration = OrchestrationService(OrchestrationRepository(db)),
        sessions = SessionService(SessionRepository(db)),
        worktrees = WorktreeService(db),
        agents = AgentService(db, conversations, models, assignments),
        skills = SkillService(db),
        approvals = ApprovalService(ApprovalRequestRepository(db)),
        checkpoints = CommitCheckpointService(db),
        mentalThinking = MentalThinkingService(db),
        permissions = PermissionService(db),
        attachments = AttachmentService(AttachmentRepository(db), conversations, broadcaster, Files.createTempDirectory("att").toString()),
        models = models,
        modelAssignments = assignments,
    )
}
