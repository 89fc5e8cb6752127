/*
 * Supplies one secret as bytes; the environment-backed version reads the named variable on every
 * call, so a change to the variable shows on the next read.
 */
package app.host.secrets

/** One secret of the runtime secrets path; callers zero the bytes after use. */
interface SecretsProvider {
    fun isPresent(): Boolean

    /** A fresh copy of the secret, or null when it is absent. */
    fun readSecret(): ByteArray?
}

/** The secret held in environment variable [name]; absent when unset or blank. */
class EnvironmentSecretsProvider(
    private val name: String,
    private val env: (String) -> String? = System::getenv,
) : SecretsProvider {
    override fun isPresent(): Boolean = !env(name).isNullOrBlank()

    /**
     * Each call returns a new UTF-8 array, so a caller can zero it without affecting later reads.
     */
    override fun readSecret(): ByteArray? = env(name)?.takeIf { it.isNotBlank() }?.toByteArray(Charsets.UTF_8)
}
