/*
 * Resolves the tenant in one consistent read of the membership store, then checks the principal's
 * Entra binding, narrows the candidate memberships, and validates the one chosen tenant. resolve
 * wraps the whole check and turns any SQLException into a denial; resolveFromStore returns at the
 * first rule that fails, with a specific reason.
 */
package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.ResolvedTenantContext
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.sql.SQLException

/**
 * Resolves the application tenant a signed-in human acts in from the durable membership store:
 * the human must be bound to the token's Entra tenant, the tenant must be ACTIVE and belong to
 * that Entra tenant, and the human must hold an effective membership there. Without a selected
 * tenant the human's only such membership is used. A store failure is reported as
 * [TenantDenialReason.MEMBERSHIP_UNAVAILABLE], never as a missing membership.
 */
class ProductionTenantResolver(private val memberships: TenantMembershipRepository) {

    fun resolve(
        humanId: String,
        entraTenantId: String,
        selectedTenantExternalId: String?,
        evaluatedAt: Instant = Clock.System.now(),
    ): TenantContextResolution = try {
        // All lookups below run inside one consistentRead call, so they read the store together.
        memberships.consistentRead { resolveFromStore(humanId, entraTenantId, selectedTenantExternalId, evaluatedAt) }
    } catch (e: SQLException) {
        TenantContextResolution.Denied(TenantDenialReason.MEMBERSHIP_UNAVAILABLE, "membership store unavailable")
    }

    private fun resolveFromStore(
        humanId: String,
        entraTenantId: String,
        selected: String?,
        now: Instant,
    ): TenantContextResolution {
        // A blank Entra tenant id is refused before any membership is read.
        if (entraTenantId.isBlank() || entraTenantId !in memberships.entraTenantIdsForPrincipal(humanId)) {
            return denied(TenantDenialReason.IDENTITY_TENANT_MISMATCH, "principal is not bound to the identity tenant")
        }
        // With a selection, only memberships in that tenant are kept. Without one and with two or
        // more, only those whose tenant is active and in this Entra tenant are kept, so a stale
        // membership elsewhere does not force a selection. Example: memberships in A, active and
        // in the same Entra tenant, and B, suspended, leave only A.
        val candidates = memberships.effectiveMembershipsFor(humanId, now)
            .filter { selected == null || it.tenantExternalId == selected }
            .let { all ->
                if (selected != null || all.size < 2) all
                else all.filter { m ->
                    memberships.findTenant(m.tenantExternalId)
                        ?.let { t -> t.status == ProvisionedTenantStatus.ACTIVE && t.entraTenantId == entraTenantId } == true
                }
            }
        // Covers both no membership at all and a selection that matches none.
        if (candidates.isEmpty()) {
            return denied(TenantDenialReason.NO_MEMBERSHIP, "no effective membership${selected?.let { " in $it" }.orEmpty()}")
        }
        // Several remain after narrowing, for example two active tenants in the same Entra tenant,
        // so the caller must select one.
        val membership = candidates.singleOrNull()
            ?: return denied(TenantDenialReason.NO_MEMBERSHIP, "several memberships; a tenant must be selected")
        // Checked again here because a selected or single membership skipped the narrowing filter.
        val tenant = memberships.findTenant(membership.tenantExternalId)
            ?: return denied(TenantDenialReason.TENANT_NOT_FOUND, "tenant ${membership.tenantExternalId} is not provisioned")
        if (tenant.status != ProvisionedTenantStatus.ACTIVE) {
            return denied(TenantDenialReason.TENANT_NOT_ACTIVE, "tenant ${tenant.externalId} is ${tenant.status}")
        }
        if (tenant.entraTenantId != entraTenantId) {
            return denied(TenantDenialReason.IDENTITY_TENANT_MISMATCH, "tenant ${tenant.externalId} belongs to another identity tenant")
        }
        // Roles come from the membership, not from the tenant.
        return TenantContextResolution.Resolved(ResolvedTenantContext(tenant.externalId, membership.roles))
    }

    private fun denied(reason: TenantDenialReason, detail: String) = TenantContextResolution.Denied(reason, detail)
}
