/*
 * Lists an agent's unrevoked mental-thinking permissions from mt_permission, one DTO per row, in
 * the order of the grants.
 */
package app.host.mentalthinking

import app.host.persistence.Database
import app.shared.contracts.http.MentalThinkingPermissionDto

import kotlinx.serialization.json.Json

/**
 * Mental-thinking permissions granted to agents (mt_permission).
 */
class PermissionService(
    private val db: Database,
) {
    /** The agent's permissions that are not revoked, oldest grant first. */
    fun listForAgent(agentId: String): List<MentalThinkingPermissionDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_id, capability, workspace_id, restricted_record_ids, granted_at FROM mt_permission
               WHERE agent_id = ? AND revoked_at IS NULL ORDER BY granted_at ASC"""
        ).use { ps ->
            ps.setString(1, agentId)
            // The list is empty when the agent has no unrevoked rows, and rows keep the granted_at
            // ascending order of the query.
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        MentalThinkingPermissionDto(
                            agentId = rs.getString("agent_id"),
                            id = rs.getString("id"),
                            capability = rs.getString("capability"),
                            workspaceId = rs.getString("workspace_id"),
                            restrictedRecordIds = runCatching {
                                // restricted_record_ids is stored as a JSON array of strings; a
                                // null or unparsable value becomes an empty list, so one bad row
                                // does not fail the listing.
                                Json.decodeFromString<List<String>>(rs.getString("restricted_record_ids"))
                            }.getOrDefault(emptyList()),
                            grantedAt = rs.getString("granted_at"),
                        )
                    )
                }
            }
        }
    }
}
