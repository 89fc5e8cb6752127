/*
 * Creates, lists and checks backups of the host SQLite database, kept as files in one directory.
 * createBackup writes a copy through the live database connection, and listBackups recovers ids
 * from file names. validateRestore runs SQLite's integrity check on a temporary copy of a chosen
 * backup.
 */
package app.host.backup

import app.host.persistence.Database
import app.shared.contracts.http.CreateBackupResponseDto
import app.shared.contracts.http.RestoreRequestDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.DriverManager

/** Outcome of a restore check: whether a copy of the backup passed the SQLite integrity check. */
@Serializable
data class RestoreValidationDto(
    val backupId: String,
    val dryRun: Boolean,
    val integrityOk: Boolean,
    val detail: String,
)

/**
 * Local backups of the host SQLite store: each backup is a consistent copy of the database file
 * (`VACUUM INTO`) named `backup-<epochMs>.db` in [backupDir]. Ids are `backup-<epochMs>`.
 */
class BackupService(
    private val database: Database,
    private val backupDir: File,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    /** Writes a copy of the live database and returns its id. */
    fun createBackup(): CreateBackupResponseDto {
        backupDir.mkdirs()
        var millis = clock().toEpochMilliseconds()
        // Steps past names already taken: if backup-5000.db exists the id becomes backup-5001, so
        // an existing backup is never overwritten.
        while (fileFor("backup-$millis").exists()) millis++
        val id = "backup-$millis"
        // VACUUM INTO writes the copy through the live connection, with the target path bound as a
        // parameter.
        database.withConnection { connection ->
            connection.prepareStatement("VACUUM INTO ?").use { statement ->
                statement.setString(1, fileFor(id).absolutePath)
                statement.executeUpdate()
            }
        }
        return CreateBackupResponseDto(backupId = id)
    }

    /** Backup ids, newest first. */
    fun listBackups(): List<String> =
        (backupDir.listFiles() ?: emptyArray())
            .mapNotNull { ID_FILE.matchEntire(it.name)?.groupValues?.get(1)?.toLongOrNull() }
            .sortedDescending()
            .map { "backup-$it" }

    /**
     * Checks a restore of [request]'s backup in full on a scratch copy: the copy is opened and
     * must pass `PRAGMA integrity_check`. The live database is never written, whatever dryRun says.
     */
    fun validateRestore(request: RestoreRequestDto): RestoreValidationDto {
        // Only ids of the exact form backup-<digits> are turned into a path, so a value such as
        // ../x never reaches fileFor.
        val source = request.backupId.takeIf { ID.matches(it) }?.let { fileFor(it) }
        if (source == null || !source.isFile) {
            return RestoreValidationDto(request.backupId, request.dryRun, false, "backup not found")
        }
        val copy = Files.createTempFile("restore-check-", ".db").toFile()
        val ok = try {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target.
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Any failure while opening or querying the copy counts as a failed check rather than
            // an exception.
            runCatching {
                // Uses a separate DriverManager connection to the copy, not the Database, so the
                // live store is not touched.
                DriverManager.getConnection("jdbc:sqlite:${copy.absolutePath}").use { connection ->
                    connection.createStatement().use { statement ->
                        statement.executeQuery("PRAGMA integrity_check").use { rs ->
                            rs.next() && "ok".equals(rs.getString(1), ignoreCase = true)
                        }
                    }
                }
            }.getOrDefault(false)
        } finally {
            // The temporary copy is deleted on every path, including a failed file copy, whose
            // exception still propagates.
            copy.delete()
        }
        return RestoreValidationDto(request.backupId, request.dryRun, ok, if (ok) "integrity ok" else "integrity check failed")
    }

    private fun fileFor(id: String) = File(backupDir, "$id.db")

    private companion object {
        val ID = Regex("backup-\\d+")
        // listBackups uses this group to sort numerically, so backup-1000 ranks above backup-999,
        // and files with other names are skipped.
        val ID_FILE = Regex("backup-(\\d+)\\.db")
    }
}
