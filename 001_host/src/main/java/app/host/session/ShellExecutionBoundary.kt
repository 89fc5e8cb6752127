package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ToolOutputDto

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlin.text.Regex

import kotlinx.datetime.Clock

/**
 * Shell execution boundary.
 *
 * All agent tool execution must flow through this boundary:
 * - Explicit executable + argv lists only.
 * - No shell interpolation.
 * - Redaction of common secret patterns in stdout/stderr.
 * - Workdir existence verification.
 */
class ShellExecutionBoundary(
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed class Result<out T> {
        data class Ok<out T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val VALIDATION = "VALIDATION"
        const val SHELL_EXPANSION = "SHELL_EXPANSION"
        const val WORKDIR_MISSING = "WORKDIR_MISSING"
        const val TIMED_OUT = "TIMED_OUT"
        const val EXECUTION_FAILED = "EXECUTION_FAILED"
    }

    private val envAllowlist = setOf("PATH", "HOME", "LANG", "LC_ALL", "TERM")
    /**
     * Each pattern is matched against every argument on its own. The last pattern also catches an
     * unterminated "$(" that the one before it misses.
     */
    private val forbiddenShellPatterns = listOf(
        Regex("""\$\{[^}]+@P\}"""),
        Regex("""\$\{![^}]+\}"""),
        Regex("""\beval\s*\("""),
        Regex("""`[^`]+`"""),
        Regex("""\$\([^)]+\)"""),
        Regex("""\$\("""),
    )

    fun run(
        workDir: File,
        command: List<String>,
        timeoutMs: Long = 30_000,
    ): Result<ToolOutputDto> {
        if (command.isEmpty()) {
            return fail(Errors.VALIDATION, "command must not be empty")
        }
        if (!workDir.exists()) {
            return fail(Errors.WORKDIR_MISSING, "workdir ${workDir.path} does not exist")
        }

        // Reject shell-expansion patterns before execution.
        for (arg in command) {
            for (pattern in forbiddenShellPatterns) {
                // One matching argument rejects the whole command before any process starts.
                if (pattern.containsMatchIn(arg)) {
                    return fail(Errors.SHELL_EXPANSION, "argument contains a forbidden shell-expansion pattern")
                }
            }
        }

        val pb = ProcessBuilder(command)
        pb.directory(workDir)
        pb.redirectErrorStream(false)

        val currentEnv = System.getenv()
        // The child receives only allowlisted variables that are set in this process. Unset ones
        // are left out, not set to empty.
        pb.environment().clear()
        for (key in envAllowlist) {
            val value = currentEnv[key]
            if (value != null) {
                pb.environment()[key] = value
            }
        }

        val proc = try {
            pb.start()
        } catch (e: Exception) {
            return fail(Errors.EXECUTION_FAILED, "failed to start process: ${e.message ?: "unknown"}")
        }

        // Both streams are drained at the same time, so a child filling one pipe cannot block
        // while the other is read. The timeout counts from the start of the process.
        val stderrReader = CompletableFuture.supplyAsync { proc.errorStream.bufferedReader().use { it.readText() } }
        val stdoutReader = CompletableFuture.supplyAsync { proc.inputStream.bufferedReader().use { it.readText() } }

        val finished = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            // The process is killed, and any output already read is discarded.
            proc.destroyForcibly()
            return fail(Errors.TIMED_OUT, "command timed out after ${timeoutMs}ms")
        }
        val stdoutText = stdoutReader.join()
        val stderrText = stderrReader.join()

        return Result.Ok(
            ToolOutputDto(
                exitCode = proc.exitValue(),
                stdoutRedacted = redactSecrets(stdoutText),
                stderrRedacted = redactSecrets(stderrText),
                emptyList(),
            )
        )
    }

    /**
     * Convenience wrapper for git commands that always prepend `--no-pager`
     * and ensure the command is an explicit argv list.
     */
    fun runGit(workDir: File, vararg args: String): Result<ToolOutputDto> {
        // "--no-pager" must come before the subcommand to act as a git option. The default 30 000
        // ms timeout applies.
        val command = listOf("git", "--no-pager") + args.toList()
        return run(workDir, command)
    }

    /**
     * The first pattern rewrites any separator as "=", so "token: abc" becomes
     * "token=***REDACTED***". "Authorization: bearer xyz" has no "=" or ":" after "bearer", so
     * only the second pattern catches it.
     */
    private fun redactSecrets(text: String): String {
        // Simple deterministic redaction of common secret patterns.
        var out = text
        // Lines like: password=xxx / secret: xxx / token = xxx / Authorization: bearer xxx
        out = Regex("""(?i)(password|secret|token|api[_-]?key|bearer)\s*[=:]\s*\S+""").replace(out, "$1=***REDACTED***")
        // Bearer tokens in headers
        out = Regex("""(?i)authorization:\s*bearer\s+\S+""").replace(out, "authorization: bearer ***REDACTED***")
        return out
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
