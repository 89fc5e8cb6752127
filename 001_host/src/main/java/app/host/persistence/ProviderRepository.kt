/*
 * Stores providers, the models discovered on them, and the results of provider management actions.
 * Models are upserted under an id built from the provider and model ids, so rediscovery refreshes
 * a row instead of adding one, and deleting a provider removes its models first. Action results
 * are JSON objects under a key, which completeProviderCredentialRemoval reads and rewrites for
 * ProviderActionRepository. Booleans are stored as 1 or 0 and enums by name.
 */
package app.host.persistence

import app.host.provider.DiscoveredModel
import app.host.provider.ProviderConfig
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Providers (provider_config), their discovered models (model_definition) and the stored results
 * of provider management actions (provider_management_action).
 */
class ProviderRepository(private val db: Database) : ProviderActionRepository {

    fun insertProvider(p: ProviderConfig) {
        // created_at and updated_at get the same timestamp on insert.
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO provider_config(id, type, label, endpoint, execution_location, privacy_classification, enabled, " +
                    "health_status, last_health_check, failure_reason, credential_ref, deployment_name, created_at, updated_at) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            ).use {
                it.setString(1, p.id); it.setString(2, p.type.name); it.setString(3, p.label)
                // Optional text fields go through setNullable, so a missing value is bound as a
                // VARCHAR NULL.
                it.setNullable(4, p.endpoint); it.setString(5, p.executionLocation.name)
                // enabled is stored as 1 or 0, and toProvider treats only 1 as enabled.
                it.setString(6, p.privacyClassification.name); it.setInt(7, if (p.enabled) 1 else 0)
                it.setString(8, p.healthStatus.name); it.setNullable(9, p.lastHealthCheck)
                it.setNullable(10, p.failureReason); it.setNullable(11, p.credentialRef)
                it.setNullable(12, p.deploymentName); it.setString(13, now); it.setString(14, now)
                it.executeUpdate()
            }
        }
    }

    /**
     * Providers come back by creation time, with id breaking ties.
     */
    fun listProviders(): List<ProviderConfig> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM provider_config ORDER BY created_at, id").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toProvider()) } }
        }
    }

    /**
     * Loads every provider and filters in memory; null when no provider has the id.
     */
    fun providerById(id: String): ProviderConfig? = listProviders().firstOrNull { it.id == id }

    fun updateHealth(id: String, status: HealthStatus, failureReason: String?) {
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE provider_config SET health_status = ?, last_health_check = ?, failure_reason = ?, updated_at = ? WHERE id = ?",
            ).use {
                // The same instant is written to both last_health_check and updated_at.
                val now = Clock.System.now().toString()
                // failureReason is overwritten on every check, so a check that passes null clears
                // the old reason.
                it.setString(1, status.name); it.setString(2, now); it.setNullable(3, failureReason)
                it.setString(4, now); it.setString(5, id); it.executeUpdate()
            }
        }
    }

    /** Deletes the provider and its models together. */
    fun deleteProvider(id: String) {
        // Models are deleted before their provider, and both deletes run within one db.transaction
        // call.
        db.transaction { c ->
            c.prepareStatement("DELETE FROM model_definition WHERE provider_id = ?").use { it.setString(1, id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM provider_config WHERE id = ?").use { it.setString(1, id); it.executeUpdate() }
        }
    }

    /** Inserts or refreshes one discovered model of [p]; returns its model_definition id. */
    fun upsertModel(p: ProviderConfig, m: DiscoveredModel, available: Boolean, health: HealthStatus): String {
        // Provider p1 and model m1 give the id "p1/m1", which is the conflict key for later
        // upserts of that model.
        val id = "${p.id}/${m.modelId}"
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO model_definition(id, provider_id, provider_type, provider_label, model_id, display_name, " +
                    "execution_location, privacy_classification, streaming, tool_call, vision, structured_output, embedding, " +
                    "coding_suitable, context_capacity, estimated_latency_ms, available, health_status, last_health_check, " +
                    "created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                    "ON CONFLICT(id) DO UPDATE SET display_name = excluded.display_name, streaming = excluded.streaming, " +
                    "tool_call = excluded.tool_call, vision = excluded.vision, structured_output = excluded.structured_output, " +
                    "embedding = excluded.embedding, coding_suitable = excluded.coding_suitable, available = excluded.available, " +
                    "health_status = excluded.health_status, last_health_check = excluded.last_health_check, updated_at = excluded.updated_at",
            ).use {
                val caps = m.capabilities
                // i counts placeholders: eight text values, six flags at 9 to 14, context capacity
                // at 15, latency at 16, then available, health and three timestamps at 17 to 21.
                var i = 0
                it.setString(++i, id); it.setString(++i, p.id); it.setString(++i, p.type.name); it.setString(++i, p.label)
                it.setString(++i, m.modelId); it.setString(++i, m.displayName); it.setString(++i, p.executionLocation.name)
                it.setString(++i, p.privacyClassification.name)
                // The flags map onto columns whose names differ: textGeneration to streaming,
                // toolUse to tool_call, jsonOutput to structured_output and embeddings to
                // embedding. toModel reads them back the same way.
                for (flag in listOf(caps.textGeneration, caps.toolUse, caps.vision, caps.jsonOutput, caps.embeddings, caps.codingSuitable)) {
                    it.setInt(++i, if (flag) 1 else 0)
                }
                // A missing capacity or latency binds an INTEGER NULL.
                if (m.contextCapacity == null) it.setNull(++i, java.sql.Types.INTEGER) else it.setInt(++i, m.contextCapacity)
                if (m.estimatedLatencyMs == null) it.setNull(++i, java.sql.Types.INTEGER) else it.setLong(++i, m.estimatedLatencyMs)
                it.setInt(++i, if (available) 1 else 0); it.setString(++i, health.name); it.setString(++i, now)
                // The last three slots are last_health_check, created_at and updated_at. On
                // conflict, created_at, the provider fields, context capacity and latency keep
                // their first values, and user_display_name_override is left untouched.
                it.setString(++i, now); it.setString(++i, now)
                it.executeUpdate()
            }
        }
        // The id is returned whether the row was inserted or refreshed.
        return id
    }

    /**
     * Models come back sorted by provider label, then by display name.
     */
    fun listModels(): List<ModelDefinitionDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition ORDER BY provider_label, display_name").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toModel()) } }
        }
    }

    fun modelById(id: String): ModelDefinitionDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toModel() else null }
        }
    }

    /** The stored result of the action under [key], or null if none was recorded. */
    fun actionResult(key: String): JsonObject? = db.withConnection { c ->
        c.prepareStatement("SELECT result FROM provider_management_action WHERE key = ?").use { ps ->
            ps.setString(1, key)
            // The stored text is parsed as JSON and must be an object; the result is null when no
            // row has the key.
            ps.executeQuery().use { rs -> if (rs.next()) Json.parseToJsonElement(rs.getString(1)).jsonObject else null }
        }
    }

    /**
     * On a repeated key the result is replaced, while created_at keeps its first value.
     */
    fun recordAction(key: String, result: JsonObject) {
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO provider_management_action(key, result, created_at) VALUES(?,?,?) " +
                    "ON CONFLICT(key) DO UPDATE SET result = excluded.result",
            ).use {
                it.setString(1, key); it.setString(2, result.toString()); it.setString(3, Clock.System.now().toString())
                it.executeUpdate()
            }
        }
    }

    override fun completeProviderCredentialRemoval(storageKey: String, credentialRef: String) {
        // Without a recorded action this does nothing. Otherwise the stored object is rewritten
        // with credentialRemoved set to true, replacing any earlier value of that field.
        val prior = actionResult(storageKey) ?: return
        recordAction(storageKey, JsonObject(prior + ("credentialRemoved" to JsonPrimitive(true))))
    }

    private fun ResultSet.toProvider() = ProviderConfig(
        id = getString("id"),
        type = ProviderType.valueOf(getString("type")),
        label = getString("label"),
        endpoint = getString("endpoint"),
        executionLocation = ExecutionLocation.valueOf(getString("execution_location")),
        privacyClassification = PrivacyClassification.valueOf(getString("privacy_classification")),
        enabled = getInt("enabled") == 1,
        healthStatus = HealthStatus.valueOf(getString("health_status")),
        lastHealthCheck = getString("last_health_check"),
        failureReason = getString("failure_reason"),
        credentialRef = getString("credential_ref"),
        deploymentName = getString("deployment_name"),
        revision = getLong("revision"),
    )

    /**
     * A non-null user display name override wins over the discovered name. A model counts as
     * available only when both the available and enabled columns are 1.
     */
    private fun ResultSet.toModel() = ModelDefinitionDto(
        id = getString("id"),
        providerId = getString("provider_id"),
        modelId = getString("model_id"),
        displayName = getString("user_display_name_override") ?: getString("display_name"),
        executionLocation = ExecutionLocation.valueOf(getString("execution_location")),
        capabilities = ModelCapabilityDto(
            textGeneration = getInt("streaming") == 1,
            toolUse = getInt("tool_call") == 1,
            vision = getInt("vision") == 1,
            jsonOutput = getInt("structured_output") == 1,
            embeddings = getInt("embedding") == 1,
            codingSuitable = getInt("coding_suitable") == 1,
        ),
        available = getInt("available") == 1 && getInt("enabled") == 1,
        healthStatus = HealthStatus.valueOf(getString("health_status")),
    )

    /**
     * Binds a null string as a typed VARCHAR NULL, so every optional text parameter uses the same
     * SQL type.
     */
    private fun PreparedStatement.setNullable(i: Int, v: String?) {
        if (v == null) setNull(i, java.sql.Types.VARCHAR) else setString(i, v)
    }
}
