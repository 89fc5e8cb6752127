package app.host.persistence

/**
 * Model test history (model_test_history). No caller reads or writes it yet, so it holds only its
 * database.
 */
class TestHistoryRepository(@Suppress("unused") private val db: Database)
