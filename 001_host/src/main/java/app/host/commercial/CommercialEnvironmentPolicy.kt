package app.host.commercial

import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.TenantContext

/**
 * Environment gate for synthetic / controlled-runtime payment evidence.
 *
 * Synthetic or controlled-runtime evidence is honored ONLY in the dedicated `RUNTIME_PROOF`
 * environment, never in production or an arbitrary environment. Real payment evidence is accepted in
 * any environment.
 */
public object CommercialEnvironmentPolicy {

    /** The one environment in which synthetic payment-path proof may be *proven*. */
    public const val RUNTIME_PROOF_ENVIRONMENT: String = "RUNTIME_PROOF"

    /**
     * The match is exact and case-sensitive, so "runtime_proof" or " RUNTIME_PROOF" is not a proof
     * environment.
     */
    public fun isProofEnvironment(environment: String): Boolean =
        environment == RUNTIME_PROOF_ENVIRONMENT

    /**
     * Rejects controlled-runtime / synthetic evidence presented outside [RUNTIME_PROOF_ENVIRONMENT], then
     * requires a non-blank evidence reference and verification authority.
     */
    public fun requireVerifiablePaymentEvidence(ctx: TenantContext, evidence: PaymentEvidence) {
        // This prefix check is independent of the kind check below. A ref starting with
        // "controlled-runtime:" is rejected outside RUNTIME_PROOF even when its kind is not
        // SYNTHETIC.
        if (evidence.evidenceRef.startsWith("controlled-runtime:") && !isProofEnvironment(ctx.environment)) {
            throw PaymentEvidencePolicyException(
                "controlled-runtime evidence is not a real payment (environment ${ctx.environment})",
            )
        }
        if (evidence.kind == PaymentEvidenceKind.SYNTHETIC && !isProofEnvironment(ctx.environment)) {
            throw PaymentEvidencePolicyException(
                "synthetic payment evidence is rejected outside RUNTIME_PROOF (environment ${ctx.environment})",
            )
        }
        // Blank fields fail with IllegalArgumentException, not PaymentEvidencePolicyException.
        require(evidence.evidenceRef.isNotBlank()) { "payment evidence reference is required" }
        require(evidence.verificationAuthority.isNotBlank()) { "payment verification authority is required" }
    }
}
