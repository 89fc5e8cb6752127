package app.host.module.controlplane

/**
 * Commercial tenant and account ids bound to one control-plane principal.
 * Both ids must be non-blank.
 */
data class CommercialPrincipalBinding(
    val tenantId: String,
    val accountId: String,
) {
    /**
     * Whitespace-only ids also fail, throwing IllegalArgumentException so no instance ever holds
     * one.
     */
    init {
        require(tenantId.isNotBlank()) { "commercial tenant id is required" }
        require(accountId.isNotBlank()) { "commercial account id is required" }
    }
}
