/*
 * Stores live observe snapshots, cycles, executive outputs and authority denials in four tables.
 * Each row keeps a few columns for lookup and ordering, plus the whole object as JSON, and every
 * read decodes only that JSON column. Cycles are guarded by compare-and-set: reserveCycle inserts
 * once, and touchCycleIfOwned and claimCycle change a row only while its status and started_at
 * still equal the caller's copy. A stale caller therefore gets false instead of overwriting. Every
 * lookup is scoped by tenant_id, and transaction lets callers run a group of these calls inside
 * db.transaction.
 */
package app.host.persistence

import app.shared.domain.ExecutiveObserveOutput
import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.ObserveAuthorityDenial
import java.sql.PreparedStatement
import java.sql.SQLException
import kotlinx.serialization.json.Json

class LiveObserveRepository(private val db: Database) {
  /**
   * encodeDefaults writes properties that still hold their default values, so the stored JSON is
   * complete. ignoreUnknownKeys lets rows that carry extra fields still decode.
   */
  private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

  /**
   * Returns the row count from executeUpdate, which is 1 for a stored snapshot.
   */
  fun insertSnapshot(snapshot: NettstayObserveSnapshot): Int = db.withConnection { connection ->
    connection.prepareStatement(
      """INSERT INTO live_observe_snapshot(
                snapshot_id, tenant_id, source_system, status, observed_at, received_at,
                correlation_id, snapshot_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
    ).use { statement -> statement.setString(1, snapshot.snapshotId)
      statement.setString(2, snapshot.tenantId)
      statement.setString(3, snapshot.sourceSystem)
      // The status column is derived rather than copied: a snapshot with, say, two source errors
      // is stored as DEGRADED, and one with none as PROVEN.
      statement.setString(4, if (snapshot.sourceErrors.isEmpty()) "PROVEN" else "DEGRADED")
      statement.setString(5, snapshot.observedAt.toString())
      statement.setString(6, snapshot.receivedAt.toString())
      statement.setString(7, snapshot.correlationId)
      statement.setString(8, json.encodeToString(NettstayObserveSnapshot.serializer(), snapshot))
      statement.executeUpdate() }
  }

  /**
   * Returns true when this call inserted the row. It returns false when the insert failed and a
   * row with the same cycle_id and tenant_id is found afterwards. Any other failure is rethrown.
   */
  fun reserveCycle(cycle: LiveObserveCycle): Boolean = db.withConnection { connection ->
    try {
      connection.prepareStatement(
        """INSERT INTO live_observe_cycle(
                    cycle_id, tenant_id, snapshot_id, status, started_at, completed_at,
                    correlation_id, cycle_json
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
      ).use { statement ->
          bindCycle(statement, cycle)
          statement.executeUpdate() == 1
        }
    } catch (failure: SQLException) {
      // A failed insert for a cycle that already exists means it was reserved elsewhere.
      val exists = connection.prepareStatement("SELECT 1 FROM live_observe_cycle WHERE cycle_id = ? AND tenant_id = ?")
        .use { statement ->
          statement.setString(1, cycle.cycleId)
          statement.setString(2, cycle.tenantId)
          statement.executeQuery().use { it.next() }
        }
      // Any SQLException is turned into false as long as the row exists at this point, whatever
      // the error actually was.
      if (exists) false else throw failure
    }
  }

  /**
   * Rewrites only correlation_id, and only while the stored status and started_at still match this
   * cycle. For example, if another caller has claimed the cycle with a new started_at, zero rows
   * match and this returns false.
   */
  fun touchCycleIfOwned(cycle: LiveObserveCycle): Boolean = db.withConnection { connection ->
    connection.prepareStatement(
      """UPDATE live_observe_cycle SET correlation_id = ?
               WHERE cycle_id = ? AND tenant_id = ? AND status = ? AND started_at = ?"""
    ).use { statement ->
      statement.setString(1, cycle.correlationId)
      statement.setString(2, cycle.cycleId)
      statement.setString(3, cycle.tenantId)
      statement.setString(4, cycle.status.name)
      statement.setString(5, cycle.startedAt.toString())
      statement.executeUpdate() == 1
    }
  }

  /**
   * Atomically swaps the stored cycle for replacement, but only if the row still has current's
   * status and started_at. The result is true only when exactly one row changed.
   */
  fun claimCycle(
    current: LiveObserveCycle,
    replacement: LiveObserveCycle,
  ): Boolean = db.withConnection { connection ->
    connection.prepareStatement(
      """UPDATE live_observe_cycle SET
               status = ?, started_at = ?, completed_at = ?, correlation_id = ?, cycle_json = ?
               WHERE cycle_id = ? AND tenant_id = ? AND status = ? AND started_at = ?"""
    ).use { statement ->
      statement.setString(1, replacement.status.name)
      // cycle_id, tenant_id and snapshot_id are not in the SET list, so those columns keep
      // current's values. cycle_json, however, holds the whole replacement.
      statement.setString(2, replacement.startedAt.toString())
      // A null completedAt binds SQL NULL, so a claim can clear a completion time.
      statement.setString(3, replacement.completedAt?.toString())
      statement.setString(4, replacement.correlationId)
      statement.setString(5, json.encodeToString(LiveObserveCycle.serializer(), replacement))
      statement.setString(6, current.cycleId)
      statement.setString(7, current.tenantId)
      statement.setString(8, current.status.name)
      statement.setString(9, current.startedAt.toString())
      statement.executeUpdate() == 1
    }
  }

  /**
   * Runs block inside db.transaction and returns whatever block returns.
   */
  fun <T> transaction(block: () -> T): T = db.transaction { block() }

  /**
   * Returns the executeUpdate row count. The JSON copy carries every field, including those
   * without their own column.
   */
  fun insertOutput(output: ExecutiveObserveOutput): Int = db.withConnection { connection ->
    connection.prepareStatement(
      """INSERT INTO live_observe_output(
                output_id, cycle_id, snapshot_id, tenant_id, executive_id, created_at,
                correlation_id, output_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
    ).use { statement -> statement.setString(1, output.outputId)
      statement.setString(2, output.cycleId)
      statement.setString(3, output.snapshotId)
      statement.setString(4, output.tenantId)
      statement.setString(5, output.executiveId)
      statement.setString(6, output.createdAt.toString())
      statement.setString(7, output.correlationId)
      statement.setString(8, json.encodeToString(ExecutiveObserveOutput.serializer(), output))
      statement.executeUpdate() }
  }

  /**
   * actionClass is stored by its enum name, so renaming a constant changes the values written to
   * action_class.
   */
  fun insertDenial(denial: ObserveAuthorityDenial): Int = db.withConnection { connection ->
    connection.prepareStatement(
      """INSERT INTO live_observe_denial(
                denial_id, cycle_id, tenant_id, executive_id, action_class, created_at,
                correlation_id, denial_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
    ).use { statement -> statement.setString(1, denial.denialId)
      statement.setString(2, denial.cycleId)
      statement.setString(3, denial.tenantId)
      statement.setString(4, denial.executiveId)
      statement.setString(5, denial.actionClass.name)
      statement.setString(6, denial.createdAt.toString())
      statement.setString(7, denial.correlationId)
      statement.setString(8, json.encodeToString(ObserveAuthorityDenial.serializer(), denial))
      statement.executeUpdate() }
  }

  /**
   * Returns the snapshot with the greatest received_at for the tenant, or null if the tenant has
   * none.
   */
  fun latestSnapshot(tenantId: String): NettstayObserveSnapshot? = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT snapshot_json FROM live_observe_snapshot
               WHERE tenant_id = ? ORDER BY received_at DESC"""
    ).use { statement ->
      statement.setString(1, tenantId)
      // Because of the descending sort, capping the result at one row keeps only the newest
      // snapshot.
      statement.maxRows = 1
      statement.executeQuery().use { result ->
        if (result.next()) json.decodeFromString(NettstayObserveSnapshot.serializer(), result.getString(1)) else null
      }
    }
  }

  /**
   * Returns null both when the id is unknown and when it belongs to another tenant.
   */
  fun loadSnapshot(
    snapshotId: String,
    tenantId: String,
  ): NettstayObserveSnapshot? = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT snapshot_json FROM live_observe_snapshot
               WHERE snapshot_id = ? AND tenant_id = ?"""
    ).use { statement ->
      statement.setString(1, snapshotId)
      statement.setString(2, tenantId)
      statement.executeQuery().use { result ->
        if (result.next()) json.decodeFromString(NettstayObserveSnapshot.serializer(), result.getString(1)) else null
      }
    }
  }

  /**
   * Same pattern as latestSnapshot, but sorted by started_at. After a claim, the claimed row sorts
   * by its replacement start time.
   */
  fun latestCycle(tenantId: String): LiveObserveCycle? = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT cycle_json FROM live_observe_cycle
               WHERE tenant_id = ? ORDER BY started_at DESC"""
    ).use { statement ->
      statement.setString(1, tenantId)
      statement.maxRows = 1
      statement.executeQuery().use { result ->
        if (result.next()) json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1)) else null
      }
    }
  }

  /**
   * Tenant-scoped lookup. It returns null if no row matches both keys.
   */
  fun loadCycle(
    cycleId: String,
    tenantId: String,
  ): LiveObserveCycle? = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT cycle_json FROM live_observe_cycle
               WHERE cycle_id = ? AND tenant_id = ?"""
    ).use { statement ->
      statement.setString(1, cycleId)
      statement.setString(2, tenantId)
      statement.executeQuery().use { result ->
        if (result.next()) json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1)) else null
      }
    }
  }

  /**
   * Returns up to limit cycles, newest started_at first. The limit check runs inside
   * withConnection, so a connection is obtained before an out-of-range limit such as 0 or 101
   * throws IllegalArgumentException.
   */
  fun listCycles(tenantId: String, limit: Int = 20): List<LiveObserveCycle> = db.withConnection { connection ->
    require(limit in 1..100) { "observe cycle limit must be between 1 and 100" }
    connection.prepareStatement(
      """SELECT cycle_json FROM live_observe_cycle
               WHERE tenant_id = ? ORDER BY started_at DESC"""
    ).use { statement ->
      statement.setString(1, tenantId)
      // maxRows caps the rows read. For example, with limit 20 and 35 stored cycles, only the 20
      // latest are decoded.
      statement.maxRows = limit
      statement.executeQuery().use { result ->
        buildList { while (result.next()) add(json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1))) }
      }
    }
  }

  /**
   * Returns an empty list when the cycle has no outputs. The order follows executive_id, not
   * creation time.
   */
  fun outputsForCycle(cycleId: String, tenantId: String): List<ExecutiveObserveOutput> = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT output_json FROM live_observe_output
                   WHERE cycle_id = ? AND tenant_id = ? ORDER BY executive_id"""
    ).use { statement ->
      statement.setString(1, cycleId)
      statement.setString(2, tenantId)
      statement.executeQuery().use { result ->
        buildList { while (result.next()) add(json.decodeFromString(ExecutiveObserveOutput.serializer(), result.getString(1))) }
      }
    }
  }

  /**
   * Lists denials oldest first by created_at. The list is empty when the cycle has none.
   */
  fun denialsForCycle(cycleId: String, tenantId: String): List<ObserveAuthorityDenial> = db.withConnection { connection ->
    connection.prepareStatement(
      """SELECT denial_json FROM live_observe_denial
                   WHERE cycle_id = ? AND tenant_id = ? ORDER BY created_at"""
    ).use { statement ->
      statement.setString(1, cycleId)
      statement.setString(2, tenantId)
      statement.executeQuery().use { result ->
        buildList { while (result.next()) add(json.decodeFromString(ObserveAuthorityDenial.serializer(), result.getString(1))) }
      }
    }
  }

  /**
   * Binds parameters 1 to 8 in the column order of reserveCycle's INSERT. Changing that column
   * list requires changing these positions to match.
   */
  private fun bindCycle(statement: PreparedStatement, cycle: LiveObserveCycle) {
    statement.setString(1, cycle.cycleId)
    statement.setString(2, cycle.tenantId)
    statement.setString(3, cycle.snapshotId)
    statement.setString(4, cycle.status.name)
    statement.setString(5, cycle.startedAt.toString())
    statement.setString(6, cycle.completedAt?.toString())
    statement.setString(7, cycle.correlationId)
    statement.setString(8, json.encodeToString(LiveObserveCycle.serializer(), cycle))
  }
}
