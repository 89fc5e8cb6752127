package app.host

/**
 * Tenants this host may act for. Setting: `COLTER_TENANT_ALLOW_LIST` (comma-separated tenant ids;
 * empty when unset).
 */
class TenantIsolationGuard(
    private val allowed: List<String> = System.getenv("COLTER_TENANT_ALLOW_LIST").orEmpty()
        .split(',').map { it.trim() }.filter { it.isNotEmpty() },
) {
    /** The allowed tenant ids in configured order. */
    fun allowList(): List<String> = allowed
}
