/*
 * Checks that a child process writing 300000 bytes to stderr, enough to fill its pipe, before
 * writing to stdout does not hang the run. Within 20 seconds the run must return Ok with exit code
 * 0, stdout "done\n" and all 300000 stderr characters.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster

import java.nio.file.Files
import java.time.Duration

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

import org.junit.jupiter.api.assertTimeoutPreemptively

class ShellExecutionBoundaryTest {
    @Test
    fun `a child that fills its stderr pipe before writing stdout finishes with both streams`() {
        val dir = Files.createTempDirectory("shell").toFile()
        val r = assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            ShellExecutionBoundary(RealtimeBroadcaster()).run(dir, listOf("sh", "-c", "head -c 300000 /dev/zero | tr '\\0' x >&2; echo done"))
        }
        val out = assertIs<ShellExecutionBoundary.Result.Ok<app.shared.contracts.http.ToolOutputDto>>(r).value
        assertEquals(0, out.exitCode)
        assertEquals("done\n", out.stdoutRedacted)
        assertEquals(300000, out.stderrRedacted!!.length)
    }
}
