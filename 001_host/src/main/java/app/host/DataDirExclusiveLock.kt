/*
 * Keeps one local data directory to a single holder by taking an exclusive OS lock on a lock file
 * inside it. The lock and the channel it was taken through are kept together in this object's two
 * fields. acquire opens the file, tries the lock without blocking, and keeps both only on success.
 * release drops both. Both methods are synchronized on the object, so the two fields always change
 * together.
 */
package app.host

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/**
 * Keeps a second host process off one local data directory: an exclusive OS file lock on a lock
 * file inside the directory, held for the life of the process. The OS drops the lock when the
 * process dies, so a crash never leaves the directory locked.
 */
object DataDirExclusiveLock {
    private const val LOCK_FILE_NAME = ".host.lock"

    /**
     * Kept open while the lock is held, because closing the channel also releases the lock taken
     * through it.
     */
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * Takes the lock on [dataDir] (created if missing). Returns false when another holder (another
     * process, or another channel of this one) has it; true when this holder already had it.
     */
    @Synchronized
    fun acquire(dataDir: File): Boolean {
        // A repeat call that already holds a valid lock returns true at once, without opening a
        // second channel on the same file.
        if (lock?.isValid == true) return true
        dataDir.mkdirs()
        val opened = try {
            RandomAccessFile(File(dataDir, LOCK_FILE_NAME), "rw").channel
        } catch (_: IOException) {
            return false
        }
        val taken = try {
            opened.tryLock()
        } catch (_: OverlappingFileLockException) {
            // Held through another channel of this JVM.
            null
        } catch (_: IOException) {
            null
        }
        // A null from tryLock means another process holds the lock; the channel is closed so a
        // failed attempt leaves no file handle open.
        if (taken == null) {
            opened.close()
            return false
        }
        channel = opened
        lock = taken
        return true
    }

    /** Releases the lock if held; safe to call more than once. */
    @Synchronized
    fun release() {
        try { lock?.release() } catch (_: IOException) { }
        try { channel?.close() } catch (_: IOException) { }
        // Clearing both fields lets a later acquire open a fresh channel instead of returning
        // early on the old lock.
        lock = null
        channel = null
    }
}
