package app.host.persistence

import app.host.DataDirExclusiveLock
import app.host.governance.DurableStorageUnavailableException
import app.host.governance.openHostedDurableStorage
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Child-process entry points mirroring main(): exit 3 when the data dir is held, 4 when hosted storage is unavailable. */
object StartupProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        when (args[0]) {
            "lock" -> exitProcess(if (DataDirExclusiveLock.acquire(File(args[1]))) 0 else 3)
            "hosted" -> try {
                openHostedDurableStorage(System.getenv("COLTER_SQL_FQDN"), System.getenv("COLTER_SQL_DATABASE"))
                exitProcess(0)
            } catch (failure: DurableStorageUnavailableException) {
                println(failure.code)
                exitProcess(4)
            }
        }
    }
}

class HostStartupGuardsTest {
    private fun probe(vararg args: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StartupProbe::class.java.name, *args)
            .redirectErrorStream(true)
        pb.environment().keys.removeIf { it.startsWith("AZURE_") || it.startsWith("COLTER_") || it.startsWith("IDENTITY_") || it.startsWith("MSI_") }
        pb.environment().putAll(env)
        val process = pb.start()
        val out = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(120, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    @Test
    fun `a held data directory refuses a second holder until released`() {
        val dir = Files.createTempDirectory("persistence-lock").toFile()
        assertTrue(DataDirExclusiveLock.acquire(dir))
        try {
            assertEquals(3, probe("lock", dir.path).first)
        } finally {
            DataDirExclusiveLock.release()
        }
        assertEquals(0, probe("lock", dir.path).first)
        // A lock held through another channel of this JVM also counts as held.
        RandomAccessFile(File(dir, ".host.lock"), "rw").channel.use { other ->
            other.lock().use { assertFalse(DataDirExclusiveLock.acquire(dir)) }
        }
        assertTrue(DataDirExclusiveLock.acquire(dir))
        DataDirExclusiveLock.release()
    }

    @Test
    fun `hosted storage without settings or without a reachable server is unavailable`() {
        assertEquals("sql_settings_missing", assertFailsWith<DurableStorageUnavailableException> { openHostedDurableStorage(" ", "host") }.code)
        // Managed identity is pointed at a closed loopback port, and so is the SQL server.
        val closedPort = ServerSocket(0).use { it.localPort }
        val (code, out) = probe(
            "hosted",
            env = mapOf(
                "COLTER_SQL_FQDN" to "127.0.0.1",
                "COLTER_SQL_DATABASE" to "host",
                "IDENTITY_ENDPOINT" to "http://127.0.0.1:$closedPort/msi/token",
                "IDENTITY_HEADER" to "probe",
            ),
        )
        assertEquals(4, code, out)
        assertEquals("sql_unavailable", out.trim().lines().last())
    }
}
