/*
 * Stores provider secrets in the OS keychain by running command-line tools as subprocesses. The
 * mac flag picks between the macOS security tool and secret-tool for every operation, and each
 * item is tagged with a fresh reference and with the provider id, so it can be found either way.
 * store first removes the provider's old items, then adds the new one and returns its reference.
 * Every command goes through run, with a 30 s timeout and stderr discarded.
 */
package app.host.security

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Secret storage keyed by provider id; [store] returns an opaque reference to the secret. */
interface SecureCredentialStore {
    /** Names the backing store; references are only valid within it. */
    val storageNamespace: String

    /** False when the backing store cannot be reached. */
    val isAvailable: Boolean get() = true

    fun store(providerId: String, secret: String): String
    fun retrieve(credentialRef: String): String?
    fun remove(credentialRef: String)
    fun retrieveByProviderId(providerId: String): String?
    fun removeByProviderId(providerId: String)
}

/** The backing secret store failed. */
class SecureCredentialStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * [SecureCredentialStore] over the OS keychain: the macOS login keychain through `security`, or
 * the freedesktop Secret Service through `secret-tool` (libsecret) elsewhere. Each secret is one
 * item of service [service] with its reference as account and its provider id as comment /
 * attribute; a repeat store for a provider replaces its previous item.
 */
class DefaultKeychainStore(private val service: String = "app.host.credentials") : SecureCredentialStore {
    /**
     * os.name decides the tool once per instance; a missing property counts as not Mac.
     */
    private val mac = System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true)

    override val storageNamespace: String = if (mac) "macos-keychain-v1" else "secret-service-v1"

    /**
     * Lazy, so the probe runs once, on first read; any exception, including a missing tool, reads
     * as unavailable.
     */
    override val isAvailable: Boolean by lazy {
        runCatching {
            if (mac) run("security", "list-keychains").exit == 0
            // secret-tool search exits 1 when nothing matches: the tool runs, the store is empty.
            else run("secret-tool", "search", "service", service).exit in 0..1
        }.getOrDefault(false)
    }

    override fun store(providerId: String, secret: String): String {
        // Runs first, so a provider holds at most one item; a failure between removal and add
        // leaves none.
        removeByProviderId(providerId)
        // The reference joins the provider id and a random UUID, so every store yields a new
        // reference.
        val ref = "cred-$providerId-${UUID.randomUUID()}"
        val r = if (mac) {
            // The macOS add is sent to "security -i" on stdin as one quoted command line, so the
            // secret does not appear in the process arguments; -j stores the provider id as the
            // comment used by the provider lookups.
            run("security", "-i", input = listOf("add-generic-password", "-U", "-s", quote(service), "-a", quote(ref),
                "-j", quote(providerId), "-w", quote(secret)).joinToString(" ") + "\n")
        } else {
            // secret-tool reads the secret from stdin; ref and provider become attributes that
            // lookup and clear search by.
            run("secret-tool", "store", "--label=$service $providerId", "service", service, "ref", ref,
                "provider", providerId, input = secret)
        }
        // On macOS the item is also read back and compared, so success is judged by the stored
        // value and not by the exit code alone.
        if (r.exit != 0 || (mac && retrieve(ref) != secret)) throw SecureCredentialStoreException("keychain store failed (${r.exit})")
        return ref
    }

    override fun retrieve(credentialRef: String): String? =
        if (mac) lookup("security", "find-generic-password", "-s", service, "-a", credentialRef, "-w")
        else lookup("secret-tool", "lookup", "service", service, "ref", credentialRef)

    override fun remove(credentialRef: String) {
        if (mac) run("security", "delete-generic-password", "-s", service, "-a", credentialRef)
        else run("secret-tool", "clear", "service", service, "ref", credentialRef)
    }

    override fun retrieveByProviderId(providerId: String): String? =
        if (mac) lookup("security", "find-generic-password", "-s", service, "-j", providerId, "-w")
        else lookup("secret-tool", "lookup", "service", service, "provider", providerId)

    override fun removeByProviderId(providerId: String) {
        if (mac) {
            // delete-generic-password removes one match per call.
            while (run("security", "delete-generic-password", "-s", service, "-j", providerId).exit == 0) Unit
        } else {
            run("secret-tool", "clear", "service", service, "provider", providerId)
        }
    }

    private fun lookup(vararg cmd: String): String? {
        val r = run(*cmd)
        // Any non-zero exit, including no match, gives null; on success the one trailing newline
        // of the tool's output is removed.
        return if (r.exit == 0) r.out.removeSuffix("\n") else null
    }

    private class Result(val exit: Int, val out: String)

    /**
     * Wraps the value in double quotes and escapes backslashes and quotes, so it stays one token
     * on the -i command line: a"b becomes "a\"b".
     */
    private fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun run(vararg cmd: String, input: String? = null): Result {
        val p = try {
            // stderr is discarded so that its output cannot fill a pipe and block the tool.
            ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            // A failure to start, such as a tool missing from the path, becomes
            // SecureCredentialStoreException, which isAvailable reads as false.
            throw SecureCredentialStoreException("keychain tool unavailable: ${cmd.first()}", e)
        }
        // stdin is always closed, with or without input, so a tool reading it gets end of input
        // instead of waiting.
        p.outputStream.use { o -> input?.let { o.write(it.toByteArray(Charsets.UTF_8)) } }
        var out = ""
        // stdout is drained on its own thread while waiting, so a tool writing a lot of output
        // does not block on a full pipe before it exits.
        val reader = thread(isDaemon = true) { out = p.inputStream.readBytes().toString(Charsets.UTF_8) }
        // After 30 s the tool is killed and the call fails; the reader is a daemon thread, so it
        // does not keep the JVM alive.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            throw SecureCredentialStoreException("keychain tool timed out: ${cmd.first()}")
        }
        // Joining makes out complete and visible before it is returned.
        reader.join()
        return Result(p.exitValue(), out)
    }
}
