package app.host.mentalthinking

import app.host.persistence.ActiveContextPointerRepository

/**
 * Assembles the context of a target from its active manifest (active_context_pointer).
 */
class ContextAssemblyService(
    private val pointers: ActiveContextPointerRepository,
)
