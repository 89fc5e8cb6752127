/*
 * Checks that control-plane entitlement and commercial authorization responses echo the caller's
 * tenant, correlation and account identifiers. Each response must also report active commercial
 * enforcement, carry schema version 1 or later, and keep its allow flag consistent with its denial
 * detail. Each check returns a plain Boolean, so any single mismatch makes the response count as
 * unsafe.
 */
package app.host.module.controlplane

import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateEvaluateResponse

internal fun isSafeEntitlementResponse(
  response: EntitlementGateEvaluateResponse,
  tenantId: String,
  accountId: String,
  subjectKey: String,
  correlationId: String,
): Boolean {
  val tierPresent = response.subscriptionTier.isNotBlank()
  // Allowed responses need a null denial reason and denied ones need a non-blank one, so
  // allowed=false with denialReason="" fails.
  val denialReasonCoherent =
    if (response.allowed) response.denialReason == null
    else !response.denialReason.isNullOrBlank()
  return response.tenantId == tenantId &&
    response.correlationId == correlationId &&
    response.subjectKey == subjectKey &&
    response.principalAccountId == accountId &&
    tierPresent &&
    response.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
    response.schemaVersion >= 1 &&
    denialReasonCoherent
}

internal fun isSafeCommercialAuthorizationResponse(
  response: CommercialAuthorizationEvaluateResponse,
  request: CommercialAuthorizationEvaluateRequest,
): Boolean {
  // The trailing if/else is the final && operand: allowed needs reasonCode ALLOW, and a denial
  // needs any other code.
  return response.tenantId == request.tenantId &&
    response.correlationId == request.correlationId &&
    response.principalAccountId == request.accountId &&
    response.capability == request.capability &&
    response.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
    response.schemaVersion >= 1 &&
    if (response.allowed) response.reasonCode == CommercialAuthorizationReasonCode.ALLOW
    else response.reasonCode != CommercialAuthorizationReasonCode.ALLOW
}
