/*
 * Runs git subcommands in a worktree directory through ShellExecutionBoundary and turns each
 * outcome into GitService.Result. Every public operation passes the shell result through lift,
 * which maps a nonzero exit code to GIT_FAILED, passes shell-level failures through with their own
 * code, and otherwise extracts a value from redacted stdout. show, stage and commit check their
 * arguments first and return VALIDATION failures without running git.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ToolOutputDto
import kotlinx.datetime.Clock
import java.io.File

/**
 * Typed Git operations wrapping `ShellExecutionBoundary.runGit`. Returns
 * structured outcomes for status, diff, log, show, stage and commit.
 */
class GitService(
    private val shell: ShellExecutionBoundary,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * Failure carries a string code from Errors or from the shell boundary, so callers branch on
     * code rather than on exception types.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val GIT_FAILED = "GIT_FAILED"
        const val REQUIRES_APPROVAL = "REQUIRES_APPROVAL"
        const val VALIDATION = "VALIDATION"
    }

    fun status(worktreeDir: File): Result<String> = lift(shell.runGit(worktreeDir, "status", "--porcelain")) { it.stdoutRedacted ?: "" }

    fun diff(worktreeDir: File): Result<String> = lift(shell.runGit(worktreeDir, "diff")) { it.stdoutRedacted ?: "" }

    fun log(worktreeDir: File, limit: Int = 50): Result<String> =
        lift(shell.runGit(worktreeDir, "log", "--pretty=format:%h|%an|%ad|%s", "-$limit")) { it.stdoutRedacted ?: "" }

    fun show(worktreeDir: File, sha: String): Result<String> {
        // Accepts only 7 to 40 lowercase hex characters, so "ABC1234" is rejected for its
        // uppercase letters.
        if (!sha.matches(Regex("[0-9a-f]{7,40}"))) return fail(Errors.VALIDATION, "invalid sha")
        return lift(shell.runGit(worktreeDir, "show", sha)) { it.stdoutRedacted ?: "" }
    }

    fun stage(worktreeDir: File, paths: List<String>, approvalId: String): Result<List<String>> {
        if (paths.isEmpty()) return fail(Errors.VALIDATION, "no paths to stage")
        // "--" keeps paths from being read as git options
        val args = mutableListOf("add", "--")
        args.addAll(paths)
        // On success this returns the requested paths as given, not anything parsed from git
        // output.
        return lift(shell.runGit(worktreeDir, *args.toTypedArray())) { paths }
    }

    fun commit(worktreeDir: File, message: String, approvalId: String): Result<String> {
        if (message.isBlank()) return fail(Errors.VALIDATION, "commit message required")
        if (message.contains("\${") || message.contains("`")) {
            return fail(Errors.VALIDATION, "commit message contains forbidden characters")
        }
        val r = shell.runGit(worktreeDir, "commit", "-m", message)
        // The empty extractor only checks success; HEAD then comes from a second git call, and if
        // that call fails the result is still Ok with an empty string.
        return when (val committed = lift(r) { }) {
            is Result.Ok -> Result.Ok(currentHead(worktreeDir).getOrNull() ?: "")
            is Result.Failure -> Result.Failure(Errors.GIT_FAILED, committed.message)
        }
    }

    fun currentBranch(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "--abbrev-ref", "HEAD")) { (it.stdoutRedacted ?: "").trim() }

    fun currentHead(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "HEAD")) { (it.stdoutRedacted ?: "").trim() }

    private fun <T> Result<T>.getOrNull(): T? = when (this) {
        is Result.Ok -> value
        is Result.Failure -> null
    }

    private fun <T> lift(
        r: ShellExecutionBoundary.Result<ToolOutputDto>,
        extract: (ToolOutputDto) -> T,
    ): Result<T> = when (r) {
        is ShellExecutionBoundary.Result.Ok -> {
            val out = r.value
            // A git process that ran but exited nonzero counts as a failure, with its redacted
            // stderr in the message.
            if (out.exitCode != 0) {
                Result.Failure(Errors.GIT_FAILED, "git exit ${out.exitCode}: ${out.stderrRedacted ?: ""}")
            } else Result.Ok(extract(out))
        }
        is ShellExecutionBoundary.Result.Failure -> Result.Failure(r.code, r.message)
    }

    @Suppress("unused")
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    /**
     * Generic in T so one Failure can be returned from any typed operation.
     */
    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
