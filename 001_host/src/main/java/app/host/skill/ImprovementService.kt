package app.host.skill

import app.host.persistence.Database

/**
 * Skill improvement observations and proposals (improvement_observation, improvement_proposal).
 */
class ImprovementService(
    private val db: Database,
)
