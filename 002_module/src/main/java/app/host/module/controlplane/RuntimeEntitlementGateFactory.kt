/*
 * Builds a runtime entitlement gate from a base URL and a bearer-token function that may return
 * null.
 */
package app.host.module.controlplane

import app.shared.contracts.http.RuntimeEntitlementGate

fun interface RuntimeEntitlementGateFactory {
    fun create(baseUrl: String, bearerTokenProvider: () -> String?): RuntimeEntitlementGate
}
