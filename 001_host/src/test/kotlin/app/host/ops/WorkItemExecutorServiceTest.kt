/*
 * Runs work items through the executor against a real SQLite repository, an in-memory approval
 * store and a fake local model. Items are inserted with raw SQL, executed by a freshly built
 * executor, and then checked in three places: the returned result, the stored work item and the
 * approval binding. The prompts list tells whether the model was called at all.
 */
package app.host.ops

import app.host.executive.ExecutionStateService
import app.host.executive.WorkItemExecutorService
import app.host.executive.WorkItemExecutorService.ExecutionResult
import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.security.InMemoryApprovalBindingStore
import app.shared.contracts.http.NoOpRuntimeEntitlementGate
import app.shared.domain.ApprovalBindingState
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.WorkItemStatus
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class WorkItemExecutorServiceTest {
    private val db = Database.open(File(Files.createTempDirectory("exec").toFile(), "host.db").path)
    private val repository = ExecutiveRepository(db)
    private val approvals = InMemoryApprovalBindingStore()
    /**
     * Collects every prompt the fake model receives, in order.
     */
    private val prompts = mutableListOf<String>()

    /**
     * Local fake model: generate always answers deliverable and records the prompt; stream passes
     * that whole answer as one chunk; image analysis returns an empty string.
     */
    private val adapter = object : ModelAdapter {
        override val provider = ModelProvider.OLLAMA
        override val isLocal = true
        override val supportsVision = false
        override val modelId = "model-local"
        override val modelName = "local"
        override fun generate(prompt: String): String = "deliverable".also { prompts += prompt }
        override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = ""
    }

    /**
     * Inserts a PENDING item for executive axiom whose resolved model id is model-local, the id
     * the fake adapter carries; highRisk is stored as 1 or 0.
     */
    private fun insertItem(id: String, kind: String = "ANALYSIS", highRisk: Boolean = false) = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO work_item(id, executive_id, objective_id, title, description, status, kind, model_budget, " +
                "time_budget_ms, created_at, resolved_model_id, high_risk) VALUES(?, 'axiom', 'obj-1', 'Review', 'Check it', " +
                "'PENDING', ?, '{}', 60000, '2026-01-01T00:00:00Z', 'model-local', ?)",
        ).use { s ->
            s.setString(1, id); s.setString(2, kind); s.setInt(3, if (highRisk) 1 else 0)
            s.executeUpdate()
        }
    }

    /**
     * A new executor per call, so anything carried between calls lives in the repository and the
     * approval store; the model lookup yields the adapter only for its own id and null otherwise.
     */
    private fun executor() = WorkItemExecutorService(
        ExecutionStateService(repository), repository, approvals,
        { modelId -> adapter.takeIf { it.modelId == modelId } }, NoOpRuntimeEntitlementGate(),
    )

    @Test
    fun `a plain work item runs through the model adapter to COMPLETED`() {
        insertItem("wi-1")
        val result = executor().execute(Id("wi-1"), "t1", "u1")
        assertIs<ExecutionResult.Completed>(result)
        assertEquals("deliverable", result.output)
        // Exactly one prompt was sent, and it names the item title.
        assertTrue(prompts.single().contains("Work item: Review"))
        val stored = repository.loadWorkItem(Id("wi-1"))!!
        assertEquals(WorkItemStatus.COMPLETED, stored.status)
        // After one run the worker_run_ids column holds exactly the returned run id as text.
        assertEquals(result.workerRunId.toString(), db.withConnection { c ->
            c.createStatement().executeQuery("SELECT worker_run_ids FROM work_item WHERE id = 'wi-1'").use { it.next(); it.getString(1) }
        })
    }

    @Test
    fun `a high-risk item waits for approval and runs once with the granted approval`() {
        insertItem("wi-2", highRisk = true)
        // The first run parks the item as AWAITING_APPROVAL and returns an approval id, without
        // calling the model.
        val parked = executor().execute(Id("wi-2"), "t1", "u1")
        assertIs<ExecutionResult.AwaitingApproval>(parked)
        assertEquals(WorkItemStatus.AWAITING_APPROVAL, repository.loadWorkItem(Id("wi-2"))!!.status)
        assertTrue(prompts.isEmpty())
        // The grant is simulated by storing a copy of the binding in GRANTED state.
        approvals.store(approvals.find(parked.approvalId)!!.copy(state = ApprovalBindingState.GRANTED))

        // Passing the granted approval id runs the item to completion and marks the binding
        // CONSUMED.
        assertIs<ExecutionResult.Completed>(executor().execute(Id("wi-2"), "t1", "u1", parked.approvalId))
        assertEquals(ApprovalBindingState.CONSUMED, approvals.find(parked.approvalId)!!.state)
        // A consumed approval does not run the item again.
        assertIs<ExecutionResult.AwaitingApproval>(executor().execute(Id("wi-2"), "t1", "u1", parked.approvalId))
    }
}
