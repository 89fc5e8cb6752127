package app.host.session

import app.host.persistence.Database

/**
 * Registered tools and their security flags (the tool_definition table).
 */
class ToolSecurityRegistry(
    private val db: Database,
)
