/*
 * Reads each named value directly from the process environment, giving null for an unset variable.
 */
package app.host.module.controlplane

object SystemCommercialEnvironmentValueProvider : CommercialEnvironmentValueProvider {
    override fun value(name: String): String? = System.getenv(name)
}
