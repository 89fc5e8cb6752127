/*
 * Stores and reads back a set of per-tenant commercial ledgers in SQL tables through JDBC prepared
 * statements. Each insert writes a few scalar columns used for filtering and ordering, and also
 * writes the whole record serialized as JSON in a final column. Each load selects only that JSON
 * column and decodes it, so the JSON column alone determines what comes back. Every query is
 * scoped by tenant id, and every method gets its connection from db.withConnection and returns
 * that call's result.
 */
package app.host.persistence

import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.PricingExperiment
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueEntry
import app.shared.domain.ValueClassificationTransition

import kotlinx.serialization.json.Json

/**
 * Persistence of the commercial ledgers (ROI cost and value, classification
 * transitions, human interventions, autonomous actions, model workloads and
 * pricing experiments).
 *
 * Every row carries its tenant id and the full record as JSON next to the
 * queried columns; money is stored as an amount plus its currency code.
 */
class CommercialLedgerRepository(private val db: Database) {

    /**
     * The same Json instance is used for both writing and reading. encodeDefaults writes
     * properties that still hold their default values into the stored JSON. ignoreUnknownKeys lets
     * a row be decoded even when its JSON has keys the current class does not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // -- cost / value ledger --------------------------------------------------
    fun insertCostEntry(entry: RoiCostEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO roi_cost_entry(entry_id, tenant_id, category, amount, currency,\n" +
                "               recorded_at, entry_json) VALUES(?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, entry.entryId); ps.setString(2, entry.tenantId)
            // Enum-typed fields are stored by their name. The amount is bound as a double next to
            // its currency code.
            ps.setString(3, entry.category.name); ps.setDouble(4, entry.amount)
            // The timestamp column holds the text from toString(). The load query sorts on this
            // column, so the sort order depends on that text.
            ps.setString(5, entry.currency); ps.setString(6, entry.recordedAt.toString())
            // The JSON copy is the only column the load methods read back.
            ps.setString(7, json.encodeToString(RoiCostEntry.serializer(), entry))
            // Returns the JDBC update count, which is 1 when the row is inserted.
            ps.executeUpdate()
        }
    }

    /**
     * Differs from the cost insert by the extra classification column, which is bound at index 4,
     * so every later index is shifted by one.
     */
    fun insertValueEntry(entry: RoiValueEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO roi_value_entry(entry_id, tenant_id, category, classification, amount,\n" +
                "               currency, recorded_at, entry_json) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, entry.entryId); ps.setString(2, entry.tenantId)
            ps.setString(3, entry.category.name); ps.setString(4, entry.classification.name)
            // The amount is bound as a double at index 5, followed by the currency.
            ps.setDouble(5, entry.amount); ps.setString(6, entry.currency)
            ps.setString(7, entry.recordedAt.toString())
            // The serialized entry includes its classification, so the JSON and the classification
            // column agree at insert time.
            ps.setString(8, json.encodeToString(RoiValueEntry.serializer(), entry))
            ps.executeUpdate()
        }
    }

    /** Reclassify a value entry, keeping the classification column and JSON consistent. */
    fun updateValueEntryClassification(entry: RoiValueEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE roi_value_entry SET classification = ?, entry_json = ?\n" +
                "               WHERE tenant_id = ? AND entry_id = ?"
        ).use { ps ->
            ps.setString(1, entry.classification.name)
            // Only classification and entry_json are rewritten. The category, amount, currency and
            // recorded_at columns keep the values from the insert.
            ps.setString(2, json.encodeToString(RoiValueEntry.serializer(), entry))
            // The tenant id and entry id both have to match. An entry id that belongs to another
            // tenant updates nothing.
            ps.setString(3, entry.tenantId); ps.setString(4, entry.entryId)
            // Returns 0 when no row matches, so callers can detect an unknown entry from the
            // count.
            ps.executeUpdate()
        }
    }

    /**
     * Looks up one value entry by tenant and entry id.
     */
    fun loadValueEntry(tenantId: String, entryId: String): RoiValueEntry? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM roi_value_entry WHERE tenant_id = ? AND entry_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, entryId)
            // Only the first row is decoded. Returns null when no row matches.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1)) else null
            }
        }
    }

    /**
     * Returns every cost entry for the tenant, oldest first by recorded_at. Returns an empty list
     * when the tenant has none.
     */
    fun loadCostEntries(tenantId: String): List<RoiCostEntry> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM roi_cost_entry WHERE tenant_id = ? ORDER BY recorded_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // Each row is decoded from JSON as it is read. A row that fails to decode throws, and
            // the rest of the list is not returned.
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(RoiCostEntry.serializer(), rs.getString(1))) }
            }
        }
    }

    /**
     * Follows the cost loader, but reads from the value table.
     */
    fun loadValueEntries(tenantId: String): List<RoiValueEntry> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM roi_value_entry WHERE tenant_id = ? ORDER BY recorded_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // The classification in each returned entry comes from its JSON, not from the
            // classification column.
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1))) }
            }
        }
    }

    // -- classification audit -------------------------------------------------
    fun insertClassificationTransition(transition: ValueClassificationTransition): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO value_classification_transition(transition_id, tenant_id, value_entry_id,\n" +
                "               from_class, to_class, accepted, actor, occurred_at, transition_json)\n" +
                "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, transition.transitionId); ps.setString(2, transition.tenantId)
            // from and to are stored by their enum names.
            ps.setString(3, transition.valueEntryId); ps.setString(4, transition.from.name)
            // The accepted column receives the success flag as 1 or 0.
            ps.setString(5, transition.to.name); ps.setInt(6, if (transition.success) 1 else 0)
            // The actor is stored as given, and occurredAt is stored as text.
            ps.setString(7, transition.actor); ps.setString(8, transition.occurredAt.toString())
            // The transition JSON is what loadClassificationTransitions returns.
            ps.setString(9, json.encodeToString(ValueClassificationTransition.serializer(), transition))
            // Inserting a transition does not change the value entry.
            // updateValueEntryClassification is a separate call.
            ps.executeUpdate()
        }
    }

    /**
     * Returns the transition history for one value entry within a tenant, ordered by occurred_at.
     * Returns an empty list when none exist.
     */
    fun loadClassificationTransitions(tenantId: String, valueEntryId: String): List<ValueClassificationTransition> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT transition_json FROM value_classification_transition\n" +
                    "                   WHERE tenant_id = ? AND value_entry_id = ? ORDER BY occurred_at ASC"
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, valueEntryId)
                // The result set is closed when the block ends, and the statement is closed after
                // that.
                ps.executeQuery().use { rs ->
                    buildList {
                        // Each row becomes one decoded transition, kept in query order.
                        while (rs.next()) add(
                            json.decodeFromString(ValueClassificationTransition.serializer(), rs.getString(1))
                        )
                    }
                }
            }
        }

    // -- human-intervention ledger --------------------------------------------
    fun insertHumanIntervention(record: HumanInterventionRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO human_intervention(record_id, tenant_id, executive_instance_id, kind,\n" +
                "               human_minutes, hidden_rescue, occurred_at, record_json)\n" +
                "               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, record.recordId); ps.setString(2, record.tenantId)
            // The kind is stored by its enum name.
            ps.setString(3, record.executiveInstanceId); ps.setString(4, record.kind.name)
            // The minutes are stored as a long, and hiddenRescue as 1 or 0.
            ps.setLong(5, record.humanMinutes); ps.setInt(6, if (record.hiddenRescue) 1 else 0)
            // occurredAt is stored as text and is the sort key for loadHumanInterventions.
            ps.setString(7, record.occurredAt.toString())
            // The full record is serialized here and is what the loader decodes.
            ps.setString(8, json.encodeToString(HumanInterventionRecord.serializer(), record))
            // Returns the insert's update count.
            ps.executeUpdate()
        }
    }

    /**
     * Returns all intervention records for the tenant, across all executive instances, ordered by
     * occurred_at.
     */
    fun loadHumanInterventions(tenantId: String): List<HumanInterventionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT record_json FROM human_intervention WHERE tenant_id = ? ORDER BY occurred_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // Results are read through a result set that is closed automatically.
            ps.executeQuery().use { rs ->
                buildList {
                    // A row that fails to decode throws and ends the load.
                    while (rs.next()) add(json.decodeFromString(HumanInterventionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // -- autonomous-action ledger ---------------------------------------------
    fun insertAutonomousAction(record: AutonomousActionRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO autonomous_action(record_id, tenant_id, executive_instance_id, succeeded,\n" +
                "               occurred_at, record_json) VALUES(?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, record.recordId); ps.setString(2, record.tenantId)
            // The succeeded flag is stored as 1 or 0.
            ps.setString(3, record.executiveInstanceId); ps.setInt(4, if (record.succeeded) 1 else 0)
            // occurredAt is stored as text and orders the load.
            ps.setString(5, record.occurredAt.toString())
            // The full record JSON is the source for loadAutonomousActions.
            ps.setString(6, json.encodeToString(AutonomousActionRecord.serializer(), record))
            // Returns the JDBC insert count.
            ps.executeUpdate()
        }
    }

    /**
     * Returns the tenant's autonomous actions, oldest first.
     */
    fun loadAutonomousActions(tenantId: String): List<AutonomousActionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT record_json FROM autonomous_action WHERE tenant_id = ? ORDER BY occurred_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // The result set is closed automatically when the block ends.
            ps.executeQuery().use { rs ->
                buildList {
                    // Each JSON row is decoded into an AutonomousActionRecord.
                    while (rs.next()) add(json.decodeFromString(AutonomousActionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // -- model-workload ledger ------------------------------------------------
    fun insertModelWorkload(record: ModelWorkloadRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO model_workload(workload_id, tenant_id, executive_id, task_class,\n" +
                "               provider, model, quality_result, direct_cost_usd, occurred_at, workload_json)\n" +
                "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, record.workloadId); ps.setString(2, record.tenantId)
            // The taskClass is stored as a plain string, not an enum name.
            ps.setString(3, record.executiveId); ps.setString(4, record.taskClass)
            // The provider and model are stored as given.
            ps.setString(5, record.provider); ps.setString(6, record.model)
            // The quality result is stored by its enum name. The direct cost is stored as a
            // double.
            ps.setString(7, record.qualityResult.name); ps.setDouble(8, record.directCostUsd)
            // occurredAt is stored as text and orders loadModelWorkloads.
            ps.setString(9, record.occurredAt.toString())
            // The JSON copy holds every field of the record.
            ps.setString(10, json.encodeToString(ModelWorkloadRecord.serializer(), record))
            // Returns the insert count.
            ps.executeUpdate()
        }
    }

    /**
     * Returns the tenant's model workloads, oldest first. The executive id is not used as a
     * filter.
     */
    fun loadModelWorkloads(tenantId: String): List<ModelWorkloadRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT workload_json FROM model_workload WHERE tenant_id = ? ORDER BY occurred_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // The result set is closed automatically when the block ends.
            ps.executeQuery().use { rs ->
                buildList {
                    // Each workload_json value is decoded into a ModelWorkloadRecord.
                    while (rs.next()) add(json.decodeFromString(ModelWorkloadRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // -- pricing-experiment log -----------------------------------------------
    fun insertPricingExperiment(experiment: PricingExperiment): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO pricing_experiment(experiment_id, tenant_id, executive_id, offer,\n" +
                "               list_price, currency, created_at, experiment_json)\n" +
                "               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, experiment.experimentId); ps.setString(2, experiment.tenantId)
            // The offer is stored as a plain string next to the executive id.
            ps.setString(3, experiment.executiveId); ps.setString(4, experiment.offer)
            // The list price is stored as a double, with its currency code.
            ps.setDouble(5, experiment.listPrice); ps.setString(6, experiment.currency)
            // createdAt orders loadPricingExperiments.
            ps.setString(7, experiment.createdAt.toString())
            // The JSON holds the full experiment, including any fields that have no column.
            ps.setString(8, json.encodeToString(PricingExperiment.serializer(), experiment))
            // Returns the insert count.
            ps.executeUpdate()
        }
    }

    /** Replace the stored JSON of an existing pricing experiment. */
    fun updatePricingExperiment(experiment: PricingExperiment): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE pricing_experiment SET experiment_json = ? WHERE tenant_id = ? AND experiment_id = ?"
        ).use { ps ->
            ps.setString(1, json.encodeToString(PricingExperiment.serializer(), experiment))
            // Only the JSON changes. The offer, list_price, currency and created_at columns keep
            // their inserted values, so the stored order does not change.
            ps.setString(2, experiment.tenantId); ps.setString(3, experiment.experimentId)
            // Returns 0 when the tenant id and experiment id match no row.
            ps.executeUpdate()
        }
    }

    /**
     * Returns the tenant's experiments ordered by created_at. Each one reflects its latest JSON,
     * including any changes saved by updatePricingExperiment.
     */
    fun loadPricingExperiments(tenantId: String): List<PricingExperiment> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT experiment_json FROM pricing_experiment WHERE tenant_id = ? ORDER BY created_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            // Each JSON row is decoded into a PricingExperiment and added in query order.
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(PricingExperiment.serializer(), rs.getString(1))) }
            }
        }
    }
}
