/*
 * Checks how CommercialEnforcementGateResolver turns the enforcement-mode value and the hosted
 * flag into a mode and a RuntimeEntitlementGate. It also checks which combinations it refuses with
 * a coded CommercialEnforcementConfigurationException. Values come from a map through
 * CommercialEnvironmentValueProvider. The second test starts a local control-plane server and
 * shows the HTTP gate following grants made on that server between calls. This covers
 * entitlements, commercial authorisation and call admission.
 */
package app.host.module

import app.host.module.controlplane.CommercialEnforcementConfigurationException
import app.host.module.controlplane.CommercialEnforcementGateResolver
import app.host.module.controlplane.CommercialEnvironmentValueProvider
import app.host.module.controlplane.HttpControlPlaneEntitlementGate
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallState
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

import stubs.controlplane.ControlPlaneStandIn
import stubs.entra.EntraStandIn

class CommercialEnforcementGateResolverTest {
    /**
     * Each lookup returns the matching pair's value, or null for a name not given, which reads as
     * unset. A name given twice keeps its last value, because toMap overwrites.
     */
    private fun resolver(vararg values: Pair<String, String>) =
        CommercialEnforcementGateResolver(values = CommercialEnvironmentValueProvider { name -> values.toMap()[name] })

    /**
     * Returns only the refusal's code, so each case compares one string.
     */
    private fun refusal(hosted: Boolean, vararg values: Pair<String, String>): String =
        assertFailsWith<CommercialEnforcementConfigurationException> { resolver(*values).resolve(hosted) }.code

    @Test
    fun `legacy is the self-hosted default and the refused configurations throw`() {
        // With nothing set and not hosted, the resolver falls back to legacy compatibility instead
        // of refusing.
        val legacy = resolver().resolve(hostedMode = false)
        assertEquals(CommercialEnforcementMode.LEGACY_COMPATIBILITY, legacy.mode)
        assertIs<LegacyCompatibilityRuntimeEntitlementGate>(legacy.gate)
        // The mode is accepted in lower case and still selects the portal-only gate.
        val portal = resolver("COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "customer_portal_only").resolve(hostedMode = true)
        assertIs<CustomerPortalOnlyRuntimeEntitlementGate>(portal.gate)
        // The portal-only gate denies a runtime capability check outright.
        assertFalse(portal.gate.evaluate("t1", "u1", "m1:x", "c1").allowed)

        // The refusals, in order: hosted mode must name a mode; hosted mode may not use legacy;
        // portal-only needs hosting; an unknown mode name is invalid. Active enforcement with a
        // URL but no token is refused at resolve time.
        assertEquals("COMMERCIAL_ENFORCEMENT_MODE_REQUIRED", refusal(true))
        assertEquals("COMMERCIAL_ENFORCEMENT_LEGACY_DENIED", refusal(true, "COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "LEGACY_COMPATIBILITY"))
        assertEquals("COMMERCIAL_PORTAL_ONLY_HOSTED_REQUIRED", refusal(false, "COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "CUSTOMER_PORTAL_ONLY"))
        assertEquals("COMMERCIAL_ENFORCEMENT_MODE_INVALID", refusal(false, "COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "OFF"))
        assertEquals("CONTROLPLANE_ENTITLEMENT_TOKEN_REQUIRED",
            refusal(true, "COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "ACTIVE_COMMERCIAL_ENFORCEMENT", "CONTROLPLANE_ENTITLEMENT_URL" to "http://127.0.0.1:1"))
    }

    @Test
    fun `active enforcement asks the control plane, which allows only what was granted`() {
        val cp = ControlPlaneStandIn(EntraStandIn()).also { it.start() }
        try {
            // The base URL ends in a slash here and the gate still reaches the server.
            val selection = resolver(
                "COLTER_COMMERCIAL_ENFORCEMENT_MODE" to "ACTIVE_COMMERCIAL_ENFORCEMENT",
                "CONTROLPLANE_ENTITLEMENT_URL" to cp.baseUrl + "/",
                "CONTROLPLANE_ENTITLEMENT_TOKEN" to cp.entitlementToken,
            ).resolve(hostedMode = true)
            val gate = assertIs<HttpControlPlaneEntitlementGate>(selection.gate)
            // Before any grant the gate denies with NOT_ENTITLED. The grant made on the server is
            // seen on the very next evaluation.
            assertEquals("NOT_ENTITLED", gate.evaluate("t1", "acct-1", "m1:records.read", "corr-1").denialReason)
            cp.grantEntitlement("t1", "acct-1", "m1:records.read")
            assertTrue(gate.evaluate("t1", "acct-1", "m1:records.read", "corr-2").allowed)

            val auth = CommercialAuthorizationEvaluateRequest("t1", "acct-1", "t1", "corr-4", "checkout")
            assertEquals(CommercialAuthorizationReasonCode.NOT_ENTITLED, gate.evaluateCommercialAuthorization(auth).reasonCode)
            cp.grantCommercialAuthorization("t1", "acct-1", "checkout")
            assertTrue(gate.evaluateCommercialAuthorization(auth).allowed)

            // Admission takes two steps on the same request. reserveCall is DENIED until admission
            // is granted, then RESERVED, after which beginCall permits invocation.
            val callReq = OperationsCallRequest("t1", "acct-1", "req-1", "digest-1")
            assertEquals(OperationsCallState.DENIED, gate.reserveCall(callReq).state)
            cp.grantCallAdmission("t1", "acct-1")
            assertEquals(OperationsCallState.RESERVED, gate.reserveCall(callReq).state)
            assertTrue(gate.beginCall(callReq).invocationPermitted)

            // A wrong token is refused by the control plane and the gate fails closed.
            val wrongToken = HttpControlPlaneEntitlementGate(cp.baseUrl, { "not-the-token" })
            // The wrong token gives CONTROL_PLANE_ACCESS_DENIED rather than an allow, even though
            // this key was granted above.
            assertEquals("CONTROL_PLANE_ACCESS_DENIED", wrongToken.evaluate("t1", "acct-1", "m1:records.read", "corr-3").denialReason)
        } finally {
            // Stopped in finally so a failing assertion does not leave the server bound.
            cp.stop()
        }
    }
}
