/*
 * Resolves a value by name; a null result means no value was found.
 */
package app.host.module.controlplane

fun interface CommercialEnvironmentValueProvider {
    fun value(name: String): String?
}
