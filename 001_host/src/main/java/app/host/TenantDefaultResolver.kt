/*
 * Suspending function object that picks a default tenant and ignores both of its arguments.
 */
package app.host

    internal class TenantDefaultResolver : suspend (String, String) -> String {
        override suspend fun invoke(sessionId: String, path: String): String {
            val allow = HostRuntime.tenantIsolationGuard.allowList()
            // A non-blank environment value wins, then the first allow-list entry, then the
            // literal fallback.
            return System.getenv("COLTER_DEFAULT_TENANT")?.takeIf { it.isNotBlank() }
                ?: allow.firstOrNull()
                ?: "_default"
        }
    }
