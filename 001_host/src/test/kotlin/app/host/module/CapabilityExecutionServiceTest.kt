/*
 * Tests capability invocation inside ModuleTestWorld, opened with use so each world is closed
 * after its test. A request names tenant, module, connection, capability, caller, input and
 * idempotency key. The service either runs the call or refuses it with an error code and status.
 * The tests follow the success path and its evidence, usage and audit rows, and every kind of
 * refusal. They also cover approval with resume, the bridge that turns entitlement sources into a
 * module entitlement, and discovery of allowed capabilities.
 */
package app.host.module

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.OperationStatusDto

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.hours

import kotlinx.datetime.Clock

class CapabilityExecutionServiceTest {
    /**
     * Defaults to a records.read call by agent-1 in t1/m1 on connection c1 with empty input. The
     * default key includes System.nanoTime, so separate calls never replay each other; the
     * correlation id is "corr-" + key, e.g. "corr-idem-1".
     */
    private fun req(
        capability: String = "records.read",
        key: String = "k-${capability}-${System.nanoTime()}",
        tenant: String = "t1",
        module: String = "m1",
        caller: String = "agent-1",
        input: Map<String, String> = emptyMap(),
    ) = InvokeCapabilityRequest(tenant, module, "c1", capability, CallerTypeDto.AGENT, caller, input, key, "corr-$key")

    @Test
    fun `an entitled agent reads demo-crm records and evidence, usage and audit are written`() = runBlocking {
        ModuleTestWorld().use { w ->
            val r = w.service.invoke(req(key = "idem-1"))
            assertTrue(r.ok, r.errorMessage)
            assertEquals(OperationStatusDto.SUCCEEDED, r.status)
            // The demo read yields two items, which also produce two evidence refs and two usage
            // units.
            assertEquals(2, r.outputSummary!!.items.size)
            val evidence = assertNotNull(w.service.evidenceRepo.findById("t1", r.evidenceId!!))
            assertEquals(listOf("demo-record-corr-ide-0", "demo-record-corr-ide-1"), evidence.providerEntityRefs)
            assertEquals(64, evidence.resultHash.length)
            // One usage row with units=2, one unit per returned item, and one CAPABILITY_EXECUTED
            // audit row.
            assertEquals(1, w.db.count("SELECT COUNT(*) FROM module_usage_record WHERE tenant_id=? AND units=2", "t1"))
            assertEquals(1, w.db.count("SELECT COUNT(*) FROM module_audit_record WHERE action='CAPABILITY_EXECUTED'"))
            // The same idempotency key replays the stored operation without running it again.
            assertEquals(r.operationId, w.service.invoke(req(key = "idem-1")).operationId)
            // The replay wrote no second usage row, so the connector was not run again.
            assertEquals(1, w.db.count("SELECT COUNT(*) FROM module_usage_record"))
        }
    }

    @Test
    fun `each missing condition refuses the call before the connector runs`() = runBlocking {
        ModuleTestWorld().use { w ->
            assertEquals(CapabilityErrorDto.ENTITLEMENT_DENIED, w.service.invoke(req(tenant = "nope")).errorCode)
            // agent-2 holds no control-plane grant, so the gate denies it first.
            val gateDenied = w.service.invoke(req(caller = "agent-2"))
            assertEquals(CapabilityErrorDto.ENTITLEMENT_DENIED, gateDenied.errorCode)
            assertTrue(gateDenied.errorMessage!!.contains("NOT_ENTITLED"), gateDenied.errorMessage)
            // Input carrying a secretRef key is rejected as INVALID_INPUT.
            assertEquals(CapabilityErrorDto.INVALID_INPUT, w.service.invoke(req(input = mapOf("secretRef" to "x"))).errorCode)
            w.controlPlane.grantEntitlement("t1", "agent-1", "m1:records.delete")
            // The grant comes first so the call gets past the control-plane gate and is refused
            // for the capability itself.
            assertEquals(CapabilityErrorDto.CAPABILITY_NOT_FOUND, w.service.invoke(req(capability = "records.delete")).errorCode)

            ModuleTestWorld(writeGrant = GrantModeDto.READ).use { readOnly ->
                val write = readOnly.service.invoke(req(capability = "records.write", input = mapOf("name" to "Acme")))
                assertEquals(CapabilityErrorDto.AUTHORITY_DENIED, write.errorCode)
            }

            w.db.sql("UPDATE tenant_module_connection SET health_status='AUTH_EXPIRED' WHERE id='c1'")
            // A connection whose health is AUTH_EXPIRED makes every call fail with
            // CONNECTION_NOT_READY.
            assertEquals(CapabilityErrorDto.CONNECTION_NOT_READY, w.service.invoke(req()).errorCode)

            w.modules.upsertEntitlementFromSource("e1", "t1", "m1", EntitlementModeDto.PAID, EntitlementStatusDto.EXPIRED, null, Clock.System.now(), null)
            val noEntitlement = w.service.invoke(req())
            assertEquals(CapabilityErrorDto.ENTITLEMENT_DENIED, noEntitlement.errorCode)
            // An expired paid entitlement is refused at the gate, with status GATE_DENIED.
            assertEquals(OperationStatusDto.GATE_DENIED, noEntitlement.status)
            // None of the refused calls in this world wrote evidence.
            assertEquals(0, w.db.count("SELECT COUNT(*) FROM module_operation_evidence"))
        }
    }

    @Test
    fun `an approval-required write waits, refuses self-approval and runs after another person approves`() = runBlocking {
        ModuleTestWorld().use { w ->
            val waiting = w.service.invoke(req(capability = "records.write", input = mapOf("name" to "Acme")))
            // A write needing approval is not ok; it returns WAITING_APPROVAL and the id of the
            // approval to decide.
            assertFalse(waiting.ok)
            assertEquals(OperationStatusDto.WAITING_APPROVAL, waiting.status)
            val approvalId = waiting.approvalId!!
            // Undecided: the operation keeps waiting.
            assertEquals(OperationStatusDto.WAITING_APPROVAL, w.service.resumeAfterApproval("t1", waiting.operationId).status)

            // Approved by founder-1, who is not the calling agent-1.
            w.approvals.decide(approvalId, DecideApprovalRequest("APPROVED"), "founder-1")
            val done = w.service.resumeAfterApproval("t1", waiting.operationId)
            assertTrue(done.ok, done.errorMessage)
            // The written record's name echoes the input, "Acme".
            assertEquals("Acme", done.outputSummary!!.items.single()["name"])
            // A second resume replays the stored outcome.
            assertEquals(OperationStatusDto.SUCCEEDED, w.service.resumeAfterApproval("t1", waiting.operationId).status)

            val selfApproved = w.service.invoke(req(capability = "records.write", input = mapOf("name" to "B")))
            // The caller approves its own request; resume then refuses it as AUTHORITY_DENIED.
            w.approvals.decide(selfApproved.approvalId!!, DecideApprovalRequest("APPROVED"), "agent-1")
            val refused = w.service.resumeAfterApproval("t1", selfApproved.operationId)
            assertEquals(CapabilityErrorDto.AUTHORITY_DENIED, refused.errorCode)
        }
    }

    @Test
    fun `reconcile turns the tenant's entitlement sources into its module entitlement`() {
        ModuleTestWorld().use { w ->
            val bridge = AccountEntitlementBridge(w.db, w.modules)
            val now = Clock.System.now()
            // An ACTIVE subscription source whose window runs from an hour ago to an hour ahead.
            w.db.sql(
                "INSERT INTO tenant_entitlement_source(id, tenant_id, module_id, source_type, source_id, status, starts_at, expires_at, created_at, updated_at) VALUES('s1','t1','m1','SUBSCRIPTION','sub-1','ACTIVE',?,?,?,?)",
                (now - 1.hours).toString(), (now + 1.hours).toString(), now.toString(), now.toString(),
            )
            bridge.reconcile("t1")
            val active = w.modules.entitlement("t1", "m1")!!
            assertEquals(EntitlementStatusDto.ACTIVE, active.status)
            // The entitlement's validUntil takes the source's expires_at, now + 1 hour.
            assertEquals((now + 1.hours).toString(), active.validUntil.toString())
            w.db.sql("UPDATE tenant_entitlement_source SET status='CANCELLED' WHERE id='s1'")
            bridge.reconcile("t1")
            // Once the only source is CANCELLED, the next reconcile marks the entitlement EXPIRED.
            assertEquals(EntitlementStatusDto.EXPIRED, w.modules.entitlement("t1", "m1")!!.status)
        }
    }

    @Test
    fun `discover lists the capabilities the gate and grants allow, sorted`() = runBlocking {
        ModuleTestWorld().use { w ->
            val all = w.service.discover("t1", "agent-1", CallerTypeDto.AGENT)
            // agent-1 sees both of m1's allowed capabilities in key order.
            assertEquals(listOf("records.read", "records.write"), all.capabilities.map { it.capabilityKey })
            // agent-2 has no control-plane grant, so discovery returns nothing.
            assertEquals(emptyList(), w.service.discover("t1", "agent-2", CallerTypeDto.AGENT).capabilities)
        }
    }
}
