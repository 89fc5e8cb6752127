/*
 * Serializable description of one action awaiting grant approval: requester, tenant, action,
 * target, risk class, policy version and hashes.
 */
package app.host.security

import app.shared.domain.ActionRiskClass

import kotlinx.serialization.Serializable

@Serializable
data class GrantApprovalRequest(
  val executiveId: String,
  val tenantId: String,
  val actionType: String,
  val target: String,
  val contentHash: String,
  val riskClass: ActionRiskClass,
  val policyVersion: String,
  val actionHash: String,
)
