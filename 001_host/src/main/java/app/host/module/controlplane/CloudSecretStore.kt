/*
 * Holds one fixed flag, set at construction and returned unchanged, telling whether the store is
 * cloud-backed.
 */
package app.host.module.controlplane

/**
 * The secret authority behind cloud-managed connections. Only a cloud-backed store (the hosted
 * deployment's) may serve CLOUD_MANAGED connections.
 */
class CloudSecretStore(private val cloudBacked: Boolean) {
    fun isCloudBacked(): Boolean = cloudBacked
}
