/*
 * Serializable request describing one action to execute, with identifying IDs, hashes, risk class,
 * policy version and autonomy level.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AutoLevel
import kotlinx.serialization.Serializable

/**
 * Only approvalId and actorTenantId have defaults, so decoding accepts input that omits them;
 * every other property must be present.
 */
@Serializable
data class ExecuteActionRequest(
  val executiveId: String,
  val tenantId: String,
  val actionType: String,
  val target: String,
  val contentHash: String,
  val riskClass: ActionRiskClass,
  val policyVersion: String,
  val actionHash: String,
  val executiveAutonomy: AutoLevel,
  val approvalId: String? = null,
  val actionRunId: String,
  val actorTenantId: String = "",
)
