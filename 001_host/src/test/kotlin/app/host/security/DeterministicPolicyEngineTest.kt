/*
 * Exercises DeterministicPolicyEngine from the security fixture. classify derives a risk class and
 * an action hash from a proposal. grantApproval admits or rejects a human for a classified action.
 * consumeApproval binds or refuses a granted approval. Engaged kill switches block grants. Each
 * test builds a new SecurityFixture, so approvals and freezes never carry over between tests. The
 * consumption test grants before it consumes, because the consumption checks work against the
 * approval recorded by grantApproval.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalConsumption
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.AuthorityIssuer
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import app.shared.domain.ProposedAction
import kotlinx.datetime.Clock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.minutes

class DeterministicPolicyEngineTest {
    /**
     * The defaults are tenant t1, target doc:1, declared READ_ONLY, reversible and content h1.
     * Each case changes one of them, so exactly one rule accounts for the result.
     */
    private fun proposed(
        type: String,
        target: String = "doc:1",
        declared: ActionRiskClass = ActionRiskClass.READ_ONLY,
        reversible: Boolean = true,
        tenant: String = "t1",
        content: String = "h1",
    ) = ProposedAction(
        executiveId = "axiom", tenantId = tenant, actionType = type, target = target, contentHash = content,
        purpose = "p", reversible = reversible, requestedRiskClass = declared, proposedAt = Clock.System.now(),
    )

    /**
     * The baseline approver that passes every gate. Rejection cases copy it and spoil one field.
     */
    private val owner = human("u1", listOf(HumanRole.OWNER), stepUp = true)

    @Test
    fun `risk classes follow the rules, the declared floor and irreversibility`() {
        val e = SecurityFixture().engine
        assertEquals(ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY, e.classify(proposed("policy-version.bump")).riskClass)
        assertEquals(ActionRiskClass.HIGH_IMPACT, e.classify(proposed("money.move")).riskClass)
        // With the same defaults as the other lines, the external: target is what makes this case
        // differ.
        assertEquals(ActionRiskClass.EXTERNAL_REVERSIBLE, e.classify(proposed("note.create", target = "external:crm")).riskClass)
        assertEquals(ActionRiskClass.MATERIAL_INTERNAL, e.classify(proposed("mandate.change")).riskClass)
        assertEquals(ActionRiskClass.LOW_RISK_INTERNAL, e.classify(proposed("draft.reply")).riskClass)
        assertEquals(ActionRiskClass.READ_ONLY, e.classify(proposed("report.read")).riskClass)
        // A higher declared class wins; a non-reversible action is at least HIGH_IMPACT.
        assertEquals(ActionRiskClass.EXTERNAL_REVERSIBLE, e.classify(proposed("draft.reply", declared = ActionRiskClass.EXTERNAL_REVERSIBLE)).riskClass)
        // draft.reply alone gives LOW_RISK_INTERNAL (two lines up); reversible = false lifts the
        // same type to HIGH_IMPACT.
        assertEquals(ActionRiskClass.HIGH_IMPACT, e.classify(proposed("draft.reply", reversible = false)).riskClass)
        // The hash binds the policy version.
        val other = DeterministicPolicyEngine(InMemoryApprovalBindingStore(), "sec-2.0")
        assertNotEquals(e.classify(proposed("money.move")).actionHash, other.classify(proposed("money.move")).actionHash)
    }

    @Test
    fun `grants need a live session, membership, role authority and a fresh step-up`() {
        val e = SecurityFixture().engine
        // money.move classifies as HIGH_IMPACT (see the first test), a class whose grant checks
        // role and step-up.
        val high = e.classify(proposed("money.move"))
        // The cast makes an unexpected Granted fail the test with ClassCastException instead of
        // passing silently.
        fun reason(h: app.shared.domain.AuthenticatedHuman) =
            (e.grantApproval(high, h) as ApprovalGrantResult.Rejected).reason
        assertEquals(ApprovalRejectionReason.EXPIRED, reason(owner.copy(sessionExpiresAt = Clock.System.now() - 1.minutes)))
        assertEquals(ApprovalRejectionReason.WRONG_TENANT, reason(owner.copy(tenantMemberships = listOf("t2"))))
        // The missing authority of the AUDITOR role is reported as STEP_UP_AUTH_NOT_MET, the same
        // reason as a stale step-up.
        assertEquals(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, reason(owner.copy(roleMemberships = listOf(HumanRole.AUDITOR))))
        // A step-up six minutes old is refused, while the owner's own step-up passes just below.
        assertEquals(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, reason(owner.copy(stepUpAuthAt = Clock.System.now() - 6.minutes)))
        assertIs<ApprovalGrantResult.Granted>(e.grantApproval(high, owner))
        // A class that needs no human approval has no role gate.
        val low = e.classify(proposed("draft.reply"))
        // The same owner with no roles and no step-up still gets a grant for the LOW_RISK_INTERNAL
        // draft.reply.
        assertIs<ApprovalGrantResult.Granted>(e.grantApproval(low, owner.copy(roleMemberships = emptyList(), stepUpAuthAt = null)))
    }

    @Test
    fun `consumption refuses expired, changed and stale approvals`() {
        val e = SecurityFixture().engine
        val action = e.classify(proposed("money.move"))
        // The result is ignored because owner passes every gate, as the previous test shows.
        e.grantApproval(action, owner)
        // Consuming at now + 11 minutes returns EXPIRED, so the validity of an approval granted
        // just now ends before 11 minutes.
        val late = Clock.System.now() + 11.minutes
        assertEquals(ApprovalRejectionReason.EXPIRED, (e.consumeApproval(action, "r", late) as ApprovalConsumption.Rejected).reason)
        // Same type and tenant; only the content hash changes, from h1 to h2.
        val changed = e.classify(proposed("money.move", content = "h2"))
        assertEquals(ApprovalRejectionReason.CONTENT_CHANGED, (e.consumeApproval(changed, "r") as ApprovalConsumption.Rejected).reason)
        // The copy keeps every other field but carries an older policy version. The version check
        // yields STALE_POLICY_VERSION even though the hash differs too.
        val stale = action.copy(policyVersion = "sec-0.9", actionHash = "other")
        assertEquals(ApprovalRejectionReason.STALE_POLICY_VERSION, (e.consumeApproval(stale, "r") as ApprovalConsumption.Rejected).reason)
        // The unchanged action still binds after the three refusals, so a refused consumption
        // leaves the approval usable.
        assertIs<ApprovalConsumption.Bound>(e.consumeApproval(action, "r"))
    }

    @Test
    fun `freezes block the actions of their class and scope`() {
        val f = SecurityFixture()
        val now = Clock.System.now()
        // The approver is always a member of the action's tenant. The helper is true only for
        // KILL_SWITCH_ENGAGED; a grant or any other rejection gives false.
        fun blocked(type: String, tenant: String = "t1", target: String = "doc:1", reversible: Boolean = true): Boolean {
            val a = f.engine.classify(proposed(type, tenant = tenant, target = target, reversible = reversible))
            return (f.engine.grantApproval(a, owner.copy(tenantMemberships = listOf(tenant))) as? ApprovalGrantResult.Rejected)
                ?.reason == ApprovalRejectionReason.KILL_SWITCH_ENGAGED
        }
        // The freeze is scoped to t1; the record it returns supplies the freezeId needed to lift
        // it.
        val tenantFreeze = f.killSwitches.engage(KillSwitch.TENANT_FREEZE, "r", AuthorityIssuer.OPERATOR, listOf("t1"), now)
        assertEquals(true, blocked("report.read"))
        assertEquals(false, blocked("report.read", tenant = "t2"))
        f.killSwitches.lift(tenantFreeze.freezeId, AuthorityIssuer.OPERATOR, "ok", now)
        assertEquals(false, blocked("report.read"))

        // An empty scope list makes this freeze apply in every tenant, which the t2 email.send
        // case confirms.
        f.killSwitches.engage(KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE, "r", AuthorityIssuer.OPERATOR, emptyList(), now)
        assertEquals(true, blocked("email.send", tenant = "t2"))
        // Raised above external by irreversibility, outreach is still external.
        assertEquals(true, blocked("outreach.send", reversible = false))
        // money.move is HIGH_IMPACT but not external, so the external freeze alone does not stop
        // it.
        assertEquals(false, blocked("money.move"))
        f.killSwitches.engage(KillSwitch.PAYMENT_FREEZE, "r", AuthorityIssuer.OPERATOR, emptyList(), now)
        assertEquals(true, blocked("money.move"))
        // The mixed-case Payment.Send is caught by the payment freeze just like money.move.
        assertEquals(true, blocked("Payment.Send"))
    }
}
