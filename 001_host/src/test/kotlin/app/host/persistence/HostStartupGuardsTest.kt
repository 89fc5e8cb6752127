/*
 * Spawns the host's main in a child JVM under a controlled environment and checks the exit code
 * and merged output for two startup refusals.
 */
package app.host.persistence

import app.host.DataDirExclusiveLock
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Runs the host's own main() in a child process: exit 3 when the data dir is held, 4 when hosted storage is unavailable. */
class HostStartupGuardsTest {
    /**
     * Runs main with the given variables and returns the exit code together with everything the
     * child printed.
     */
    private fun runMain(env: Map<String, String>): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.host.HostApplicationKt")
            .redirectErrorStream(true)
        // Strips inherited variables with these prefixes so the test machine's own settings cannot
        // change which start path the child takes.
        pb.environment().keys.removeIf { it.startsWith("AZURE_") || it.startsWith("COLTER_") || it.startsWith("IDENTITY_") || it.startsWith("MSI_") }
        pb.environment().putAll(env)
        val process = pb.start()
        // Output is read to the end before waiting, so a full pipe cannot stall the child; stderr
        // is merged into it.
        val out = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(120, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    @Test
    fun `a second process on a held data directory is refused`() {
        val dir = Files.createTempDirectory("persistence-lock").toFile()
        // The lock is held by this JVM while the child starts, and released in finally even if the
        // assertion fails.
        assertTrue(DataDirExclusiveLock.acquire(dir))
        try {
            val (code, out) = runMain(mapOf("APP_DATA_DIR" to dir.path))
            assertEquals(3, code, out)
        } finally {
            DataDirExclusiveLock.release()
        }
        // Taking the lock again afterwards shows release really freed it.
        assertTrue(DataDirExclusiveLock.acquire(dir))
        DataDirExclusiveLock.release()
    }

    @Test
    fun `a hosted start without a reachable server exits with code 4`() {
        // Managed identity is pointed at a closed loopback port, and so is the SQL server.
        val closedPort = ServerSocket(0).use { it.localPort }
        val (code, out) = runMain(
            mapOf(
                "COLTER_HOSTED_MODE" to "true",
                "COLTER_SQL_FQDN" to "127.0.0.1",
                "COLTER_SQL_DATABASE" to "host",
                "IDENTITY_ENDPOINT" to "http://127.0.0.1:$closedPort/msi/token",
                "IDENTITY_HEADER" to "probe",
            ),
        )
        assertEquals(4, code, out)
        // The output names sql_unavailable as well as the exit code.
        assertTrue("sql_unavailable" in out, out)
    }
}
