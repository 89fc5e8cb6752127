/*
 * Links a local tenant to a cloud account and tenant in local_tenant_map, creating a backup before
 * any new link is written. adopt checks for an existing row, creates the backup, then re-checks
 * and inserts within one transaction on a single connection. Afterwards it re-reads the row
 * through a separate withConnection call to confirm it persisted. A stored row matching the
 * requested account and cloud tenant gives AlreadyAdopted; any other stored row gives Conflict and
 * is never overwritten.
 */
package app.host.account

import app.host.backup.BackupService
import app.host.persistence.Database
import app.shared.contracts.http.CreateBackupResponseDto
import java.sql.Connection
import kotlinx.datetime.Clock

class AdoptionService(
  private val database: Database,
  private val backupService: BackupService,
  private val clock: () -> String = { Clock.System.now().toString() },
  private val afterInsertForTesting: ((Connection) -> Unit)? = null,
) : LocalWorkspaceAdopter {
  override fun adopt(localTenantId: String, accountId: String, cloudTenantId: String): AdoptionResult {
    require(localTenantId.isNotBlank()) { "localTenantId is required" }
    require(accountId.isNotBlank()) { "accountId is required" }
    require(cloudTenantId.isNotBlank()) { "cloudTenantId is required" }
    // Returning here skips the backup whenever a mapping already exists.
    mappingFor(localTenantId)?.let { return resolve(it, accountId, cloudTenantId) }

    val backup: CreateBackupResponseDto = backupService.createBackup()
    val result = database.withConnection { connection ->
      transaction(connection) {
        // The row is read again inside the transaction because one may have appeared after the
        // first check; the backup made above then goes unreferenced in the result.
        val existing = mappingFor(connection, localTenantId)?.let {
          resolve(it, accountId, cloudTenantId)
        }
        existing ?: insertAndVerify(connection, localTenantId, accountId, cloudTenantId, backup.backupId)
      }
    }
    // Only a fresh insert is verified again, and the result must equal the stored row field for
    // field.
    if (result is AdoptionResult.Adopted) {
      val persisted = mappingFor(localTenantId)
        ?: error("adoption mapping was not persisted")
      check(persisted == result.mapping) { "adoption mapping verification failed" }
    }
    return result
  }

  fun mappingFor(localTenantId: String): LocalTenantMap? =
    if (localTenantId.isBlank()) null
    else database.withConnection { connection -> mappingFor(connection, localTenantId) }

  // Sign-out leaves the local-to-cloud mapping in place.
  override fun unadoptOnSignOut() = Unit

  private fun insertAndVerify(
    connection: Connection,
    localTenantId: String,
    accountId: String,
    cloudTenantId: String,
    backupId: String,
  ): AdoptionResult.Adopted {
    // mappedAt comes from the injected clock, by default the current instant as an ISO-8601
    // string.
    val mapping = LocalTenantMap(localTenantId, accountId, cloudTenantId, clock())
    connection.prepareStatement(
      """
      INSERT INTO local_tenant_map(local_tenant_id, account_id, cloud_tenant_id, mapped_at)
      VALUES(?, ?, ?, ?)
      """.trimIndent(),
    ).use { statement ->
      statement.setString(1, mapping.localTenantId)
      statement.setString(2, mapping.accountId)
      statement.setString(3, mapping.cloudTenantId)
      statement.setString(4, mapping.mappedAt)
      // Anything other than exactly one inserted row throws, which rolls the transaction back.
      check(statement.executeUpdate() == 1) { "adoption mapping was not inserted" }
    }
    val written = mappingFor(connection, localTenantId)
      ?: error("adoption mapping readback failed")
    check(written == mapping) { "adoption mapping readback did not match requested values" }
    // The hook runs after readback but before commit, so a throw from it undoes the insert.
    afterInsertForTesting?.invoke(connection)
    return AdoptionResult.Adopted(mapping, backupId)
  }

  private fun mappingFor(connection: Connection, localTenantId: String): LocalTenantMap? =
    connection.prepareStatement(
      """
      SELECT local_tenant_id, account_id, cloud_tenant_id, mapped_at
      FROM local_tenant_map
      WHERE local_tenant_id = ?
      """.trimIndent(),
    ).use { statement ->
      statement.setString(1, localTenantId)
      statement.executeQuery().use { rows ->
        if (!rows.next()) null else LocalTenantMap(
          localTenantId = rows.getString("local_tenant_id"),
          accountId = rows.getString("account_id"),
          cloudTenantId = rows.getString("cloud_tenant_id"),
          mappedAt = rows.getString("mapped_at"),
        )
      }
    }

  // Example: with a1/t1 stored, a request for a1/t1 gives AlreadyAdopted, while a1/t2 gives
  // Conflict.
  private fun resolve(
    map: LocalTenantMap,
    requestedAccountId: String,
    requestedCloudTenantId: String,
  ): AdoptionResult =
    if (map.accountId == requestedAccountId && map.cloudTenantId == requestedCloudTenantId) {
      AdoptionResult.AlreadyAdopted(map)
    } else {
      AdoptionResult.Conflict(map)
    }

  // The finally block restores the prior autoCommit whether the block commits or throws; rollback
  // errors are swallowed so the original failure is rethrown.
  private fun <T> transaction(connection: Connection, block: () -> T): T {
    val originalAutoCommit = connection.autoCommit
    connection.autoCommit = false
    try {
      return block().also { connection.commit() }
    } catch (failure: Throwable) {
      runCatching { connection.rollback() }
      throw failure
    } finally {
      connection.autoCommit = originalAutoCommit
    }
  }
}
