/*
 * Opens a SQLite-style host database in a fresh temp directory and checks that each repository
 * reads back exactly what it wrote: conversations with members and message paging, agent runs,
 * modules with tenants and grants, approvals, scope claims and tenant memberships. Every test
 * shares the one `db` of its instance, so tests that need a workspace or agent row seed it first
 * through `seedWorkspaceAndAgent`. Round-trip checks compare whole DTOs with `assertEquals`, so
 * every field written, timestamps included, must come back equal.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.CapabilityGrantDto
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CommercialMetadataDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleVersionDto
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MemberKind
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Each repository family a job rests on reads back, through its own SQL, what it wrote. */
class RepositoryRoundTripTest {
    /**
     * Each instance of the class gets its own directory and `host.db` file, so rows written by one
     * test never show up in another.
     */
    private val db = Database.open(File(Files.createTempDirectory("persistence-repo").toFile(), "host.db").path)
    /**
     * Rebuilt from epoch milliseconds so sub-millisecond digits are dropped, and whole-record
     * `assertEquals` after a read-back does not depend on precision finer than milliseconds.
     */
    private val now = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())

    /** Workspace ws-local with agent a1 (agents are seeded, no repository writes them). */
    private fun seedWorkspaceAndAgent(): ConversationRepository = ConversationRepository(db).also { repo ->
        repo.ensureWorkspace("ws-local", "Local", "/tmp")
        // The `$now` values are interpolated with `Instant.toString`, the ISO-8601 form, the same
        // kind of text the repositories compare and sort on.
        db.withConnection { c ->
            c.createStatement().use {
                it.executeUpdate(
                    "INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, created_at, updated_at) " +
                        "VALUES ('a1', 'ws-local', 'Ada', '#123456', 'r', 'p', '$now', '$now')",
                )
            }
        }
    }

    @Test
    fun `conversations keep members and messages in order, once per idempotency key`() {
        // The returned repository is already bound to `db`, and the workspace and agent `a1` it
        // inserted are what the membership checks below name.
        val repo = seedWorkspaceAndAgent()
        val id = repo.createConversation("k1", ConversationType.GROUP, "Room", listOf("a1"), "u1")
        // A second call with the same idempotency key `k1` returns the first id and ignores the
        // new title and empty member list, so the first creation wins.
        assertEquals(id, repo.createConversation("k1", ConversationType.GROUP, "Other", emptyList(), "u1"))
        // The creator `u1` becomes a member alongside the listed agent, although only `a1` was
        // passed in.
        assertTrue(repo.isMember(id, "a1") && repo.isMember(id, "u1"))
        val first = MessageDto(id = "m1", conversationId = id, authorId = "u1", authorKind = MemberKind.USER, authorName = "U",
            kind = MessageKind.HUMAN, body = "hello there", mentions = listOf("a1"), createdAt = now)
        // `nextSeq` is read before each append, giving 1 for `m1` and then 2 for `m2`;
        // `lastMessageSeq` below confirms the 2.
        repo.appendMessage(first, repo.nextSeq(id))
        repo.appendMessage(first.copy(id = "m2", body = "second", mentions = emptyList()), repo.nextSeq(id))
        // Messages come back oldest first and equal to the DTOs written, mentions included.
        assertEquals(listOf(first, first.copy(id = "m2", body = "second", mentions = emptyList())), repo.listMessages(id))
        // A limit keeps the newest messages; paging back before the oldest of them reaches the rest.
        assertEquals(listOf("m2"), repo.listMessages(id, limit = 1).map { it.id })
        // `beforeSeq = 2` excludes `m2` itself, so with a limit of one the page is `m1`.
        assertEquals(listOf("m1"), repo.listMessages(id, limit = 1, beforeSeq = 2).map { it.id })
        assertEquals(2L, repo.lastMessageSeq(id))
        val other = repo.createConversation("k2", ConversationType.GROUP, "Second", emptyList(), "u1")
        // `ensureUser` for a new user adds them to every existing conversation, both the first one
        // and `other` created just before.
        repo.ensureUser("u2", "Two")
        assertTrue(repo.isMember(id, "u2") && repo.isMember(other, "u2"))
        // Only `m1`'s body contains "hello", so the search matches one message.
        assertEquals(listOf("m1"), repo.searchMessages("hello").map { it.id })
        // The lookup is made as member `u1`, and the title is still "Room" because the replayed
        // create did not rename it.
        assertEquals("Room", repo.getConversation(id, "u1")!!.title)
    }

    @Test
    fun `agent runs round-trip with status and partial output`() {
        // No workspace seeding is done here, so the run's conversation `c1` and agent `a1` do not
        // have to exist as rows.
        val repo = AgentRunRepository(db)
        val run = AgentRunDto(id = "r1", conversationId = "c1", agentId = "a1", agentName = "Ada", modelId = "m", modelName = "M",
            isLocal = true, status = AgentRunStatusDto.QUEUED, triggerMessageId = "t1", progress = 0.0, startedAt = now)
        // The second argument is the idempotency key, which `byIdempotencyKey` finds the same run
        // under.
        repo.insert(run, "start-1")
        assertEquals(run, repo.byId("r1"))
        assertEquals(run, repo.byIdempotencyKey("start-1"))
        // Appending partial output also moves the run to STREAMING, and the text and counter read
        // back together as a `PartialState`.
        repo.appendPartial("r1", "par", 1, AgentRunStatusDto.STREAMING)
        assertEquals(AgentRunRepository.PartialState("par", 1), repo.partial("r1"))
        // A streaming run counts as the conversation's active run.
        assertEquals("r1", repo.activeForConversation("c1")?.id)
        repo.updateStatus("r1", AgentRunStatusDto.COMPLETED, 1.0, completedAt = now)
        assertEquals(AgentRunStatusDto.COMPLETED, repo.byId("r1")!!.status)
        // Once the run is COMPLETED it no longer counts as active, so the conversation has none.
        assertNull(repo.activeForConversation("c1"))
    }

    @Test
    fun `modules, tenants and assignments read back with their grants`() {
        // The tenant names workspace `ws-local` and the assignment names agent `a1`, so both are
        // seeded before the module rows are written.
        seedWorkspaceAndAgent()
        val repo = ModuleRepository(db)
        val capability = ModuleCapabilityDto("cap-1", "mod-1", "contacts.read", "Read contacts", write = false)
        repo.createModuleDefinition("mod-1", "crm", "CRM", "d", ModuleCategoryDto.CRM, "acme", ConnectorTypeDto.REST_API,
            ModuleVersionDto(1, 2, 3), ModuleLifecycleDto.DRAFT, CommercialMetadataDto(EntitlementModeDto.FREE, BillingMetricDto.UNLIMITED),
            null, listOf(capability))
        // Publishing reports true for a module that is still a draft.
        assertTrue(repo.publishDraftModuleDefinition("mod-1"))
        val module = repo.moduleDefinitionById("mod-1")!!
        // Lifecycle and declared capabilities are compared as one pair, so a failure shows both
        // values.
        assertEquals(ModuleLifecycleDto.PUBLISHED to listOf(capability), module.lifecycleStatus to module.declaredCapabilities)
        repo.createTenant("t1", "acme", "Acme", "ws-local", isDefault = true)
        // The tenant created with `isDefault = true` is the one `defaultTenant` returns.
        assertEquals("t1", repo.defaultTenant()?.id)
        repo.createAssignment("as-1", "t1", "a1", "mod-1", null, listOf(CapabilityGrantDto("contacts.read", GrantModeDto.READ)))
        assertEquals(listOf(CapabilityGrantDto("contacts.read", GrantModeDto.READ)), repo.assignment("t1", "a1", "mod-1")?.grants)
        // Lookups by assignment id are scoped to a tenant, so the right id under another tenant's
        // id finds nothing.
        assertNull(repo.assignmentById("other-tenant", "as-1"))
    }

    @Test
    fun `an approval is decided once and scope claims turn active only when told`() {
        val approvals = ApprovalRequestRepository(db)
        // A new request starts open, which is why `listOpen` returns it.
        approvals.insert("ap-1", "TOOL", "target-1", null, "agent-1", "run rm")
        assertEquals(listOf("ap-1"), approvals.listOpen().map { it.id })
        assertTrue(approvals.decide("ap-1", ApprovalStateDto.APPROVED, "u1", "ok"))
        // A second decision is refused and returns false, leaving the first state, decider and
        // reason in place, as the next lines check.
        assertFalse(approvals.decide("ap-1", ApprovalStateDto.REJECTED, "u1", "late"))
        val decided = approvals.find("ap-1")!!
        assertEquals(Triple(ApprovalStateDto.APPROVED, "u1", "ok"), Triple(decided.state, decided.decidedBy, decided.decisionReason))

        val claims = ScopeClaimRepository(db)
        claims.insert("sc-1", "r1", null, null, null, ClaimTypeDto.FILE, ClaimModeDto.EXCLUSIVE, "/src/a.kt", "edit")
        // A claim is inserted as REQUESTED, whatever its mode.
        assertEquals(ScopeClaimStatusDto.REQUESTED, claims.find("sc-1")!!.status)
        // Requested claims are not counted by `findActiveForPath`; the same claim shows up only
        // after `updateStatus` makes it ACTIVE.
        assertEquals(emptyList(), claims.findActiveForPath("/src/a.kt"))
        claims.updateStatus("sc-1", ScopeClaimStatusDto.ACTIVE)
        assertEquals(listOf("sc-1"), claims.findActiveForPath("/src/a.kt").map { it.id })
    }

    @Test
    fun `tenant memberships round-trip and only effective ones count`() {
        val repo = TenantMembershipRepository(db)
        val tenant = ProvisionedTenant("tn-1", "Acme", "entra-1", now, ProvisionedTenantStatus.ACTIVE)
        // The tenant comes back equal to what was upserted, field for field.
        repo.upsertTenant(tenant)
        assertEquals(tenant, repo.findTenant("tn-1"))
        val owner = TenantMembership("u1", "tn-1", listOf(HumanRole.OWNER, HumanRole.AUDITOR), MembershipStatus.ACTIVE, AutoLevel.L2, now, now)
        repo.upsertMembership(owner)
        // The second membership, for `u2`, expired one hour before `now`, which is what the
        // effective checks below rely on.
        repo.upsertMembership(owner.copy(userId = "u2", expiresAt = now - 1.hours))
        // `membershipsFor` filters on the user id, so `u2`'s row is not returned for `u1`.
        assertEquals(listOf(owner), repo.membershipsFor("u1"))
        // Both memberships carry the OWNER role, but only `u1`'s is effective at `now`.
        assertEquals(listOf("u1"), repo.effectiveOwnersForTenant("tn-1", now).map { it.userId })
        // Membership `u2` is expired, so it has no effective memberships at all.
        assertEquals(emptyList(), repo.effectiveMembershipsFor("u2", now))
    }
}
