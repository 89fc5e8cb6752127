/*
 * Stores the pairing port as plain text in a file under the data directory.
 */
package app.host.remote

import java.io.File

/** Keeps the pairing listener's port across runs, so a paired phone finds the desktop again. */
object PairingPortStore {
    private const val FILE_NAME = "pairing-port"

    /**
     * Gives null when the file is missing or unreadable, or when its value is non-numeric or out
     * of range, such as 0 or 70000.
     */
    fun load(dataDir: File): Int? =
        runCatching { File(dataDir, FILE_NAME).readText().trim().toInt() }.getOrNull()?.takeIf { it in 1..65535 }

    /**
     * Write failures are swallowed.
     */
    fun persist(dataDir: File, port: Int) {
        runCatching {
            dataDir.mkdirs()
            File(dataDir, FILE_NAME).writeText(port.toString())
        }
    }
}
