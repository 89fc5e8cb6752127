/*
 * Chooses the runtime entitlement gate from the enforcement mode read through a
 * CommercialEnvironmentValueProvider. resolve parses the mode, checks it against hosted mode, then
 * builds the matching gate. Every misconfiguration throws
 * CommercialEnforcementConfigurationException with its own code. Active enforcement builds its
 * gate through the injectable factory, passing a token lambda that rereads the provider on each
 * call.
 */
package app.host.module.controlplane

import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate
import app.shared.contracts.http.RuntimeCommercialAuthorizationGate

/** Resolves the entitlement gate according to the configured commercial enforcement mode. */
internal class CommercialEnforcementGateResolver(
  private val values: CommercialEnvironmentValueProvider = SystemCommercialEnvironmentValueProvider,
  private val activeGateFactory: RuntimeEntitlementGateFactory = RuntimeEntitlementGateFactory { baseUrl, tokenProvider ->
    HttpControlPlaneEntitlementGate(baseUrl, tokenProvider)
  },
) {
  fun resolve(hostedMode: Boolean): CommercialEnforcementGateSelection {
    // Missing or blank values give null, while a non-blank unknown value throws in parseMode
    // instead of falling back.
    val configuredMode =
      values.value(ENFORCEMENT_MODE)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let(::parseMode)
    // Hosted mode needs an explicit mode, so the LEGACY_COMPATIBILITY fallback below only applies
    // outside hosted mode.
    if (hostedMode && configuredMode == null) {
      throw CommercialEnforcementConfigurationException(
        "COMMERCIAL_ENFORCEMENT_MODE_REQUIRED",
        "$ENFORCEMENT_MODE must be explicitly configured in hosted mode",
      )
    }
    // Outcomes: an unset mode outside hosted mode gives legacy, CUSTOMER_PORTAL_ONLY is hosted
    // only, LEGACY_COMPATIBILITY is non-hosted only, and active enforcement works in both.
    return when (configuredMode ?: CommercialEnforcementMode.LEGACY_COMPATIBILITY) {
      CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT -> {
        val baseUrl = requiredValue(CONTROLPLANE_ENTITLEMENT_URL, "CONTROLPLANE_ENTITLEMENT_URL_REQUIRED")
        // The token must be present now even though this value is discarded, because the gate
        // reads it later through the lambda.
        requiredValue(CONTROLPLANE_ENTITLEMENT_TOKEN, "CONTROLPLANE_ENTITLEMENT_TOKEN_REQUIRED")
        // Blank tokens become null at read time, so a token cleared after resolve reaches the gate
        // as null.
        val gate = activeGateFactory.create(baseUrl) {
          values.value(CONTROLPLANE_ENTITLEMENT_TOKEN)?.takeIf { it.isNotBlank() }
        }
        // The factory's gate must also implement RuntimeCommercialAuthorizationGate, or resolution
        // fails.
        if (gate !is RuntimeCommercialAuthorizationGate)
          throw CommercialEnforcementConfigurationException(
            "COMMERCIAL_AUTHORIZATION_GATE_REQUIRED",
            "Active commercial enforcement requires a RuntimeCommercialAuthorizationGate",
          )
        CommercialEnforcementGateSelection(CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT, gate)
      }
      CommercialEnforcementMode.CUSTOMER_PORTAL_ONLY -> {
        if (!hostedMode)
          throw CommercialEnforcementConfigurationException(
            "COMMERCIAL_PORTAL_ONLY_HOSTED_REQUIRED",
            "$ENFORCEMENT_MODE=CUSTOMER_PORTAL_ONLY is permitted only in hosted mode",
          )
        CommercialEnforcementGateSelection(
          CommercialEnforcementMode.CUSTOMER_PORTAL_ONLY,
          CustomerPortalOnlyRuntimeEntitlementGate(),
        )
      }
      CommercialEnforcementMode.LEGACY_COMPATIBILITY -> {
        if (hostedMode)
          throw CommercialEnforcementConfigurationException(
            "COMMERCIAL_ENFORCEMENT_LEGACY_DENIED",
            "$ENFORCEMENT_MODE=LEGACY_COMPATIBILITY is not permitted in hosted mode",
          )
        CommercialEnforcementGateSelection(
          CommercialEnforcementMode.LEGACY_COMPATIBILITY,
          LegacyCompatibilityRuntimeEntitlementGate(),
        )
      }
    }
  }

  // Matches enum names case-insensitively, so "customer_portal_only" resolves to
  // CUSTOMER_PORTAL_ONLY, and the error lists every valid name.
  private fun parseMode(value: String): CommercialEnforcementMode =
    CommercialEnforcementMode.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
      ?: throw CommercialEnforcementConfigurationException(
        "COMMERCIAL_ENFORCEMENT_MODE_INVALID",
        "$ENFORCEMENT_MODE must be one of ${CommercialEnforcementMode.entries.joinToString { it.name }}",
      )

  // Returns the trimmed value; null, empty or whitespace-only values throw with the given code.
  private fun requiredValue(name: String, code: String): String =
    values.value(name)?.trim()?.takeIf { it.isNotBlank() }
      ?: throw CommercialEnforcementConfigurationException(code, "$name must be configured for active commercial enforcement")

  companion object {
    const val ENFORCEMENT_MODE = "COLTER_COMMERCIAL_ENFORCEMENT_MODE"
    const val CONTROLPLANE_ENTITLEMENT_URL = "CONTROLPLANE_ENTITLEMENT_URL"
    const val CONTROLPLANE_ENTITLEMENT_TOKEN = "CONTROLPLANE_ENTITLEMENT_TOKEN"
  }
}
