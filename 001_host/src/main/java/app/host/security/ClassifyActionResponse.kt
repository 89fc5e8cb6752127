/*
 * Holds the result of classifying one action: who and what it targets, its risk class under a
 * policy version, the autonomy required, approval and step-up flags, and hashes.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AutoLevel
import kotlinx.serialization.Serializable

@Serializable
data class ClassifyActionResponse(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val riskClass: ActionRiskClass,
    val policyVersion: String,
    val requiredAutonomy: AutoLevel,
    val requiresApproval: Boolean,
    val requiresStepUpAuth: Boolean,
    val actionHash: String,
)
