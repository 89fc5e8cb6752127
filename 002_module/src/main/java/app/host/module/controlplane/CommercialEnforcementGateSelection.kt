/*
 * Holds one commercial enforcement mode together with one runtime entitlement gate as a single
 * value.
 */
package app.host.module.controlplane

import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.RuntimeEntitlementGate

internal data class CommercialEnforcementGateSelection(
    val mode: CommercialEnforcementMode,
    val gate: RuntimeEntitlementGate,
)
