package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.TenantContext

/** Model workload economics read from the model-workload ledger. */
class ModelEconomicsService(private val ledger: CommercialLedgerRepository) {
    /** The tenant's recorded model workloads, oldest first. */
    fun workloads(ctx: TenantContext): List<ModelWorkloadRecord> = ledger.loadModelWorkloads(ctx.tenantId)
}
