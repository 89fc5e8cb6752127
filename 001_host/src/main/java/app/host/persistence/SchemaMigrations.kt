package app.host.persistence

import java.sql.Connection
import java.sql.Statement

/**
 * Schema migrations. SQLite stores timestamps as TEXT and booleans as
 * INTEGER (0/1); queryable metadata lives in columns, richer structures
 * ride as JSON text.
 */
object SchemaMigrations {

    @JvmOverloads
    fun apply(connection: Connection, dialect: Dialect = Dialect.SQLITE) {
        // Each dialect runs its own path with no shared steps. A table added to applySqlite
        // reaches a HOSTED_TSQL database only if applyHostedTsql creates it as well. A new Dialect
        // value needs its own branch here.
        when (dialect) {
            Dialect.SQLITE -> applySqlite(connection)
            Dialect.HOSTED_TSQL -> applyHostedTsql(connection)
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table exactly as it is, even when that table
     * has fewer columns than the definition written here. A column that must also reach such a
     * table has to go through addColumnIfMissing after its CREATE. Adding it to the CREATE alone
     * only affects databases where the table doesn't exist yet. Keep new steps after the CREATE of
     * every table they touch.
     */
    private fun applySqlite(connection: Connection) {
        // Every step below shares this one Statement, and use closes it when the block ends,
        // including when a step throws. A throwing step stops everything after it, and the
        // exception leaves apply. No transaction is opened here, so under JDBC's default
        // auto-commit each statement that already ran stays applied and the schema is left
        // part-way through. Running apply again continues from there, because each table and index
        // is created only if absent and each added column is guarded by addColumnIfMissing.
        connection.createStatement().use { stmt ->
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ui_preferences (
                    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                    appearance TEXT,
                    textsize TEXT,
                    welcome_seen INTEGER,
                    revision INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // The primary key allows one row per idempotency_key, and a second insert with the
            // same key fails. fingerprint, operation_revision and changed are all NOT NULL, so a
            // row has to carry the complete outcome when it is written. A partial result can't be
            // stored.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ui_preference_action (
                    idempotency_key TEXT PRIMARY KEY,
                    fingerprint TEXT NOT NULL,
                    operation_revision INTEGER NOT NULL,
                    changed INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // root_path has no UNIQUE, so two workspaces may name the same directory.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS workspace (
                    id          TEXT PRIMARY KEY,
                    label       TEXT NOT NULL,
                    root_path   TEXT NOT NULL,
                    created_at  TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS user_profile (
                    id           TEXT PRIMARY KEY,
                    display_name TEXT NOT NULL,
                    avatar_path  TEXT,
                    created_at   TEXT NOT NULL
                )
                """.trimIndent()
            )
            // These are only the base columns. The addColumnIfMissing calls further down extend
            // this table, so a fresh database has its full agent_definition only after those run.
            // is_local defaults to 1 and presence to 'OFFLINE'. workspace_id has no foreign key.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS agent_definition (
                    id              TEXT PRIMARY KEY,
                    workspace_id    TEXT NOT NULL,
                    name            TEXT NOT NULL,
                    avatar_path     TEXT,
                    avatar_color    TEXT NOT NULL,
                    role            TEXT NOT NULL,
                    persona         TEXT NOT NULL,
                    default_model_id TEXT,
                    is_local        INTEGER NOT NULL DEFAULT 1,
                    presence        TEXT NOT NULL DEFAULT 'OFFLINE',
                    created_at      TEXT NOT NULL,
                    updated_at      TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Several rows per agent_definition_id are allowed, and nothing makes
            // (agent_definition_id, model_id) unique, so one model can be listed twice for an
            // agent. priority defaults to 0, so rows inserted without it tie, and their order is
            // left to the query.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS agent_model (
                    id                  TEXT PRIMARY KEY,
                    agent_definition_id TEXT NOT NULL,
                    model_id            TEXT NOT NULL,
                    model_name          TEXT NOT NULL,
                    priority            INTEGER NOT NULL DEFAULT 0,
                    is_local            INTEGER NOT NULL DEFAULT 1,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // is_group has no default, so every insert must give it. No CHECK ties type to
            // is_group.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS conversation (
                    id             TEXT PRIMARY KEY,
                    workspace_id   TEXT NOT NULL,
                    title          TEXT NOT NULL,
                    type           TEXT NOT NULL,
                    is_group       INTEGER NOT NULL,
                    created_at     TEXT NOT NULL,
                    last_activity_at TEXT NOT NULL
                )
                """.trimIndent()
            )
            // UNIQUE(conversation_id, ref_id) lets a ref join a conversation once, and a second
            // join fails with a constraint error. kind isn't part of that key, so the same ref_id
            // can't appear once per kind either.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS conversation_member (
                    id              TEXT PRIMARY KEY,
                    conversation_id TEXT NOT NULL,
                    kind            TEXT NOT NULL,
                    ref_id          TEXT NOT NULL,
                    joined_at       TEXT NOT NULL,
                    UNIQUE(conversation_id, ref_id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_conversation_member_conversation
                    ON conversation_member(conversation_id)
                """.trimIndent()
            )
            // seq has no default, so every insert must supply it. author_name and
            // author_avatar_color are stored on each message, so a row keeps the values it was
            // written with. The flag columns default to 0, so a message inserted without them
            // reads as not blocked, not waiting for the user and not local.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS message (
                    id              TEXT PRIMARY KEY,
                    conversation_id TEXT NOT NULL,
                    author_id       TEXT NOT NULL,
                    author_kind     TEXT NOT NULL,
                    author_name     TEXT NOT NULL,
                    author_avatar_color TEXT,
                    kind            TEXT NOT NULL,
                    body            TEXT NOT NULL,
                    mentions        TEXT NOT NULL DEFAULT '',
                    assignment_agent_id TEXT,
                    assignment_instruction_id TEXT,
                    attachments_enabled INTEGER NOT NULL DEFAULT 0,
                    model_id        TEXT,
                    model_name      TEXT,
                    is_local        INTEGER NOT NULL DEFAULT 0,
                    waiting_for_user INTEGER NOT NULL DEFAULT 0,
                    blocked         INTEGER NOT NULL DEFAULT 0,
                    created_at      TEXT NOT NULL,
                    seq             INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Column order matters. This index serves lookups by conversation_id alone, and by
            // conversation_id with a seq range or ORDER BY seq, but not lookups by seq alone. It
            // isn't UNIQUE, so the schema doesn't stop two messages in one conversation from
            // sharing a seq.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_message_conversation_seq
                    ON message(conversation_id, seq)
                """.trimIndent()
            )
            // Needs an SQLite build with the FTS5 module. Without it this statement throws "no
            // such module" and none of the later steps run. UNINDEXED columns are stored and
            // returned with each hit but can't be matched, so only body is searchable. unicode61
            // folds case and by default strips diacritics, so "Cafe" matches "café". Nothing in
            // this method copies message rows into message_fts, and no trigger here ties the two.
            stmt.execute(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS message_fts USING fts5(
                    message_id UNINDEXED,
                    conversation_id UNINDEXED,
                    body,
                    tokenize = 'unicode61'
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS conversation_user_state (
                    conversation_id    TEXT PRIMARY KEY,
                    user_id            TEXT NOT NULL,
                    pinned             INTEGER NOT NULL DEFAULT 0,
                    muted              INTEGER NOT NULL DEFAULT 0,
                    archived           INTEGER NOT NULL DEFAULT 0,
                    last_read_message_id TEXT,
                    last_read_seq      INTEGER NOT NULL DEFAULT 0,
                    UNIQUE(conversation_id, user_id)
                )
                """.trimIndent()
            )
            // key is the primary key, so a repeated key can't produce a second row. result is NOT
            // NULL, so a row never exists without its stored result.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS idempotency (
                    key        TEXT PRIMARY KEY,
                    result     TEXT NOT NULL,
                    created_at TEXT NOT NULL
                )
                """.trimIndent()
            )
            // detail is the only nullable column. No index exists on occurred_at, so reading
            // events by time scans the table.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS audit_event (
                    id          TEXT PRIMARY KEY,
                    occurred_at TEXT NOT NULL,
                    kind        TEXT NOT NULL,
                    detail      TEXT
                )
                """.trimIndent()
            )
            // progress is REAL with default 0, so it holds fractional values, and the schema sets
            // no upper bound. start_idempotency_key is NOT NULL but not UNIQUE, so the schema
            // alone doesn't stop two runs with the same key. response_message_id, completed_at and
            // failure_reason may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS agent_run (
                    id                    TEXT PRIMARY KEY,
                    conversation_id       TEXT NOT NULL,
                    agent_id              TEXT NOT NULL,
                    agent_name            TEXT NOT NULL,
                    model_id              TEXT NOT NULL,
                    model_name            TEXT NOT NULL,
                    is_local              INTEGER NOT NULL,
                    status                TEXT NOT NULL,
                    trigger_message_id    TEXT NOT NULL,
                    response_message_id   TEXT,
                    progress              REAL NOT NULL DEFAULT 0,
                    started_at            TEXT NOT NULL,
                    completed_at          TEXT,
                    failure_reason        TEXT,
                    start_idempotency_key TEXT NOT NULL,
                    partial_body          TEXT NOT NULL DEFAULT '',
                    chunk_seq             INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // Only conversation_id is indexed. Lookups of runs by agent_id or status scan the
            // table.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_agent_run_conversation
                    ON agent_run(conversation_id)
                """.trimIndent()
            )
            // message_id is nullable, so an attachment can exist before it is linked to a message,
            // while conversation_id is required from the start. size_bytes is a 64-bit integer in
            // SQLite, so sizes far above 4 GiB fit. vision_is_local has no default and stays NULL
            // until written.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS attachment (
                    id                      TEXT PRIMARY KEY,
                    conversation_id         TEXT NOT NULL,
                    message_id              TEXT,
                    kind                    TEXT NOT NULL,
                    file_name               TEXT NOT NULL,
                    stored_name             TEXT NOT NULL,
                    mime_type               TEXT NOT NULL,
                    size_bytes              INTEGER NOT NULL,
                    sha256                  TEXT NOT NULL,
                    width                   INTEGER,
                    height                  INTEGER,
                    has_thumbnail           INTEGER NOT NULL DEFAULT 0,
                    state                   TEXT NOT NULL,
                    vision_analysis_status  TEXT NOT NULL DEFAULT 'NONE',
                    vision_model_id         TEXT,
                    vision_model_name       TEXT,
                    vision_is_local         INTEGER,
                    failure_reason          TEXT,
                    uploader_id             TEXT NOT NULL,
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_attachment_conversation
                    ON attachment(conversation_id)
                """.trimIndent()
            )
            // Links a message to its agent run.
            addColumnIfMissing(stmt, "message", "agent_run_id", "TEXT")
            // External/local provider configuration. credential_ref holds a
            // reference, not a secret value.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS provider_config (
                    id                      TEXT PRIMARY KEY,
                    type                    TEXT NOT NULL,
                    label                   TEXT NOT NULL,
                    endpoint                TEXT,
                    execution_location      TEXT NOT NULL,
                    privacy_classification  TEXT NOT NULL,
                    enabled                 INTEGER NOT NULL DEFAULT 1,
                    health_status           TEXT NOT NULL DEFAULT 'UNAVAILABLE',
                    last_health_check       TEXT,
                    failure_reason          TEXT,
                    credential_ref          TEXT,
                    deployment_name         TEXT,
                    created_at              TEXT NOT NULL,
                    updated_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // The CREATE above lists no revision column, so every provider_config table, new or
            // old, gets revision from this call. SQLite's ALTER TABLE ADD COLUMN rejects NOT NULL
            // unless the column has a non-null default, so dropping DEFAULT 1 would make the add
            // fail. Rows present when the column arrives read revision 1.
            addColumnIfMissing(stmt, "provider_config", "revision", "INTEGER NOT NULL DEFAULT 1")
            // The primary key allows one row per key, and result is NOT NULL, so a row can't exist
            // without a result.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS provider_management_action (
                                    key TEXT PRIMARY KEY,
                                    result TEXT NOT NULL,
                                    created_at TEXT NOT NULL
                                )
                """.trimIndent()
            )
            // The CHECK pins singleton_id to 1 and the primary key forbids a second row with that
            // value, so the table holds zero or one row. Inserting id 2 fails the CHECK, and
            // inserting 1 twice fails the key. ui_preferences uses the same pattern. This table
            // has no other column, so whether its one row exists is all it can record.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS provider_management_action_migration (
                                    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1)
                                )
                """.trimIndent()
            )
            // Discovered and manually added models, with capability, health
            // and cost fields. user_display_name_override is the alias.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS model_definition (
                    id                          TEXT PRIMARY KEY,
                    provider_id                 TEXT NOT NULL,
                    provider_type               TEXT NOT NULL,
                    provider_label              TEXT NOT NULL,
                    model_id                    TEXT NOT NULL,
                    display_name                TEXT NOT NULL,
                    execution_location          TEXT NOT NULL,
                    privacy_classification      TEXT NOT NULL,
                    streaming                   INTEGER NOT NULL DEFAULT 0,
                    tool_call                   INTEGER NOT NULL DEFAULT 0,
                    vision                      INTEGER NOT NULL DEFAULT 0,
                    structured_output           INTEGER NOT NULL DEFAULT 0,
                    embedding                   INTEGER NOT NULL DEFAULT 0,
                    coding_suitable             INTEGER NOT NULL DEFAULT 0,
                    context_capacity            INTEGER,
                    estimated_latency_ms        INTEGER,
                    cost_metadata               TEXT,
                    enabled                     INTEGER NOT NULL DEFAULT 1,
                    available                   INTEGER NOT NULL DEFAULT 0,
                    health_status               TEXT NOT NULL DEFAULT 'UNAVAILABLE',
                    last_health_check           TEXT,
                    failure_reason              TEXT,
                    user_display_name_override  TEXT,
                    created_at                  TEXT NOT NULL,
                    updated_at                  TEXT NOT NULL,
                    UNIQUE(provider_id, model_id)
                )
                """.trimIndent()
            )
            // As with provider_config, revision reaches every model_definition table only through
            // this call, and existing rows read 1. The index below doesn't use revision, so the
            // two steps can be in either order.
            addColumnIfMissing(stmt, "model_definition", "revision", "INTEGER NOT NULL DEFAULT 1")
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_model_definition_provider
                    ON model_definition(provider_id)
                """.trimIndent()
            )
            // Model assignments at agent, conversation or instruction level.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS model_assignment (
                    id                      TEXT PRIMARY KEY,
                    level                   TEXT NOT NULL,
                    agent_definition_id     TEXT,
                    conversation_id         TEXT,
                    instruction_id          TEXT,
                    model_id                TEXT NOT NULL,
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Only agent_definition_id is indexed. The three target ids are all nullable, and no
            // CHECK ties level to which of them is set.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_model_assignment_agent
                    ON model_assignment(agent_definition_id)
                """.trimIndent()
            )
            // Model test results with timestamps.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS model_test_history (
                    id                      TEXT PRIMARY KEY,
                    model_id                TEXT NOT NULL,
                    success                 INTEGER NOT NULL,
                    response_preview        TEXT NOT NULL,
                    latency_ms              INTEGER,
                    failure_reason          TEXT,
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // model_name and execution_location are stored in each row. A history row keeps the
            // values it was written with, whatever later happens to the model they describe.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS agent_test_history (
                    id                      TEXT PRIMARY KEY,
                    agent_id                TEXT NOT NULL,
                    model_id                TEXT NOT NULL,
                    model_name              TEXT NOT NULL,
                    execution_location      TEXT NOT NULL,
                    success                 INTEGER NOT NULL,
                    response_preview        TEXT NOT NULL,
                    latency_ms              INTEGER,
                    failure_reason          TEXT,
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Extend existing agent_definition table
            addColumnIfMissing(stmt, "agent_definition", "communication_style", "TEXT")
            // These agent_definition columns carry no NOT NULL. An existing row reads the default,
            // but a writer can still store NULL explicitly, so readers need a fallback for NULL.
            // concise_responses reads 0 in any row that never set it.
            addColumnIfMissing(stmt, "agent_definition", "concise_responses", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "system_instructions", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "status_icon", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "allowed_tools", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "repository_permissions", "TEXT")
            // attachment_access and vision_access default to 1, while memory_access and
            // mental_thinking_access default to 0. An agent row that never set any of them reads 1
            // for the first two and 0 for the other two.
            addColumnIfMissing(stmt, "agent_definition", "attachment_access", "INTEGER DEFAULT 1")
            addColumnIfMissing(stmt, "agent_definition", "vision_access", "INTEGER DEFAULT 1")
            addColumnIfMissing(stmt, "agent_definition", "memory_access", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "mental_thinking_access", "INTEGER DEFAULT 0")
            // max_child_agents and max_delegation_depth both default to 0. No CHECK stops negative
            // values here.
            addColumnIfMissing(stmt, "agent_definition", "max_child_agents", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "max_delegation_depth", "INTEGER DEFAULT 0")
            // concurrency_limit defaults to 1, not 0, for any row that doesn't set it.
            addColumnIfMissing(stmt, "agent_definition", "concurrency_limit", "INTEGER DEFAULT 1")
            addColumnIfMissing(stmt, "agent_definition", "worktree_policy", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "commit_policy", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "validation_policy", "TEXT")
            // enabled is added with default 1 and no NOT NULL. Agents inserted without it, and
            // agents that existed before the column, both read 1.
            addColumnIfMissing(stmt, "agent_definition", "enabled", "INTEGER DEFAULT 1")
            // fallback_model_id and offline_model_id have no foreign key, and neither does
            // default_model_id. If the model they name is removed, these values stay as they are.
            addColumnIfMissing(stmt, "agent_definition", "fallback_model_id", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "offline_model_id", "TEXT")
            // Unlike the columns above, revision is NOT NULL, so the DEFAULT 1 is what lets it be
            // added to a table that already holds agents. All of those agents read revision 1
            // afterwards.
            addColumnIfMissing(stmt, "agent_definition", "revision", "INTEGER NOT NULL DEFAULT 1")

            // Skill registry tables. Versions carry the full definition,
            // lifecycle and changelog.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill (
                    id                              TEXT PRIMARY KEY,
                    workspace_id                    TEXT NOT NULL,
                    name                            TEXT NOT NULL,
                    purpose                         TEXT NOT NULL,
                    category                        TEXT NOT NULL,
                    owner                           TEXT NOT NULL,
                    scope                           TEXT NOT NULL,
                    status                          TEXT NOT NULL,
                    visibility                      TEXT NOT NULL DEFAULT 'PRIVATE',
                    current_published_version_id    TEXT,
                    draft_version_id                TEXT,
                    created_at                      TEXT NOT NULL,
                    updated_at                      TEXT NOT NULL,
                    retired_at                      TEXT,
                    UNIQUE(workspace_id, name)
                )
                """.trimIndent()
            )
            // version is TEXT, so ORDER BY version is lexical and "1.10" sorts before "1.9".
            // UNIQUE(skill_id, version) rejects a second row with the same version string for one
            // skill, but "1.0" and "1.0.0" count as different. The list columns default to '[]',
            // so a row inserted without them still holds a parseable empty JSON array.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_version (
                    id                          TEXT PRIMARY KEY,
                    skill_id                    TEXT NOT NULL,
                    version                     TEXT NOT NULL,
                    lifecycle                   TEXT NOT NULL DEFAULT 'DRAFT',
                    instructions                TEXT NOT NULL,
                    input_schema                TEXT,
                    output_schema               TEXT,
                    required_model_capabilities TEXT,
                    required_tools              TEXT NOT NULL DEFAULT '[]',
                    required_permissions        TEXT NOT NULL DEFAULT '[]',
                    preconditions               TEXT NOT NULL DEFAULT '[]',
                    guardrails                  TEXT NOT NULL DEFAULT '[]',
                    validation_rules            TEXT NOT NULL DEFAULT '[]',
                    examples                    TEXT NOT NULL DEFAULT '[]',
                    evaluation_scenarios        TEXT NOT NULL DEFAULT '[]',
                    expected_evidence           TEXT NOT NULL DEFAULT '[]',
                    changelog                   TEXT NOT NULL,
                    created_by                  TEXT NOT NULL,
                    created_at                  TEXT NOT NULL,
                    published_at                TEXT,
                    supersedes_version_id       TEXT,
                    content_hash                TEXT,
                    UNIQUE(skill_id, version)
                )
                """.trimIndent()
            )
            // The CREATE above has no revision, so this call supplies it for every skill_version
            // table. Versions already stored read 1.
            addColumnIfMissing(stmt, "skill_version", "revision", "INTEGER NOT NULL DEFAULT 1")
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_version_skill
                    ON skill_version(skill_id)
                """.trimIndent()
            )
            // UNIQUE(agent_id, skill_id) allows one row per agent and skill, whatever the version.
            // Moving an agent to another version of a skill means changing skill_version_id and
            // skill_version in the existing row, because inserting a second row fails.
            // usage_count, success_count and failure_count start at 0, and no CHECK ties them
            // together.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_assignment (
                    id                  TEXT PRIMARY KEY,
                    agent_id            TEXT NOT NULL,
                    skill_id            TEXT NOT NULL,
                    skill_version_id    TEXT NOT NULL,
                    skill_version       TEXT NOT NULL,
                    enabled             INTEGER NOT NULL DEFAULT 1,
                    priority            INTEGER NOT NULL DEFAULT 0,
                    agent_config        TEXT,
                    assigned_by         TEXT NOT NULL,
                    assigned_at         TEXT NOT NULL,
                    last_used_at        TEXT,
                    usage_count         INTEGER NOT NULL DEFAULT 0,
                    success_count       INTEGER NOT NULL DEFAULT 0,
                    failure_count       INTEGER NOT NULL DEFAULT 0,
                    retired             INTEGER NOT NULL DEFAULT 0,
                    UNIQUE(agent_id, skill_id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_assignment_agent
                    ON skill_assignment(agent_id)
                """.trimIndent()
            )
            // The UNIQUE(agent_id, skill_id) index is led by agent_id, so it can't serve lookups
            // by skill_id alone. This index covers that case.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_assignment_skill
                    ON skill_assignment(skill_id)
                """.trimIndent()
            )
            // approval_token is UNIQUE across the whole table, so one token can't be stored for
            // two approvals. used_at may be NULL, and nothing in the schema stops it from being
            // overwritten.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_approval (
                    id                  TEXT PRIMARY KEY,
                    skill_id            TEXT NOT NULL,
                    version_id          TEXT NOT NULL,
                    approver            TEXT NOT NULL,
                    approval_token      TEXT NOT NULL UNIQUE,
                    used_at             TEXT,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // The assertion and violation lists default to '[]'. latency_ms and failure_reason may
            // be NULL, while success is required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_test_run (
                    id                  TEXT PRIMARY KEY,
                    skill_version_id    TEXT NOT NULL,
                    agent_id            TEXT NOT NULL,
                    model_id            TEXT NOT NULL,
                    provider_id         TEXT NOT NULL,
                    execution_location  TEXT NOT NULL,
                    success             INTEGER NOT NULL,
                    response_preview    TEXT NOT NULL,
                    passed_assertions   TEXT NOT NULL DEFAULT '[]',
                    failed_assertions   TEXT NOT NULL DEFAULT '[]',
                    safety_violations   TEXT NOT NULL DEFAULT '[]',
                    latency_ms          INTEGER,
                    failure_reason      TEXT,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // passed_count and failed_count are stored counts starting at 0. Nothing ties them to
            // the evaluation_result rows with the matching evaluation_id. content_hash is added
            // further down, once evaluation_result exists.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS evaluation_run (
                    id                  TEXT PRIMARY KEY,
                    skill_version_id    TEXT NOT NULL,
                    agent_id            TEXT NOT NULL,
                    mode                TEXT NOT NULL,
                    compare_version_id  TEXT,
                    compare_model_id    TEXT,
                    passed_count        INTEGER NOT NULL DEFAULT 0,
                    failed_count        INTEGER NOT NULL DEFAULT 0,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // duration_ms is required. input_tokens and output_tokens are nullable, so a result
            // written without token counts holds NULL, not 0.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS evaluation_result (
                    id                  TEXT PRIMARY KEY,
                    evaluation_id       TEXT NOT NULL,
                    skill_version_id    TEXT NOT NULL,
                    agent_id            TEXT NOT NULL,
                    model_id            TEXT NOT NULL,
                    provider_id         TEXT NOT NULL,
                    execution_location  TEXT NOT NULL,
                    scenario_name       TEXT NOT NULL,
                    input               TEXT NOT NULL,
                    actual_result       TEXT NOT NULL,
                    passed              INTEGER NOT NULL,
                    failure_reasons     TEXT NOT NULL DEFAULT '[]',
                    safety_violations   TEXT NOT NULL DEFAULT '[]',
                    duration_ms         INTEGER NOT NULL,
                    input_tokens        INTEGER,
                    output_tokens       INTEGER,
                    evidence_references TEXT NOT NULL DEFAULT '[]',
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Keep this before the index that follows. On an evaluation_run table that exists
            // without content_hash, CREATE INDEX on (skill_version_id, content_hash) fails with
            // "no such column", and every step after it is skipped.
            addColumnIfMissing(stmt, "evaluation_run", "content_hash", "TEXT")
            // This serves runs of one skill version with a given content_hash. A lookup by
            // content_hash alone can't use it, because skill_version_id leads.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_evaluation_run_content
                                    ON evaluation_run(skill_version_id, content_hash)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_evaluation_result_run
                    ON evaluation_result(evaluation_id)
                """.trimIndent()
            )
            // state defaults to 'OPEN' and evidence to '[]'. skill_id is required, while agent_id
            // and skill_version_id may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS improvement_observation (
                    id                  TEXT PRIMARY KEY,
                    skill_id            TEXT NOT NULL,
                    source_type         TEXT NOT NULL,
                    source_reference    TEXT,
                    agent_id            TEXT,
                    skill_version_id    TEXT,
                    summary             TEXT NOT NULL,
                    evidence            TEXT NOT NULL DEFAULT '[]',
                    severity            TEXT NOT NULL,
                    user_impact         TEXT,
                    suggested_action    TEXT,
                    state               TEXT NOT NULL DEFAULT 'OPEN',
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // model_generated defaults to 0 and state to 'DRAFT'. current_version_id and
            // proposed_version_id are both required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS improvement_proposal (
                    id                      TEXT PRIMARY KEY,
                    skill_id                TEXT NOT NULL,
                    current_version_id      TEXT NOT NULL,
                    proposed_version_id     TEXT NOT NULL,
                    proposed_changes        TEXT NOT NULL,
                    reason                  TEXT NOT NULL,
                    expected_improvement    TEXT NOT NULL,
                    potential_risks         TEXT NOT NULL DEFAULT '[]',
                    required_evaluation     TEXT NOT NULL DEFAULT '[]',
                    proposed_by             TEXT NOT NULL,
                    model_generated         INTEGER NOT NULL DEFAULT 0,
                    state                   TEXT NOT NULL DEFAULT 'DRAFT',
                    source_observation_ids  TEXT NOT NULL DEFAULT '[]',
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // reassigned_agent_ids is a JSON list in one column. Finding the rollbacks that
            // touched a given agent means parsing every row.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_rollback (
                    id                      TEXT PRIMARY KEY,
                    skill_id                TEXT NOT NULL,
                    from_version_id         TEXT NOT NULL,
                    to_version_id           TEXT NOT NULL,
                    reason                  TEXT NOT NULL,
                    reassigned_agent_ids    TEXT NOT NULL DEFAULT '[]',
                    created_at              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Only start_time and outcome are required besides id and skill_version_id. end_time
            // may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS skill_usage_evidence (
                    id                  TEXT PRIMARY KEY,
                    skill_version_id    TEXT NOT NULL,
                    agent_id            TEXT,
                    instruction_ref     TEXT,
                    test_ref            TEXT,
                    model_id            TEXT,
                    provider_id         TEXT,
                    start_time          TEXT NOT NULL,
                    end_time            TEXT,
                    outcome             TEXT NOT NULL,
                    assertions          TEXT NOT NULL DEFAULT '[]',
                    user_correction     TEXT,
                    error_category      TEXT,
                    evidence_references TEXT NOT NULL DEFAULT '[]'
                )
                """.trimIndent()
            )
            // The same FTS5 requirement as message_fts applies. name and purpose are searchable,
            // and skill_id comes back with each hit but can't be matched. An FTS5 table has no
            // UNIQUE, so inserting the same skill twice yields two hits.
            stmt.execute(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS skill_fts USING fts5(
                    skill_id UNINDEXED,
                    name,
                    purpose,
                    tokenize = 'unicode61'
                )
                """.trimIndent()
            )

            // Instructions and their stage transitions
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS instruction (
                    id                          TEXT PRIMARY KEY,
                    conversation_id             TEXT NOT NULL,
                    originating_message_id      TEXT NOT NULL,
                    requested_by_user_id        TEXT NOT NULL,
                    summary                     TEXT NOT NULL,
                    full_reference              TEXT NOT NULL,
                    assigned_agent_ids          TEXT NOT NULL DEFAULT '[]',
                    coordinating_parent_agent_id TEXT,
                    selected_skill_versions     TEXT NOT NULL DEFAULT '[]',
                    dependencies                TEXT NOT NULL DEFAULT '[]',
                    state                       TEXT NOT NULL DEFAULT 'PROPOSED',
                    stage                       TEXT NOT NULL DEFAULT 'PROPOSED',
                    priority                    INTEGER NOT NULL DEFAULT 0,
                    failure_details             TEXT,
                    evidence_references         TEXT NOT NULL DEFAULT '[]',
                    idempotency_key             TEXT NOT NULL,
                    version                     INTEGER NOT NULL DEFAULT 0,
                    created_at                  TEXT NOT NULL,
                    updated_at                  TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_conversation
                    ON instruction(conversation_id)
                """.trimIndent()
            )
            // state and stage are separate columns with the same default, 'PROPOSED'. This index
            // covers state only, so filtering by stage scans.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_state
                    ON instruction(state)
                """.trimIndent()
            )
            // One row per stage change. note may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS instruction_stage_transition (
                    id                  TEXT PRIMARY KEY,
                    instruction_id      TEXT NOT NULL,
                    stage               TEXT NOT NULL,
                    note                TEXT,
                    occurred_at         TEXT NOT NULL
                )
                """.trimIndent()
            )
            // occurred_at is TEXT, so ordering through this index compares strings. That matches
            // time order only when every writer uses one fixed-width format. For example,
            // "12:00:05.5Z" sorts before "12:00:05Z" because "." is below "Z", although it is the
            // later time. Mixing "Z" and "+01:00" offsets breaks the order the same way. The same
            // holds for every TEXT timestamp index in this schema.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_stage_instruction
                    ON instruction_stage_transition(instruction_id, occurred_at)
                """.trimIndent()
            )

            // agent_run extended with instruction-linked fields
            addColumnIfMissing(stmt, "agent_run", "instruction_id", "TEXT")
            // parent_run_id and the other added run fields have no foreign key, so a run can name
            // a parent id that has no row.
            addColumnIfMissing(stmt, "agent_run", "parent_run_id", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "role", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "last_heartbeat_at", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "progress_summary", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "usage_metadata", "TEXT")
            // retry_count is added without NOT NULL. Existing runs read 0, but NULL can still be
            // stored, unlike the two list columns below.
            addColumnIfMissing(stmt, "agent_run", "retry_count", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_run", "cancellation_details", "TEXT")
            // NOT NULL columns added to a populated agent_run need a non-null default. Every run
            // that exists when these two columns arrive reads '[]', which parses as an empty JSON
            // list.
            addColumnIfMissing(stmt, "agent_run", "evidence_references", "TEXT NOT NULL DEFAULT '[]'")
            addColumnIfMissing(stmt, "agent_run", "selected_skill_versions", "TEXT NOT NULL DEFAULT '[]'")
            // agent_definition_id sits beside the original agent_id column, and nothing ties the
            // two together.
            addColumnIfMissing(stmt, "agent_run", "agent_definition_id", "TEXT")

            // dependency_edge
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS dependency_edge (
                    id                  TEXT PRIMARY KEY,
                    instruction_id      TEXT NOT NULL,
                    from_run_id         TEXT NOT NULL,
                    to_run_id           TEXT NOT NULL,
                    type                TEXT NOT NULL,
                    resolved            INTEGER NOT NULL DEFAULT 0,
                    created_at          TEXT NOT NULL,
                    resolved_at         TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_dependency_edge_instruction
                    ON dependency_edge(instruction_id)
                """.trimIndent()
            )
            // Only to_run_id is indexed here. Edges by from_run_id are found through the
            // instruction_id index above or by scanning.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_dependency_edge_to_run
                    ON dependency_edge(to_run_id)
                """.trimIndent()
            )

            // agent_question
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS agent_question (
                    id                  TEXT PRIMARY KEY,
                    instruction_id      TEXT NOT NULL,
                    agent_run_id        TEXT NOT NULL,
                    agent_id            TEXT NOT NULL,
                    question            TEXT NOT NULL,
                    answer_type         TEXT NOT NULL DEFAULT 'FREE_TEXT',
                    options             TEXT NOT NULL DEFAULT '[]',
                    code_context        TEXT,
                    suggested_answers   TEXT NOT NULL DEFAULT '[]',
                    status              TEXT NOT NULL DEFAULT 'OPEN',
                    asked_at            TEXT NOT NULL,
                    resolved_at         TEXT,
                    deferred_to         TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_agent_question_instruction
                    ON agent_question(instruction_id)
                """.trimIndent()
            )
            // status defaults to 'OPEN'. This index lets questions be listed by status without
            // scanning every row.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_agent_question_status
                    ON agent_question(status)
                """.trimIndent()
            )

            // user_answer
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS user_answer (
                    id                  TEXT PRIMARY KEY,
                    question_id         TEXT NOT NULL,
                    answer              TEXT NOT NULL,
                    selected_options    TEXT NOT NULL DEFAULT '[]',
                    idempotency_key     TEXT NOT NULL,
                    answered_at         TEXT NOT NULL,
                    UNIQUE(question_id, idempotency_key)
                )
                """.trimIndent()
            )

            // coordination_message
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS coordination_message (
                    id                  TEXT PRIMARY KEY,
                    conversation_id     TEXT NOT NULL,
                    instruction_id      TEXT NOT NULL,
                    from_agent_id       TEXT NOT NULL,
                    to_agent_id         TEXT,
                    kind                TEXT NOT NULL,
                    body                TEXT NOT NULL,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // This serves one conversation's coordination messages in created_at order, under the
            // TEXT ordering rule at idx_instruction_stage_instruction.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_coordination_message_conversation
                    ON coordination_message(conversation_id, created_at)
                """.trimIndent()
            )

            // consolidated_result
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS consolidated_result (
                    id                          TEXT PRIMARY KEY,
                    instruction_id              TEXT NOT NULL,
                    conversation_id             TEXT NOT NULL,
                    coordinator_agent_id        TEXT,
                    summary                     TEXT NOT NULL,
                    contributions               TEXT NOT NULL DEFAULT '[]',
                    remaining_blockers          TEXT NOT NULL DEFAULT '[]',
                    failed_or_cancelled_runs    TEXT NOT NULL DEFAULT '[]',
                    evidence_references         TEXT NOT NULL DEFAULT '[]',
                    created_at                  TEXT NOT NULL
                )
                """.trimIndent()
            )

            // activity_item
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS activity_item (
                    id                      TEXT PRIMARY KEY,
                    conversation_id         TEXT NOT NULL,
                    instruction_id          TEXT,
                    kind                    TEXT NOT NULL,
                    priority                INTEGER NOT NULL DEFAULT 0,
                    ref_id                  TEXT NOT NULL,
                    summary                 TEXT NOT NULL,
                    detail                  TEXT,
                    requires_user_action    INTEGER NOT NULL DEFAULT 0,
                    occurred_at             TEXT NOT NULL,
                    resolved_at             TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_activity_item_conversation
                    ON activity_item(conversation_id, occurred_at)
                """.trimIndent()
            )
            // requires_user_action leads, so this index serves "rows needing action, ordered by
            // priority" but not priority alone. priority defaults to 0, so rows without an
            // explicit priority tie.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_activity_item_requires_action
                    ON activity_item(requires_user_action, priority)
                """.trimIndent()
            )

            // reassignment_history
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS reassignment_history (
                    id              TEXT PRIMARY KEY,
                    agent_run_id    TEXT NOT NULL,
                    from_agent_id   TEXT NOT NULL,
                    to_agent_id     TEXT NOT NULL,
                    reason          TEXT NOT NULL,
                    occurred_at     TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Repository, worktree, session, tool, commit
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS repository_registry (
                    id              TEXT PRIMARY KEY,
                    canonical_path  TEXT NOT NULL UNIQUE,
                    display_name    TEXT NOT NULL,
                    remote_url      TEXT,
                    default_branch  TEXT,
                    last_head_sha   TEXT,
                    last_branch     TEXT,
                    last_clean      INTEGER NOT NULL DEFAULT 1,
                    last_synced_at  TEXT,
                    registered_at   TEXT NOT NULL,
                    updated_at      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_repository_registry_path
                    ON repository_registry(canonical_path)
                """.trimIndent()
            )
            // version starts at 1 here, while instruction.version starts at 0, so code comparing
            // versions across the two can't assume the same base. compaction_status defaults to
            // 'NOT_REQUIRED' and cleanup_status to 'PROPOSED'.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS session (
                    id                  TEXT PRIMARY KEY,
                    conversation_id     TEXT,
                    instruction_id      TEXT,
                    owner_agent_id      TEXT,
                    status              TEXT NOT NULL,
                    repository_id       TEXT,
                    branch              TEXT,
                    worktree_id         TEXT,
                    objective           TEXT,
                    dependencies        TEXT NOT NULL DEFAULT '[]',
                    evidence_references TEXT NOT NULL DEFAULT '[]',
                    compaction_status   TEXT NOT NULL DEFAULT 'NOT_REQUIRED',
                    cleanup_status      TEXT NOT NULL DEFAULT 'PROPOSED',
                    created_at          TEXT NOT NULL,
                    updated_at          TEXT NOT NULL,
                    completed_at         TEXT,
                    archived_at         TEXT,
                    version             INTEGER NOT NULL DEFAULT 1
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_session_status
                    ON session(status)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_session_instruction
                    ON session(instruction_id)
                """.trimIndent()
            )
            // The composite primary key admits an agent once per session. Re-adding an agent
            // already present fails instead of updating joined_at.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS session_participant (
                    session_id  TEXT NOT NULL,
                    agent_id    TEXT NOT NULL,
                    joined_at   TEXT NOT NULL,
                    PRIMARY KEY (session_id, agent_id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS worktree (
                    id                  TEXT PRIMARY KEY,
                    repository_id       TEXT NOT NULL,
                    session_id          TEXT,
                    agent_run_id        TEXT,
                    branch              TEXT NOT NULL,
                    canonical_path      TEXT NOT NULL,
                    resolved_real_path  TEXT,
                    base_branch         TEXT,
                    base_sha            TEXT,
                    current_head        TEXT,
                    status              TEXT NOT NULL,
                    retention           TEXT NOT NULL DEFAULT 'MANUAL_ONLY',
                    dirty               INTEGER NOT NULL DEFAULT 0,
                    untracked_file_count INTEGER NOT NULL DEFAULT 0,
                    modified_file_count INTEGER NOT NULL DEFAULT 0,
                    active_claim_count  INTEGER NOT NULL DEFAULT 0,
                    evidence_references TEXT NOT NULL DEFAULT '[]',
                    created_at          TEXT NOT NULL,
                    updated_at          TEXT NOT NULL,
                    FOREIGN KEY (repository_id) REFERENCES repository_registry(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_worktree_session
                    ON worktree(session_id)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_worktree_status
                    ON worktree(status)
                """.trimIndent()
            )
            // worktree_id may be NULL, and a NULL foreign key is never checked, so a claim without
            // a worktree is accepted even with enforcement on. resolved_paths defaults to '[]'.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS scope_claim (
                    id              TEXT PRIMARY KEY,
                    agent_run_id    TEXT NOT NULL,
                    session_id      TEXT,
                    repository_id    TEXT,
                    worktree_id      TEXT,
                    claim_type       TEXT NOT NULL,
                    claim_mode       TEXT NOT NULL,
                    canonical_path   TEXT NOT NULL,
                    resolved_paths    TEXT NOT NULL DEFAULT '[]',
                    reason           TEXT,
                    status           TEXT NOT NULL,
                    last_heartbeat_at TEXT,
                    expires_at        TEXT,
                    created_at       TEXT NOT NULL,
                    FOREIGN KEY (worktree_id) REFERENCES worktree(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_scope_claim_worktree
                    ON scope_claim(worktree_id)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_scope_claim_status
                    ON scope_claim(status)
                """.trimIndent()
            )
            // name is UNIQUE. requires_approval and destructive default to 0, enabled to 1 and
            // redaction_policy to 'NONE'. A tool inserted without these reads as enabled, not
            // destructive and not requiring approval.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS tool_definition (
                    id              TEXT PRIMARY KEY,
                    name            TEXT NOT NULL UNIQUE,
                    category        TEXT NOT NULL,
                    description     TEXT NOT NULL,
                    requires_approval INTEGER NOT NULL DEFAULT 0,
                    destructive     INTEGER NOT NULL DEFAULT 0,
                    redaction_policy TEXT NOT NULL DEFAULT 'NONE',
                    enabled         INTEGER NOT NULL DEFAULT 1
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS tool_execution (
                    id              TEXT PRIMARY KEY,
                    tool_id         TEXT NOT NULL,
                    tool_name       TEXT NOT NULL,
                    agent_run_id    TEXT,
                    session_id      TEXT,
                    worktree_id     TEXT,
                    inputs_json     TEXT NOT NULL DEFAULT '[]',
                    output_json     TEXT,
                    permission      TEXT NOT NULL,
                    state           TEXT NOT NULL,
                    approved_by     TEXT,
                    error_category  TEXT,
                    error_message   TEXT,
                    started_at      TEXT,
                    completed_at    TEXT,
                    duration_ms     INTEGER,
                    FOREIGN KEY (tool_id) REFERENCES tool_definition(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_tool_execution_session
                    ON tool_execution(session_id)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_tool_execution_state
                    ON tool_execution(state)
                """.trimIndent()
            )
            // decided_by, decided_at and decision_reason may be NULL. The decision idempotency
            // columns are added further down.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS approval_request (
                    id            TEXT PRIMARY KEY,
                    kind          TEXT NOT NULL,
                    target_id     TEXT NOT NULL,
                    agent_run_id  TEXT,
                    requested_by  TEXT NOT NULL,
                    summary       TEXT NOT NULL,
                    state         TEXT NOT NULL,
                    decided_by    TEXT,
                    decision_reason TEXT,
                    created_at    TEXT NOT NULL,
                    decided_at    TEXT,
                    expires_at    TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_approval_request_state
                    ON approval_request(state)
                """.trimIndent()
            )
            // These are added nullable with no default. Every request that exists when they
            // arrive, and every new one that doesn't set them, reads NULL.
            addColumnIfMissing(stmt, "approval_request", "decision_idempotency_key", "TEXT")
            addColumnIfMissing(stmt, "approval_request", "decision_request_fingerprint", "TEXT")
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS commit_checkpoint (
                    id              TEXT PRIMARY KEY,
                    session_id      TEXT NOT NULL,
                    worktree_id     TEXT,
                    branch          TEXT,
                    head_before     TEXT,
                    head_after      TEXT,
                    commit_sha      TEXT,
                    checkpoint_reason TEXT NOT NULL,
                    approval_request_id TEXT,
                    approved        INTEGER NOT NULL DEFAULT 0,
                    pushed          INTEGER NOT NULL DEFAULT 0,
                    created_at      TEXT NOT NULL,
                    completed_at    TEXT,
                    FOREIGN KEY (session_id) REFERENCES session(id)
                )
                """.trimIndent()
            )
            // claim_id_a and claim_id_b have no foreign key and no ordering rule, so to the schema
            // the pairs (a, b) and (b, a) are different rows.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS conflict_resolution (
                    id              TEXT PRIMARY KEY,
                    session_id      TEXT,
                    worktree_id     TEXT,
                    claim_id_a      TEXT NOT NULL,
                    claim_id_b      TEXT NOT NULL,
                    path            TEXT NOT NULL,
                    proposed_resolution TEXT,
                    state           TEXT NOT NULL,
                    created_at      TEXT NOT NULL,
                    resolved_at     TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS heartbeat (
                    id              TEXT PRIMARY KEY,
                    session_id      TEXT NOT NULL,
                    entity_kind     TEXT NOT NULL,
                    entity_id       TEXT NOT NULL,
                    at              TEXT NOT NULL,
                    stale           INTEGER NOT NULL DEFAULT 0,
                    FOREIGN KEY (session_id) REFERENCES session(id)
                )
                """.trimIndent()
            )
            // This serves the newest heartbeats for one session and entity_kind through ORDER BY
            // at. entity_id isn't in the index, so narrowing to one entity filters the rows it
            // yields.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_heartbeat_entity
                    ON heartbeat(session_id, entity_kind, at)
                """.trimIndent()
            )

            // Records, permissions, staging / publication
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_config (
                    id                  TEXT PRIMARY KEY,
                    root_dir            TEXT NOT NULL,
                    mode                TEXT NOT NULL,
                    allowed_subdirs     TEXT NOT NULL,
                    auto_publication_rules TEXT NOT NULL,
                    indexing_enabled    INTEGER NOT NULL DEFAULT 1,
                    search_enabled      INTEGER NOT NULL DEFAULT 1,
                    created_at          TEXT NOT NULL,
                    updated_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Most list columns here are NOT NULL with no default, unlike elsewhere in this
            // schema. Every insert has to supply tags, source_refs and every related_*_ids column.
            // content_hash is required, and version and schema_version both start at 1.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_record (
                    id                      TEXT PRIMARY KEY,
                    schema_version          INTEGER NOT NULL DEFAULT 1,
                    type                    TEXT NOT NULL,
                    title                   TEXT NOT NULL,
                    summary                 TEXT NOT NULL,
                    body                    TEXT NOT NULL,
                    state                   TEXT NOT NULL,
                    owner                   TEXT NOT NULL,
                    workspace_id            TEXT,
                    visibility              TEXT NOT NULL DEFAULT 'SHARED',
                    owning_agent_id         TEXT,
                    author_agent_id         TEXT,
                    tags                    TEXT NOT NULL,
                    source_type             TEXT,
                    source_refs             TEXT NOT NULL,
                    related_conversation_ids TEXT NOT NULL,
                    related_message_ids     TEXT NOT NULL,
                    related_instruction_ids TEXT NOT NULL,
                    related_session_ids     TEXT NOT NULL,
                    related_agent_ids       TEXT NOT NULL,
                    related_skill_version_ids TEXT NOT NULL,
                    related_repository_ids  TEXT NOT NULL,
                    related_commit_checkpoint_ids TEXT NOT NULL,
                    freshness               TEXT NOT NULL DEFAULT 'UNKNOWN',
                    created_at              TEXT NOT NULL,
                    updated_at              TEXT NOT NULL,
                    effective_at            TEXT,
                    freshness_at            TEXT,
                    review_after_at          TEXT,
                    expires_at              TEXT,
                    supersedes_record_id    TEXT,
                    superseded_by_record_id TEXT,
                    content_hash            TEXT NOT NULL,
                    file_ref                TEXT,
                    version                 INTEGER NOT NULL DEFAULT 1,
                    idempotency_key         TEXT
                )
                """.trimIndent()
            )
            // (type, state) serves type alone or type with state, but not state alone.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_type
                    ON mt_record(type, state)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_workspace
                    ON mt_record(workspace_id, visibility)
                """.trimIndent()
            )
            // Within each freshness value, rows with a NULL review_after_at come first, since NULL
            // sorts lowest in SQLite ordering.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_freshness
                    ON mt_record(freshness, review_after_at)
                """.trimIndent()
            )
            // This index isn't UNIQUE, so two records can share a content_hash.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_content_hash
                    ON mt_record(content_hash)
                """.trimIndent()
            )
            // Only rows with a non-null idempotency_key enter this index. Any number of records
            // may have NULL there, but a given non-null key can appear once, and a second insert
            // with it fails. A query can use this index only when its WHERE implies
            // idempotency_key IS NOT NULL; an equality test on the key does.
            stmt.execute(
                """
                CREATE UNIQUE INDEX IF NOT EXISTS idx_mt_record_idempotency
                    ON mt_record(idempotency_key) WHERE idempotency_key IS NOT NULL
                """.trimIndent()
            )
            // Same FTS5 requirement as message_fts. title, summary, body and tags are searchable,
            // and record_id can't be matched.
            stmt.execute(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS mt_record_fts USING fts5(
                    record_id UNINDEXED,
                    title,
                    summary,
                    body,
                    tags,
                    tokenize = 'unicode61'
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_reference (
                    id                        TEXT PRIMARY KEY,
                    record_id                 TEXT NOT NULL,
                    referencing_entity_type   TEXT NOT NULL,
                    referencing_entity_id     TEXT NOT NULL,
                    relationship_type         TEXT NOT NULL,
                    relevance_reason          TEXT,
                    created_by                TEXT NOT NULL,
                    created_at                TEXT NOT NULL,
                    last_used_at              TEXT,
                    access_count              INTEGER NOT NULL DEFAULT 0,
                    active                    INTEGER NOT NULL DEFAULT 1,
                    workspace_id              TEXT,
                    FOREIGN KEY (record_id) REFERENCES mt_record(id)
                )
                """.trimIndent()
            )
            // (record_id, active) serves "active references of one record".
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_reference_record
                    ON mt_reference(record_id, active)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_reference_entity
                    ON mt_reference(referencing_entity_type, referencing_entity_id)
                """.trimIndent()
            )
            // restricted_record_ids is NOT NULL with no default, so every grant must supply it.
            // revoked_at may be NULL, and nothing stops two rows with the same agent_id and
            // capability.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_permission (
                    id                  TEXT PRIMARY KEY,
                    agent_id            TEXT NOT NULL,
                    capability          TEXT NOT NULL,
                    workspace_id        TEXT,
                    restricted_record_ids TEXT NOT NULL,
                    granted_at          TEXT NOT NULL,
                    revoked_at          TEXT,
                    granted_by         TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_permission_agent
                    ON mt_permission(agent_id, capability)
                """.trimIndent()
            )
            // Both hashes and candidates_json are required when a row is written. resolved_at,
            // resolution and resolved_by may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_conflict (
                    id                      TEXT PRIMARY KEY,
                    record_id               TEXT NOT NULL,
                    conflict_type           TEXT NOT NULL,
                    local_content_hash      TEXT NOT NULL,
                    external_content_hash   TEXT NOT NULL,
                    candidates_json         TEXT NOT NULL,
                    detected_at             TEXT NOT NULL,
                    resolved_at             TEXT,
                    resolution              TEXT,
                    resolved_by             TEXT,
                    state                   TEXT NOT NULL,
                    FOREIGN KEY (record_id) REFERENCES mt_record(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS mt_publication_approval (
                    id                  TEXT PRIMARY KEY,
                    record_id           TEXT NOT NULL,
                    publication_kind    TEXT NOT NULL,
                    source_type         TEXT NOT NULL,
                    source_id           TEXT NOT NULL,
                    requested_by        TEXT NOT NULL,
                    state               TEXT NOT NULL,
                    decided_by           TEXT,
                    reason              TEXT,
                    created_at          TEXT NOT NULL,
                    decided_at          TEXT
                )
                """.trimIndent()
            )

            // Context manifests, compaction, context usage
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS context_manifest (
                    id                      TEXT PRIMARY KEY,
                    instruction_id          TEXT,
                    agent_run_id            TEXT,
                    model_id                TEXT,
                    provider_id             TEXT,
                    conversation_id         TEXT,
                    context_capacity        INTEGER NOT NULL,
                    reserved_output_budget  INTEGER NOT NULL,
                    estimated_input_tokens  INTEGER NOT NULL,
                    actual_input_tokens     INTEGER,
                    selected_items_json     TEXT NOT NULL,
                    excluded_items_json     TEXT NOT NULL,
                    compaction_record_ids   TEXT NOT NULL,
                    privacy_decision        TEXT NOT NULL,
                    version                 INTEGER NOT NULL DEFAULT 1,
                    created_at             TEXT NOT NULL,
                    content_hash           TEXT NOT NULL
                )
                """.trimIndent()
            )
            // A manifest with NULL agent_run_id is still indexed, under NULL.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_context_manifest_run
                    ON context_manifest(agent_run_id, created_at)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_context_manifest_conversation
                    ON context_manifest(conversation_id, created_at)
                """.trimIndent()
            )
            // There is one row per agent_run_id. A plain insert for a run that already has a row
            // fails on the key, so a new reading has to update or replace that row. Every count is
            // NOT NULL with no default, so each write supplies all of them.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS context_usage (
                    agent_run_id        TEXT PRIMARY KEY,
                    model_id            TEXT,
                    context_capacity    INTEGER NOT NULL,
                    estimated_use       INTEGER NOT NULL,
                    reserved_output     INTEGER NOT NULL,
                    mandatory_item_count INTEGER NOT NULL,
                    selected_item_count INTEGER NOT NULL,
                    excluded_item_count INTEGER NOT NULL,
                    privacy_exclusions  INTEGER NOT NULL,
                    freshness_warnings  INTEGER NOT NULL,
                    active_compaction_id TEXT,
                    last_compaction_id  TEXT,
                    next_threshold      INTEGER NOT NULL,
                    updated_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // There is one pointer per (target_type, target_id). Both referenced ids may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS active_context_pointer (
                    target_type         TEXT NOT NULL,
                    target_id          TEXT NOT NULL,
                    active_compaction_id TEXT,
                    active_manifest_id TEXT,
                    updated_at         TEXT NOT NULL,
                    PRIMARY KEY (target_type, target_id)
                )
                """.trimIndent()
            )
            // The thresholds and reserved_output_budget are required integers. No CHECK orders
            // warning_threshold against automatic_threshold.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS compaction_request (
                    id                  TEXT PRIMARY KEY,
                    target_type         TEXT NOT NULL,
                    target_id           TEXT NOT NULL,
                    state               TEXT NOT NULL,
                    warning_threshold   INTEGER NOT NULL,
                    automatic_threshold INTEGER NOT NULL,
                    reserved_output_budget INTEGER NOT NULL,
                    preferred_model_id  TEXT,
                    created_at          TEXT NOT NULL,
                    started_at          TEXT,
                    completed_at        TEXT,
                    failure_reason      TEXT
                )
                """.trimIndent()
            )
            // validation_status starts as 'PENDING', and both token counts default to 0. The
            // retained_* columns are NOT NULL with no default.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS compaction_record (
                    id                      TEXT PRIMARY KEY,
                    target_type             TEXT NOT NULL,
                    target_id               TEXT NOT NULL,
                    source_scope_start     TEXT NOT NULL,
                    source_scope_end        TEXT NOT NULL,
                    source_ids              TEXT NOT NULL,
                    source_hashes           TEXT NOT NULL,
                    structured_summary       TEXT NOT NULL,
                    retained_decisions       TEXT NOT NULL,
                    retained_constraints     TEXT NOT NULL,
                    retained_assumptions     TEXT NOT NULL,
                    retained_open_questions  TEXT NOT NULL,
                    retained_answers         TEXT NOT NULL,
                    retained_blockers        TEXT NOT NULL,
                    retained_dependencies    TEXT NOT NULL,
                    retained_evidence        TEXT NOT NULL,
                    retained_file_references TEXT NOT NULL,
                    retained_commit_references TEXT NOT NULL,
                    last_known_state         TEXT NOT NULL,
                    model                    TEXT,
                    provider                 TEXT,
                    policy_version           TEXT NOT NULL,
                    created_at               TEXT NOT NULL,
                    input_token_estimate     INTEGER NOT NULL DEFAULT 0,
                    output_token_count       INTEGER NOT NULL DEFAULT 0,
                    validation_status        TEXT NOT NULL DEFAULT 'PENDING',
                    supersedes_compaction_id TEXT,
                    content_hash             TEXT NOT NULL,
                    state                    TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_compaction_record_target
                    ON compaction_record(target_type, target_id, created_at)
                """.trimIndent()
            )

            // Remote host registration, device trust, remote session, frame log
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_host_registration (
                    id                  TEXT PRIMARY KEY,
                    host_id             TEXT NOT NULL UNIQUE,
                    enabled             INTEGER NOT NULL DEFAULT 0,
                    relay_endpoint      TEXT,
                    allowed_device_ids  TEXT NOT NULL DEFAULT '[]',
                    protocol_version    INTEGER NOT NULL DEFAULT 1,
                    credential_state    TEXT NOT NULL DEFAULT 'FRESH',
                    last_credential_rotation TEXT,
                    rotation_due_at     TEXT,
                    last_remote_connection  TEXT,
                    last_lan_connection  TEXT,
                    registered_at       TEXT NOT NULL,
                    updated_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // The defaults give a device inserted without them LAN access only. lan_allowed and
            // biometric_required are 1, while remote_allowed, remote_approvals and
            // remote_attachments are 0. credential_state starts at 'FRESH' and revision at 1.
            // suspended_at and revoked_at are NULL until written.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_device_trust (
                    device_id               TEXT PRIMARY KEY,
                    host_id                 TEXT NOT NULL,
                    display_name            TEXT NOT NULL,
                    lan_allowed             INTEGER NOT NULL DEFAULT 1,
                    remote_allowed          INTEGER NOT NULL DEFAULT 0,
                    remote_approvals        INTEGER NOT NULL DEFAULT 0,
                    remote_attachments      INTEGER NOT NULL DEFAULT 0,
                    biometric_required      INTEGER NOT NULL DEFAULT 1,
                    credential_state        TEXT NOT NULL DEFAULT 'FRESH',
                    device_public_key_b64   TEXT,
                    device_fingerprint      TEXT,
                    device_credential_version INTEGER NOT NULL DEFAULT 1,
                    last_remote_connection  TEXT,
                    last_lan_connection     TEXT,
                    active_remote_session   TEXT,
                    suspended_at            TEXT,
                    revoked_at              TEXT,
                    paired_at               TEXT NOT NULL,
                    revision                INTEGER NOT NULL DEFAULT 1,
                    updated_at             TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Add missing columns to remote_device_trust for existing installs
            addColumnIfMissing(stmt, "remote_device_trust", "device_public_key_b64", "TEXT")
            addColumnIfMissing(stmt, "remote_device_trust", "device_fingerprint", "TEXT")
            // device_credential_version is NOT NULL, so adding it to an existing
            // remote_device_trust needs this non-null default. Every device already stored reads
            // version 1 once the column is added.
            addColumnIfMissing(stmt, "remote_device_trust", "device_credential_version", "INTEGER NOT NULL DEFAULT 1")
            // revision is NOT NULL as well. Every device present when it is added reads 1.
            addColumnIfMissing(stmt, "remote_device_trust", "revision", "INTEGER NOT NULL DEFAULT 1")
            // There is one row per key. The outcome columns are all nullable, so a row may hold
            // result values, error values, both or neither, and no CHECK forces one set.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_device_action (
                    key                 TEXT PRIMARY KEY,
                    request_fingerprint TEXT NOT NULL,
                    device_id           TEXT NOT NULL,
                    action              TEXT NOT NULL,
                    result_state        TEXT,
                    result_revision     INTEGER,
                    result_changed      INTEGER,
                    result_updated_at   TEXT,
                    error_code          TEXT,
                    error_message       TEXT,
                    created_at          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // sequence_checkpoint, retry_count and reconnect_count start at 0. idempotency_key
            // isn't UNIQUE.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_session (
                    id                  TEXT PRIMARY KEY,
                    device_id           TEXT NOT NULL,
                    host_id             TEXT NOT NULL,
                    transport_mode      TEXT NOT NULL,
                    state               TEXT NOT NULL,
                    encryption_state    TEXT NOT NULL,
                    key_rotation_state  TEXT NOT NULL,
                    sequence_checkpoint INTEGER NOT NULL DEFAULT 0,
                    sync_cursor         TEXT,
                    quality_classification TEXT NOT NULL DEFAULT 'UNKNOWN',
                    last_rtt_ms         INTEGER,
                    retry_count         INTEGER NOT NULL DEFAULT 0,
                    reconnect_count     INTEGER NOT NULL DEFAULT 0,
                    sync_lag_ms         INTEGER,
                    failure_reason      TEXT,
                    idempotency_key     TEXT,
                    created_at          TEXT NOT NULL,
                    updated_at          TEXT NOT NULL,
                    closed_at           TEXT
                )
                """.trimIndent()
            )
            // delivered and expired both default to 0, and the schema doesn't make them exclusive.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_frame_log (
                    id              TEXT PRIMARY KEY,
                    session_id      TEXT NOT NULL,
                    source_id       TEXT NOT NULL,
                    destination_id  TEXT NOT NULL,
                    frame_type      TEXT NOT NULL,
                    sequence        INTEGER NOT NULL,
                    correlation_id  TEXT,
                    idempotency_key TEXT,
                    forwarded_at    TEXT NOT NULL,
                    acknowledged_at TEXT,
                    delivered       INTEGER NOT NULL DEFAULT 0,
                    expired         INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // (session_id, sequence) serves one session's frames in sequence order. It isn't
            // UNIQUE, so one sequence can be logged twice.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_remote_frame_log_session
                    ON remote_frame_log(session_id, sequence)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_remote_session_device
                    ON remote_session(device_id, state)
                """.trimIndent()
            )
            // host_id is UNIQUE, so each host has at most one identity row. A second insert for
            // the same host fails, so a new key has to overwrite the values in the existing row,
            // such as key_version and rotated_at. signature_algorithm defaults to 'Ed25519'. The
            // table has a public key column and a secure_store_ref, but no column for private key
            // material.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS remote_host_identity (
                    id                  TEXT PRIMARY KEY,
                    host_id             TEXT NOT NULL UNIQUE,
                    public_identity_key TEXT NOT NULL,
                    signature_algorithm TEXT NOT NULL DEFAULT 'Ed25519',
                    key_version         INTEGER NOT NULL DEFAULT 1,
                    fingerprint          TEXT NOT NULL,
                    secure_store_ref    TEXT NOT NULL,
                    created_at          TEXT NOT NULL,
                    rotated_at          TEXT,
                    updated_at          TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Executive instances, objectives, work items, evidence and budgets.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_instance (
                    id               TEXT PRIMARY KEY,
                    manifest_version INTEGER NOT NULL,
                    status           TEXT NOT NULL,
                    created_at       TEXT NOT NULL,
                    updated_at       TEXT NOT NULL,
                    paused_at        TEXT,
                    stopped_at       TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_objective (
                    id                TEXT PRIMARY KEY,
                    executive_id      TEXT NOT NULL,
                    title             TEXT NOT NULL,
                    description       TEXT NOT NULL,
                    status            TEXT NOT NULL,
                    parent_objective_id TEXT,
                    child_objective_ids TEXT NOT NULL DEFAULT '',
                    acceptance_criteria TEXT NOT NULL DEFAULT '',
                    created_at        TEXT NOT NULL,
                    updated_at        TEXT NOT NULL,
                    completed_at      TEXT
                )
                """.trimIndent()
            )
            // retry_count starts at 0 against a default max_retries of 3, and no CHECK keeps
            // retry_count at or below max_retries. model_budget and time_budget_ms have no
            // default.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS work_item (
                    id                TEXT PRIMARY KEY,
                    executive_id      TEXT NOT NULL,
                    objective_id      TEXT NOT NULL,
                    title             TEXT NOT NULL,
                    description       TEXT NOT NULL,
                    status            TEXT NOT NULL,
                    priority          INTEGER NOT NULL DEFAULT 0,
                    kind              TEXT NOT NULL,
                    acceptance_criteria TEXT NOT NULL DEFAULT '',
                    model_budget      TEXT NOT NULL,
                    time_budget_ms    INTEGER NOT NULL,
                    retry_count       INTEGER NOT NULL DEFAULT 0,
                    max_retries       INTEGER NOT NULL DEFAULT 3,
                    created_at        TEXT NOT NULL,
                    started_at        TEXT,
                    completed_at      TEXT,
                    blocked_reason    TEXT,
                    worker_run_ids    TEXT NOT NULL DEFAULT ''
                )
                """.trimIndent()
            )
            // There is one mapping per local_tenant_id. cloud_tenant_id isn't UNIQUE, so several
            // local tenants may map to one cloud tenant.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS local_tenant_map (
                    local_tenant_id TEXT PRIMARY KEY,
                    account_id      TEXT NOT NULL,
                    cloud_tenant_id TEXT NOT NULL,
                    mapped_at       TEXT NOT NULL
                )
                """.trimIndent()
            )
            // content_hash, content_ref and executive_version are all required. objective_id and
            // work_item_id may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_evidence (
                    id                 TEXT PRIMARY KEY,
                    executive_id       TEXT NOT NULL,
                    objective_id       TEXT,
                    work_item_id       TEXT,
                    kind               TEXT NOT NULL,
                    summary            TEXT NOT NULL,
                    content_hash       TEXT NOT NULL,
                    content_ref        TEXT NOT NULL,
                    published_at       TEXT NOT NULL,
                    executive_version  INTEGER NOT NULL,
                    runtime_environment TEXT,
                    commit_sha         TEXT
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_audit_event (
                    id            TEXT PRIMARY KEY,
                    executive_id  TEXT NOT NULL,
                    event_type    TEXT NOT NULL,
                    payload_json  TEXT NOT NULL,
                    content_hash  TEXT NOT NULL,
                    occurred_at   TEXT NOT NULL
                )
                """.trimIndent()
            )
            // estimated_cost_usd is REAL, so sums carry binary rounding: adding 0.1 and 0.2 gives
            // 0.30000000000000004. total_tokens is stored on its own, and no CHECK makes it equal
            // input_tokens + output_tokens. A row with 120 in and 30 out is accepted with any
            // total, not only 150.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_budget_usage (
                    id                TEXT PRIMARY KEY,
                    executive_id      TEXT NOT NULL,
                    objective_id      TEXT,
                    work_item_id      TEXT,
                    level             TEXT NOT NULL,
                    input_tokens      INTEGER NOT NULL DEFAULT 0,
                    output_tokens     INTEGER NOT NULL DEFAULT 0,
                    total_tokens      INTEGER NOT NULL DEFAULT 0,
                    estimated_cost_usd REAL NOT NULL DEFAULT 0,
                    recorded_at       TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Prompt registry, execution receipts and roadmap. Rows are
            // normalized for queries; definition_json holds the full definition.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS prompt_registry (
                    prompt_id              TEXT NOT NULL,
                    prompt_number          INTEGER NOT NULL,
                    canonical_title        TEXT NOT NULL,
                    short_purpose          TEXT NOT NULL,
                    full_content_reference TEXT NOT NULL,
                    version                INTEGER NOT NULL,
                    content_hash           TEXT NOT NULL,
                    authority_status       TEXT NOT NULL,
                    execution_status       TEXT NOT NULL,
                    related_executive      TEXT,
                    category               TEXT NOT NULL,
                    runtime_proof_required INTEGER NOT NULL DEFAULT 0,
                    approved_by            TEXT,
                    approval_date          TEXT,
                    effective_date         TEXT,
                    supersedes             TEXT,
                    superseded_by          TEXT,
                    created_at             TEXT NOT NULL,
                    updated_at             TEXT NOT NULL,
                    review_date            TEXT,
                    retention_status       TEXT NOT NULL DEFAULT 'ACTIVE',
                    schema_version         INTEGER NOT NULL DEFAULT 1,
                    definition_json        TEXT NOT NULL,
                    PRIMARY KEY (prompt_id, version)
                )
                """.trimIndent()
            )
            // UNIQUE(prompt_id, trace_id) allows one receipt per prompt per trace. A repeat insert
            // for the same pair fails, while the same trace_id under another prompt_id is
            // accepted.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS prompt_execution_receipt (
                    receipt_id            TEXT PRIMARY KEY,
                    prompt_id             TEXT NOT NULL,
                    prompt_number         INTEGER NOT NULL,
                    prompt_version        INTEGER NOT NULL,
                    content_hash          TEXT NOT NULL,
                    authority_valid       INTEGER NOT NULL,
                    dependency_valid      INTEGER NOT NULL,
                    invoking_identity     TEXT NOT NULL,
                    issue_id              TEXT,
                    branch                TEXT,
                    base_commit           TEXT,
                    start_timestamp       TEXT NOT NULL,
                    completion_timestamp  TEXT,
                    repository            TEXT,
                    executive_association TEXT,
                    final_classification  TEXT NOT NULL,
                    next_allowed_prompt   TEXT,
                    trace_id              TEXT NOT NULL,
                    receipt_json          TEXT NOT NULL,
                    content_hash_payload  TEXT NOT NULL,
                    UNIQUE (prompt_id, trace_id)
                )
                """.trimIndent()
            )
            // sequence_position isn't UNIQUE, so two items can hold the same position.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS prompt_roadmap (
                    roadmap_item_id        TEXT PRIMARY KEY,
                    prompt_id              TEXT NOT NULL,
                    sequence_position      INTEGER NOT NULL,
                    executive              TEXT,
                    phase                  TEXT NOT NULL,
                    status                 TEXT NOT NULL,
                    dependencies           TEXT NOT NULL DEFAULT '',
                    required_approvals     TEXT NOT NULL DEFAULT '',
                    evidence               TEXT NOT NULL DEFAULT '',
                    blocked_reason         TEXT,
                    next_permitted_entries TEXT NOT NULL DEFAULT '',
                    created_at             TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Discovery and company index: entities, relationships, receipts
            // and snapshots.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_entity (
                    entity_id          TEXT PRIMARY KEY,
                    run_id             TEXT NOT NULL,
                    entity_type        TEXT NOT NULL,
                    display_name       TEXT NOT NULL,
                    path               TEXT NOT NULL,
                    fingerprint        TEXT NOT NULL,
                    capability_class   TEXT NOT NULL DEFAULT 'UNCLASSIFIED',
                    ownership_owner    TEXT,
                    ownership_state    TEXT NOT NULL DEFAULT 'UNOWNED',
                    evidence_json      TEXT NOT NULL DEFAULT '[]',
                    confidence         REAL NOT NULL DEFAULT 0.0,
                    freshness          TEXT,
                    status             TEXT NOT NULL DEFAULT 'DISCOVERED',
                    discovered_at      TEXT NOT NULL,
                    effective_at       TEXT,
                    version            INTEGER NOT NULL DEFAULT 1,
                    updated_at         TEXT NOT NULL,
                    entity_json        TEXT NOT NULL,
                    UNIQUE (fingerprint)
                )
                """.trimIndent()
            )
            // The UNIQUE covers direction and type. A→B and B→A are separate rows, as are two
            // types between the same pair.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS entity_relationship (
                    relationship_id   TEXT PRIMARY KEY,
                    source_entity_id  TEXT NOT NULL,
                    target_entity_id  TEXT NOT NULL,
                    relationship_type TEXT NOT NULL,
                    evidence_json     TEXT NOT NULL DEFAULT '[]',
                    confidence        REAL NOT NULL DEFAULT 0.0,
                    discovered_at     TEXT NOT NULL,
                    UNIQUE (source_entity_id, target_entity_id, relationship_type)
                )
                """.trimIndent()
            )
            // Keyed by (receipt_id, run_id), so a receipt_id can recur across runs but only once
            // per run. read_only defaults to 1.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS discovery_receipt (
                    receipt_id         TEXT NOT NULL,
                    run_id             TEXT NOT NULL,
                    surface            TEXT NOT NULL,
                    path               TEXT NOT NULL,
                    access_method      TEXT NOT NULL,
                    read_only          INTEGER NOT NULL DEFAULT 1,
                    accessed_at        TEXT NOT NULL,
                    accessed_by        TEXT NOT NULL,
                    entity_count       INTEGER NOT NULL DEFAULT 0,
                    block_reason       TEXT,
                    receipt_hash       TEXT NOT NULL,
                    receipt_json       TEXT NOT NULL,
                    PRIMARY KEY (receipt_id, run_id)
                )
                """.trimIndent()
            )
            // Versions of one snapshot_id coexist, and a new version is a new row under its own
            // key.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_snapshot (
                    snapshot_id          TEXT NOT NULL,
                    version              INTEGER NOT NULL,
                    run_id               TEXT NOT NULL,
                    produced_at          TEXT NOT NULL,
                    orion_readiness      TEXT NOT NULL DEFAULT 'UNKNOWN',
                    entity_count         INTEGER NOT NULL DEFAULT 0,
                    duplication_count    INTEGER NOT NULL DEFAULT 0,
                    conflict_count       INTEGER NOT NULL DEFAULT 0,
                    stale_count          INTEGER NOT NULL DEFAULT 0,
                    security_finding_count INTEGER NOT NULL DEFAULT 0,
                    do_not_touch_count   INTEGER NOT NULL DEFAULT 0,
                    proposal_count       INTEGER NOT NULL DEFAULT 0,
                    superseded_by        TEXT,
                    snapshot_json        TEXT NOT NULL,
                    PRIMARY KEY (snapshot_id, version)
                )
                """.trimIndent()
            )

            // Orion research intelligence: sources, evidence, records,
            // recommendations, explanations and briefs.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_source (
                    source_id            TEXT PRIMARY KEY,
                    owner                TEXT NOT NULL,
                    source_type          TEXT NOT NULL,
                    trust_level          TEXT NOT NULL,
                    collection_method    TEXT NOT NULL,
                    refresh_frequency_hours INTEGER NOT NULL DEFAULT 0,
                    terms_of_use         TEXT NOT NULL DEFAULT 'RIGHTS_UNKNOWN',
                    last_validated_at    TEXT NOT NULL,
                    lineage_json         TEXT NOT NULL DEFAULT '[]',
                    confidence           TEXT NOT NULL DEFAULT 'VERY_LOW',
                    display_name         TEXT NOT NULL,
                    locator              TEXT NOT NULL,
                    cost_category        TEXT NOT NULL DEFAULT 'free',
                    access_credentials_ref TEXT,
                    status               TEXT NOT NULL DEFAULT 'ACTIVE',
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    source_json          TEXT NOT NULL,
                    UNIQUE (locator, source_type)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_evidence (
                    evidence_id          TEXT PRIMARY KEY,
                    source_ref           TEXT NOT NULL,
                    intelligence_type    TEXT NOT NULL,
                    observation          TEXT NOT NULL,
                    content_locator      TEXT NOT NULL,
                    collected_at         TEXT NOT NULL,
                    validation_outcome   TEXT NOT NULL DEFAULT 'UNVERIFIED',
                    validation_notes     TEXT NOT NULL DEFAULT '',
                    lineage_json         TEXT NOT NULL DEFAULT '[]',
                    freshness            TEXT NOT NULL DEFAULT 'UNKNOWN',
                    confidence           TEXT NOT NULL DEFAULT 'VERY_LOW',
                    affected_executives_json TEXT NOT NULL DEFAULT '[]',
                    related_topics_json  TEXT NOT NULL DEFAULT '[]',
                    risk                 TEXT,
                    status               TEXT NOT NULL DEFAULT 'ACTIVE',
                    created_at           TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    evidence_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            // confidence_score is REAL and confidence_band is TEXT. No CHECK keeps the two
            // consistent.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_intelligence_record (
                    record_id               TEXT PRIMARY KEY,
                    intelligence_type       TEXT NOT NULL,
                    fact_kind               TEXT NOT NULL,
                    observation             TEXT NOT NULL,
                    supporting_evidence_json TEXT NOT NULL DEFAULT '[]',
                    contradicting_evidence_json TEXT NOT NULL DEFAULT '[]',
                    unknowns_json           TEXT NOT NULL DEFAULT '[]',
                    confidence_score        REAL NOT NULL DEFAULT 0.0,
                    confidence_band         TEXT NOT NULL DEFAULT 'VERY_LOW',
                    confidence_explanation  TEXT NOT NULL DEFAULT '',
                    confidence_factors_json TEXT NOT NULL DEFAULT '{}',
                    freshness               TEXT NOT NULL DEFAULT 'UNKNOWN',
                    source_attribution_json TEXT NOT NULL DEFAULT '[]',
                    affected_executives_json TEXT NOT NULL DEFAULT '[]',
                    related_objectives_json TEXT NOT NULL DEFAULT '[]',
                    related_decisions_json  TEXT NOT NULL DEFAULT '[]',
                    recommended_action      TEXT,
                    risk                    TEXT,
                    related_topics_json     TEXT NOT NULL DEFAULT '[]',
                    owner                   TEXT NOT NULL DEFAULT 'orion',
                    lineage_json            TEXT NOT NULL DEFAULT '[]',
                    status                  TEXT NOT NULL DEFAULT 'ACTIVE',
                    created_at              TEXT NOT NULL,
                    updated_at              TEXT NOT NULL,
                    version                 INTEGER NOT NULL DEFAULT 1,
                    superseded_by           TEXT,
                    record_json             TEXT NOT NULL
                )
                """.trimIndent()
            )
            // state starts at 'DRAFT' and priority at 'LOW'. Score and band are stored separately,
            // as in orion_intelligence_record.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_recommendation (
                    recommendation_id       TEXT PRIMARY KEY,
                    type                    TEXT NOT NULL,
                    description             TEXT NOT NULL,
                    evidence_refs_json      TEXT NOT NULL DEFAULT '[]',
                    confidence_score        REAL NOT NULL DEFAULT 0.0,
                    confidence_band         TEXT NOT NULL DEFAULT 'VERY_LOW',
                    confidence_explanation  TEXT NOT NULL DEFAULT '',
                    confidence_factors_json TEXT NOT NULL DEFAULT '{}',
                    priority                TEXT NOT NULL DEFAULT 'LOW',
                    owner                   TEXT NOT NULL,
                    state                   TEXT NOT NULL DEFAULT 'DRAFT',
                    affected_executives_json TEXT NOT NULL DEFAULT '[]',
                    expected_benefit        TEXT,
                    expected_risk           TEXT,
                    estimated_cost          TEXT,
                    required_approvals_json TEXT NOT NULL DEFAULT '[]',
                    required_evidence_json  TEXT NOT NULL DEFAULT '[]',
                    review_date             TEXT,
                    explain_why_ref         TEXT,
                    intelligence_refs_json  TEXT NOT NULL DEFAULT '[]',
                    created_at              TEXT NOT NULL,
                    updated_at              TEXT NOT NULL,
                    version                 INTEGER NOT NULL DEFAULT 1,
                    recommendation_json     TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_explain_why (
                    explain_id              TEXT PRIMARY KEY,
                    recommendation_ref      TEXT NOT NULL,
                    observation             TEXT NOT NULL,
                    supporting_evidence_json TEXT NOT NULL DEFAULT '[]',
                    reasoning               TEXT NOT NULL,
                    alternatives_json       TEXT NOT NULL DEFAULT '[]',
                    rejected_options_json   TEXT NOT NULL DEFAULT '[]',
                    confidence_score        REAL NOT NULL DEFAULT 0.0,
                    confidence_band         TEXT NOT NULL DEFAULT 'VERY_LOW',
                    confidence_explanation  TEXT NOT NULL DEFAULT '',
                    risk                    TEXT NOT NULL,
                    unknowns_json           TEXT NOT NULL DEFAULT '[]',
                    why_now                 TEXT NOT NULL,
                    assumptions_json        TEXT NOT NULL DEFAULT '[]',
                    retrieval_receipt_ref   TEXT,
                    created_at              TEXT NOT NULL,
                    explain_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_brief (
                    brief_id            TEXT PRIMARY KEY,
                    type                TEXT NOT NULL,
                    title               TEXT NOT NULL,
                    audience_json       TEXT NOT NULL DEFAULT '[]',
                    facts_json          TEXT NOT NULL DEFAULT '[]',
                    inferences_json     TEXT NOT NULL DEFAULT '[]',
                    contradictions_json TEXT NOT NULL DEFAULT '[]',
                    confidence_summary  TEXT NOT NULL,
                    recommendation_ref  TEXT,
                    scope               TEXT NOT NULL DEFAULT 'INTERNAL',
                    approved_by         TEXT,
                    evidence_refs_json  TEXT NOT NULL DEFAULT '[]',
                    obsidian_path       TEXT NOT NULL,
                    published_at        TEXT NOT NULL,
                    brief_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            // lowers_confidence and blocks_claim are independent flags, and both default to 0.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_contradiction_ref (
                    contradiction_ref   TEXT PRIMARY KEY,
                    evidence_a          TEXT NOT NULL,
                    evidence_b          TEXT NOT NULL,
                    reason              TEXT NOT NULL,
                    severity            TEXT NOT NULL,
                    lowers_confidence   INTEGER NOT NULL DEFAULT 0,
                    blocks_claim        INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_reuse_matrix (
                    matrix_id           TEXT PRIMARY KEY,
                    capabilities_json   TEXT NOT NULL DEFAULT '[]',
                    reused_as_is_json   TEXT NOT NULL DEFAULT '[]',
                    extended_json       TEXT NOT NULL DEFAULT '[]',
                    new_built_json      TEXT NOT NULL DEFAULT '[]',
                    duplicates_avoided_json TEXT NOT NULL DEFAULT '[]',
                    do_not_touch_json   TEXT NOT NULL DEFAULT '[]',
                    published_at        TEXT NOT NULL,
                    matrix_json         TEXT NOT NULL
                )
                """.trimIndent()
            )
            // is_real_objective defaults to 0 here and to 1 in orion_real_objective.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_proof_objective (
                    objective_id        TEXT PRIMARY KEY,
                    title               TEXT NOT NULL,
                    description         TEXT NOT NULL,
                    bounded_scope       TEXT NOT NULL,
                    is_real_objective   INTEGER NOT NULL DEFAULT 0,
                    assigned_by         TEXT NOT NULL DEFAULT 'operator',
                    created_at          TEXT NOT NULL,
                    objective_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS orion_real_objective (
                    objective_id        TEXT PRIMARY KEY,
                    title               TEXT NOT NULL,
                    description         TEXT NOT NULL,
                    objective_scope     TEXT NOT NULL,
                    acceptance_criteria_json TEXT NOT NULL DEFAULT '[]',
                    research_questions_json  TEXT NOT NULL DEFAULT '[]',
                    assigned_by         TEXT NOT NULL DEFAULT 'operator',
                    status              TEXT NOT NULL DEFAULT 'ASSIGNED',
                    is_real_objective   INTEGER NOT NULL DEFAULT 1,
                    created_at          TEXT NOT NULL,
                    updated_at          TEXT NOT NULL,
                    completed_at        TEXT,
                    objective_json      TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Ezra brand governance: claims, content lifecycle, review, risk,
            // approval, AI labeling and decisions.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_brand_claim (
                    claim_id             TEXT PRIMARY KEY,
                    claim_type           TEXT NOT NULL,
                    claim_domain         TEXT NOT NULL,
                    claim_text           TEXT NOT NULL,
                    audience             TEXT NOT NULL DEFAULT 'general',
                    channel              TEXT NOT NULL DEFAULT 'internal',
                    capability_id        TEXT NOT NULL,
                    owner                TEXT NOT NULL DEFAULT 'ezra',
                    evidence_refs_json   TEXT NOT NULL DEFAULT '[]',
                    claimed_maturity     TEXT NOT NULL DEFAULT 'UNKNOWN',
                    actual_maturity      TEXT NOT NULL DEFAULT 'UNKNOWN',
                    environment          TEXT,
                    qualification        TEXT,
                    terminology_refs_json TEXT NOT NULL DEFAULT '[]',
                    rights_state         TEXT NOT NULL DEFAULT 'UNKNOWN',
                    state                TEXT NOT NULL DEFAULT 'DRAFT',
                    rejection_reason     TEXT,
                    approved_by          TEXT,
                    approved_at          TEXT,
                    review_date          TEXT,
                    supersedes           TEXT,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    correlation_id       TEXT NOT NULL,
                    claim_json           TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_terminology (
                    term_id              TEXT PRIMARY KEY,
                    canonical_term       TEXT NOT NULL,
                    domain               TEXT NOT NULL DEFAULT 'general',
                    definition           TEXT NOT NULL,
                    usage_guidance        TEXT NOT NULL DEFAULT '',
                    deprecated_aliases_json TEXT NOT NULL DEFAULT '[]',
                    first_used_date      TEXT,
                    last_reviewed_date   TEXT,
                    status               TEXT NOT NULL DEFAULT 'CANDIDATE',
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    term_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Uniqueness covers only rows whose superseded_by is NULL. Two live rows can't share a
            // canonical_term, while any number of superseded rows can keep that term. To bring in
            // a replacement, superseded_by has to be set on the old row before the new row is
            // inserted, or the insert fails.
            stmt.execute(
                """
                CREATE UNIQUE INDEX IF NOT EXISTS idx_ezra_terminology_active_canonical
                    ON ezra_terminology(canonical_term) WHERE superseded_by IS NULL
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_terminology_drift (
                    drift_id             TEXT PRIMARY KEY,
                    observed_term        TEXT NOT NULL,
                    expected_canonical   TEXT NOT NULL,
                    content_ref          TEXT,
                    detected_at          TEXT NOT NULL,
                    severity             TEXT NOT NULL DEFAULT 'LOW',
                    drift_json           TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_content_item (
                    content_id           TEXT PRIMARY KEY,
                    content_type         TEXT NOT NULL,
                    title                TEXT NOT NULL,
                    source_path          TEXT NOT NULL,
                    lifecycle_state      TEXT NOT NULL DEFAULT 'DRAFT',
                    safety_status        TEXT NOT NULL DEFAULT 'SAFE',
                    ai_generated         INTEGER NOT NULL DEFAULT 0,
                    human_approved       INTEGER NOT NULL DEFAULT 0,
                    maturity_language    TEXT,
                    claim_refs_json      TEXT NOT NULL DEFAULT '[]',
                    review_refs_json     TEXT NOT NULL DEFAULT '[]',
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    content_json         TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_brand_review (
                    review_id            TEXT PRIMARY KEY,
                    content_ref          TEXT NOT NULL,
                    review_type          TEXT NOT NULL DEFAULT 'CONTENT',
                    state                TEXT NOT NULL DEFAULT 'PENDING',
                    review_scope         TEXT NOT NULL DEFAULT 'examplebrand TESTING ONLY',
                    dimensions_json      TEXT NOT NULL DEFAULT '[]',
                    findings_json        TEXT NOT NULL DEFAULT '[]',
                    open_findings        INTEGER NOT NULL DEFAULT 0,
                    appears_safe_override INTEGER NOT NULL DEFAULT 0,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    review_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_brand_review_approval (
                    approval_id          TEXT PRIMARY KEY,
                    review_id            TEXT NOT NULL,
                    approved_by          TEXT NOT NULL,
                    overriding_min_finding INTEGER NOT NULL DEFAULT 0,
                    approved_at          TEXT NOT NULL,
                    approval_json        TEXT NOT NULL,
                    FOREIGN KEY (review_id) REFERENCES ezra_brand_review(review_id)
                )
                """.trimIndent()
            )
            // decision starts at 'PENDING'. decided_by and decided_at may be NULL.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_domain_approval (
                    request_id           TEXT PRIMARY KEY,
                    domain               TEXT NOT NULL,
                    claim_ref            TEXT NOT NULL,
                    action               TEXT NOT NULL,
                    owning_executive     TEXT NOT NULL,
                    decision             TEXT NOT NULL DEFAULT 'PENDING',
                    decided_by           TEXT,
                    forward_ref          TEXT,
                    decided_at           TEXT,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    approval_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_brand_risk (
                    risk_id              TEXT PRIMARY KEY,
                    risk_type            TEXT NOT NULL,
                    severity             TEXT NOT NULL DEFAULT 'MEDIUM',
                    status               TEXT NOT NULL DEFAULT 'OPEN',
                    description          TEXT NOT NULL,
                    source_path          TEXT,
                    related_claim_id     TEXT,
                    related_content_id   TEXT,
                    detected_at          TEXT NOT NULL,
                    closed_at            TEXT,
                    risk_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            // validation_result defaults to 'BLOCKED' and human_approved to 0.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_ai_content (
                    ai_content_id        TEXT PRIMARY KEY,
                    content_ref          TEXT NOT NULL,
                    generated_by_model   TEXT,
                    human_approved       INTEGER NOT NULL DEFAULT 0,
                    approved_by          TEXT,
                    reviewed_at          TEXT,
                    validation_result    TEXT NOT NULL DEFAULT 'BLOCKED',
                    validation_notes     TEXT NOT NULL DEFAULT '',
                    ai_json              TEXT NOT NULL
                )
                """.trimIndent()
            )
            // BOOLEAN isn't an SQLite storage class. The column gets NUMERIC affinity and holds 0
            // or 1 like the INTEGER flags elsewhere.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_decision (
                    decision_id          TEXT PRIMARY KEY,
                    executive_id         TEXT NOT NULL DEFAULT 'ezra',
                    objective_ref        TEXT,
                    action_ref           TEXT NOT NULL,
                    decision_type        TEXT NOT NULL DEFAULT 'GOVERNED',
                    conflicting_evidence BOOLEAN NOT NULL DEFAULT 0,
                    contradictions_json  TEXT NOT NULL DEFAULT '[]',
                    outcome              TEXT NOT NULL DEFAULT 'PROCEED',
                    evidence_refs_json   TEXT NOT NULL DEFAULT '[]',
                    explain_why_summary  TEXT NOT NULL DEFAULT '',
                    authority_snapshot   TEXT NOT NULL,
                    decided_at           TEXT NOT NULL,
                    decision_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_lesson (
                    lesson_id            TEXT PRIMARY KEY,
                    executive_id         TEXT NOT NULL DEFAULT 'ezra',
                    trigger_ref          TEXT NOT NULL,
                    lesson_summary       TEXT NOT NULL,
                    remediation          TEXT NOT NULL DEFAULT '',
                    review_status        TEXT NOT NULL DEFAULT 'DRAFT',
                    reviewed_at          TEXT,
                    created_at           TEXT NOT NULL,
                    lesson_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_reuse_matrix (
                    matrix_id            TEXT PRIMARY KEY,
                    published_at         TEXT NOT NULL,
                    source_phase         TEXT NOT NULL,
                    reuse_count          INTEGER NOT NULL DEFAULT 0,
                    reuse_items_json     TEXT NOT NULL DEFAULT '[]'
                )
                """.trimIndent()
            )
            // is_real_objective defaults to 0 here and to 1 in ezra_real_objective.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_objective (
                    objective_id         TEXT PRIMARY KEY,
                    title                TEXT NOT NULL,
                    lifecycle            TEXT NOT NULL DEFAULT 'READY',
                    description          TEXT NOT NULL,
                    objective_scope      TEXT NOT NULL,
                    assigned_by          TEXT NOT NULL DEFAULT 'operator',
                    is_real_objective    INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS ezra_real_objective (
                    objective_id         TEXT PRIMARY KEY,
                    title                TEXT NOT NULL,
                    lifecycle            TEXT NOT NULL DEFAULT 'ASSIGNED',
                    description          TEXT NOT NULL,
                    objective_scope      TEXT NOT NULL,
                    assigned_by          TEXT NOT NULL DEFAULT 'operator',
                    is_real_objective    INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Aria growth: metrics, funnels, hypotheses, experiments, results
            // and decisions.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_metric (
                    metric_id            TEXT PRIMARY KEY,
                    metric_name          TEXT NOT NULL,
                    hierarchy_level      TEXT NOT NULL,
                    metric_state         TEXT NOT NULL DEFAULT 'DRAFT',
                    data_source          TEXT NOT NULL,
                    instrumentation_complete INTEGER NOT NULL DEFAULT 0,
                    version              INTEGER NOT NULL DEFAULT 1,
                    superseded_by        TEXT,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    metric_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_funnel (
                    funnel_id            TEXT PRIMARY KEY,
                    funnel_name          TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    funnel_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_hypothesis (
                    hypothesis_id        TEXT PRIMARY KEY,
                    objective_id         TEXT NOT NULL,
                    hypothesis_state     TEXT NOT NULL DEFAULT 'PROPOSED',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    hypothesis_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            // hypothesis_id and objective_id are both required, and no foreign key ties them to
            // their tables.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_experiment (
                    experiment_id        TEXT PRIMARY KEY,
                    hypothesis_id        TEXT NOT NULL,
                    objective_id         TEXT NOT NULL,
                    experiment_state     TEXT NOT NULL DEFAULT 'DESIGNED',
                    assignment_method    TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    experiment_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_result (
                    result_id            TEXT PRIMARY KEY,
                    experiment_id        TEXT NOT NULL,
                    causal_confidence    TEXT NOT NULL,
                    data_quality_state   TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    result_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_decision (
                    decision_id          TEXT PRIMARY KEY,
                    objective_id         TEXT,
                    decision_type        TEXT NOT NULL,
                    decision_status      TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    decision_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_lesson (
                    lesson_id            TEXT PRIMARY KEY,
                    objective_id         TEXT,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    lesson_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_risk (
                    risk_id              TEXT PRIMARY KEY,
                    risk_type            TEXT NOT NULL,
                    risk_status          TEXT NOT NULL DEFAULT 'OPEN',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    risk_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_approval (
                    approval_request_id  TEXT PRIMARY KEY,
                    approval_domain      TEXT NOT NULL,
                    requested_approver   TEXT NOT NULL,
                    approval_state       TEXT NOT NULL DEFAULT 'PENDING',
                    approver             TEXT,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    approval_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_growth_handoff (
                    handoff_id           TEXT PRIMARY KEY,
                    target_executive     TEXT NOT NULL,
                    handoff_type         TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    handoff_json         TEXT NOT NULL
                )
                """.trimIndent()
            )
            // blocks_conclusion defaults to 0.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_data_quality_assessment (
                    assessment_id        TEXT PRIMARY KEY,
                    data_quality_state   TEXT NOT NULL,
                    blocks_conclusion    INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    assessment_json      TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Aria reuse matrix, objectives, evaluations and north star
            // candidates.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_reuse_matrix (
                    matrix_id            TEXT PRIMARY KEY,
                    created_at           TEXT NOT NULL,
                    source_prompt        TEXT NOT NULL DEFAULT 'prompt-25',
                    reuse_count          INTEGER NOT NULL DEFAULT 0,
                    reuse_items_json     TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_objective (
                    objective_id         TEXT PRIMARY KEY,
                    objective_type       TEXT NOT NULL,
                    lifecycle_stage      TEXT NOT NULL DEFAULT 'READY',
                    company_objective    TEXT NOT NULL,
                    assigned_by          TEXT NOT NULL DEFAULT 'operator',
                    is_real_objective    INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_real_objective (
                    objective_id         TEXT PRIMARY KEY,
                    title                TEXT NOT NULL,
                    lifecycle            TEXT NOT NULL DEFAULT 'ASSIGNED',
                    description          TEXT NOT NULL,
                    objective_scope      TEXT NOT NULL,
                    assigned_by          TEXT NOT NULL DEFAULT 'operator',
                    is_real_objective    INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_evaluation (
                    evaluation_id        TEXT PRIMARY KEY,
                    objective_id         TEXT,
                    classification       TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    evaluation_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS aria_north_star_candidate (
                    candidate_id         TEXT PRIMARY KEY,
                    validation_state     TEXT NOT NULL DEFAULT 'PROPOSED',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    candidate_json       TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Juno community governance: objectives, lifecycles, feedback,
            // programmes, events, education, recognition and advocacy.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_objective (
                    objective_id         TEXT PRIMARY KEY,
                    objective_type       TEXT NOT NULL,
                    lifecycle_stage      TEXT NOT NULL DEFAULT 'PROPOSED',
                    is_real_objective    INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            // community_id is required, and is_real_objective defaults to 1.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_real_objective (
                    objective_id         TEXT PRIMARY KEY,
                    community_id         TEXT NOT NULL,
                    title                TEXT NOT NULL,
                    lifecycle            TEXT NOT NULL DEFAULT 'ASSIGNED',
                    is_real_objective    INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    objective_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_community (
                    community_id         TEXT PRIMARY KEY,
                    community_name       TEXT NOT NULL,
                    community_type       TEXT NOT NULL,
                    community_status     TEXT NOT NULL DEFAULT 'PROPOSED',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    community_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_member_lifecycle (
                    lifecycle_id         TEXT PRIMARY KEY,
                    community_id         TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    lifecycle_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_member_value (
                    record_id            TEXT PRIMARY KEY,
                    community_id         TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    record_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_metric (
                    metric_id            TEXT PRIMARY KEY,
                    metric_name          TEXT NOT NULL,
                    dimension            TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    metric_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_health_assessment (
                    assessment_id        TEXT PRIMARY KEY,
                    community_id         TEXT NOT NULL,
                    health_state         TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    assessment_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_feedback_signal (
                    signal_id            TEXT PRIMARY KEY,
                    feedback_type        TEXT NOT NULL,
                    signal_status        TEXT NOT NULL DEFAULT 'NEW',
                    created_at           TEXT NOT NULL,
                    signal_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_feedback_theme (
                    theme_id             TEXT PRIMARY KEY,
                    source_count         INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    theme_json           TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_routed_signal (
                    route_id             TEXT PRIMARY KEY,
                    signal_route         TEXT NOT NULL,
                    routing_status       TEXT NOT NULL DEFAULT 'ROUTED',
                    created_at           TEXT NOT NULL,
                    signal_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_programme (
                    programme_id         TEXT PRIMARY KEY,
                    programme_type       TEXT NOT NULL,
                    programme_status     TEXT NOT NULL DEFAULT 'PROPOSED',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    programme_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_event (
                    event_id             TEXT PRIMARY KEY,
                    event_status         TEXT NOT NULL DEFAULT 'PROPOSED',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    event_json           TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_education_resource (
                    resource_id          TEXT PRIMARY KEY,
                    resource_type        TEXT NOT NULL,
                    resource_status      TEXT NOT NULL DEFAULT 'DRAFT',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    resource_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_contribution (
                    contribution_id      TEXT PRIMARY KEY,
                    contribution_type    TEXT NOT NULL,
                    contribution_status  TEXT NOT NULL DEFAULT 'SUBMITTED',
                    created_at           TEXT NOT NULL,
                    contribution_json    TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_champion_candidate (
                    candidate_id         TEXT PRIMARY KEY,
                    recommendation       TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    candidate_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_ambassador_candidate (
                    candidate_id         TEXT PRIMARY KEY,
                    approval_state       TEXT NOT NULL,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    candidate_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_recognition (
                    recognition_id       TEXT PRIMARY KEY,
                    recognition_type     TEXT NOT NULL,
                    recognition_status   TEXT NOT NULL DEFAULT 'PROPOSED',
                    created_at           TEXT NOT NULL,
                    recognition_json     TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_incentive (
                    incentive_id         TEXT PRIMARY KEY,
                    incentive_status     TEXT NOT NULL DEFAULT 'PROPOSED',
                    created_at           TEXT NOT NULL,
                    incentive_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_advocacy (
                    advocacy_id          TEXT PRIMARY KEY,
                    advocacy_type        TEXT NOT NULL,
                    advocacy_status      TEXT NOT NULL DEFAULT 'PROPOSED',
                    created_at           TEXT NOT NULL,
                    advocacy_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            // synthetic defaults to 1.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_experiment (
                    experiment_id        TEXT PRIMARY KEY,
                    experiment_type      TEXT NOT NULL,
                    experiment_status    TEXT NOT NULL DEFAULT 'DESIGNED',
                    synthetic            INTEGER NOT NULL DEFAULT 1,
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    experiment_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_sentiment (
                    sentiment_id         TEXT PRIMARY KEY,
                    created_at           TEXT NOT NULL,
                    sentiment_json       TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_moderation_case (
                    case_id              TEXT PRIMARY KEY,
                    case_type            TEXT NOT NULL,
                    case_status          TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    case_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_trust_safety_incident (
                    incident_id          TEXT PRIMARY KEY,
                    incident_type        TEXT NOT NULL,
                    incident_status      TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    incident_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_consent (
                    consent_id           TEXT PRIMARY KEY,
                    consent_domain       TEXT NOT NULL,
                    consent_state        TEXT NOT NULL DEFAULT 'EXPLICIT',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    consent_json         TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_communication (
                    communication_id     TEXT PRIMARY KEY,
                    communication_type   TEXT NOT NULL,
                    communication_status TEXT NOT NULL DEFAULT 'DRAFT',
                    created_at           TEXT NOT NULL,
                    communication_json   TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_risk (
                    risk_id              TEXT PRIMARY KEY,
                    risk_type            TEXT NOT NULL,
                    risk_status          TEXT NOT NULL DEFAULT 'OPEN',
                    version              INTEGER NOT NULL DEFAULT 1,
                    created_at           TEXT NOT NULL,
                    updated_at           TEXT NOT NULL,
                    risk_json            TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_decision (
                    decision_id          TEXT PRIMARY KEY,
                    decision_type        TEXT NOT NULL,
                    decision_outcome     TEXT NOT NULL DEFAULT 'PENDING',
                    created_at           TEXT NOT NULL,
                    decision_json        TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_lesson (
                    lesson_id            TEXT PRIMARY KEY,
                    created_at           TEXT NOT NULL,
                    lesson_json          TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_reuse_matrix (
                    matrix_id            TEXT PRIMARY KEY,
                    capability           TEXT NOT NULL,
                    classification       TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    entry_json           TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_handoff (
                    handoff_id           TEXT PRIMARY KEY,
                    target_executive     TEXT NOT NULL,
                    handoff_type         TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    handoff_json         TEXT NOT NULL
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_evaluation (
                    evaluation_id        TEXT PRIMARY KEY,
                    classification       TEXT NOT NULL,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL,
                    evaluation_json      TEXT NOT NULL
                )
                """.trimIndent()
            )
            // duplicate_created defaults to 0.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS juno_reuse_receipt (
                    receipt_id           TEXT PRIMARY KEY,
                    capability_name      TEXT NOT NULL,
                    duplicate_created    INTEGER NOT NULL DEFAULT 0,
                    created_at           TEXT NOT NULL,
                    trace_id             TEXT NOT NULL
                )
                """.trimIndent()
            )

            // Executive coordination: handoffs, dependencies, cycles and risk.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_objective (
                                objective_id TEXT PRIMARY KEY, title TEXT NOT NULL, lifecycle TEXT NOT NULL DEFAULT 'PROPOSED',
                                priority TEXT NOT NULL, lead_executive TEXT NOT NULL,
                                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, objective_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_assignment (
                                assignment_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, executive_id TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'PROPOSED',
                                created_at TEXT NOT NULL, assignment_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_dependency (
                                dependency_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL,
                                from_executive TEXT NOT NULL, to_executive TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'OPEN',
                                created_at TEXT NOT NULL, dependency_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_handoff (
                                handoff_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL,
                                from_executive TEXT NOT NULL, to_executive TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'PROPOSED',
                                created_at TEXT NOT NULL, handoff_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS coordination_approval (
                                approval_id TEXT PRIMARY KEY, objective_id TEXT, requesting_executive TEXT NOT NULL,
                                approver_executive TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING',
                                created_at TEXT NOT NULL, approval_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_conflict (
                                conflict_id TEXT PRIMARY KEY, objective_id TEXT, domain TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'OPEN',
                                created_at TEXT NOT NULL, conflict_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_escalation (
                                escalation_id TEXT PRIMARY KEY, objective_id TEXT, escalating_executive TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'PENDING',
                                created_at TEXT NOT NULL, escalation_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_decision (
                                decision_id TEXT PRIMARY KEY, objective_id TEXT, type TEXT NOT NULL,
                                outcome TEXT NOT NULL DEFAULT 'PENDING', decided_by TEXT NOT NULL,
                                created_at TEXT NOT NULL, decision_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_cycle (
                                cycle_id TEXT PRIMARY KEY, type TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'OPEN',
                                created_at TEXT NOT NULL, cycle_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_cycle_contribution (
                                contribution_id TEXT PRIMARY KEY, cycle_id TEXT NOT NULL, executive_id TEXT NOT NULL,
                                created_at TEXT NOT NULL, contribution_json TEXT NOT NULL)
                """.trimIndent()
            )
            // rank isn't UNIQUE, so two priorities can share a rank, even within one objective.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS portfolio_priority (
                                priority_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, rank INTEGER NOT NULL,
                                created_at TEXT NOT NULL, priority_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_risk (
                                risk_id TEXT PRIMARY KEY, title TEXT NOT NULL, severity TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'IDENTIFIED', owner TEXT NOT NULL,
                                created_at TEXT NOT NULL, risk_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_metric (
                                metric_id TEXT PRIMARY KEY, name TEXT NOT NULL, owner TEXT NOT NULL,
                                created_at TEXT NOT NULL, metric_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS company_operating_state (
                                state_id TEXT PRIMARY KEY, version INTEGER NOT NULL DEFAULT 1,
                                created_at TEXT NOT NULL, state_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS coordination_event (
                                event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, executive_id TEXT NOT NULL,
                                objective_id TEXT, created_at TEXT NOT NULL, payload_json TEXT NOT NULL)
                """.trimIndent()
            )

            // Security audit, live observation, shadow runs and schedules.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS security_audit_event (
                                seq INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT NOT NULL, tenant_id TEXT NOT NULL,
                                user_id TEXT, executive_id TEXT, action_type TEXT, target TEXT, policy_version TEXT,
                                result TEXT NOT NULL, evidence_refs TEXT, detail TEXT, prev_hash TEXT NOT NULL,
                                row_hash TEXT NOT NULL, recorded_at TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_snapshot (
                                snapshot_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, source_system TEXT NOT NULL,
                                status TEXT NOT NULL, observed_at TEXT NOT NULL, received_at TEXT NOT NULL,
                                correlation_id TEXT NOT NULL, snapshot_json TEXT NOT NULL)
                """.trimIndent()
            )
            // tenant_id leads every live_observe index, so each serves queries already scoped to
            // one tenant. Lookups across tenants by time or cycle can't use them.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_snapshot_tenant
                                ON live_observe_snapshot(tenant_id, received_at)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_cycle (
                                cycle_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, snapshot_id TEXT NOT NULL,
                                status TEXT NOT NULL, started_at TEXT NOT NULL, completed_at TEXT,
                                correlation_id TEXT NOT NULL, cycle_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_cycle_tenant
                                ON live_observe_cycle(tenant_id, started_at)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_output (
                                output_id TEXT PRIMARY KEY, cycle_id TEXT NOT NULL, snapshot_id TEXT NOT NULL,
                                tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL, created_at TEXT NOT NULL,
                                correlation_id TEXT NOT NULL, output_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_output_cycle
                                ON live_observe_output(tenant_id, cycle_id)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_denial (
                                denial_id TEXT PRIMARY KEY, cycle_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
                                executive_id TEXT NOT NULL, action_class TEXT NOT NULL, created_at TEXT NOT NULL,
                                correlation_id TEXT NOT NULL, denial_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_denial_cycle
                                ON live_observe_denial(tenant_id, cycle_id)
                """.trimIndent()
            )
            // There is one row per tenant_id, and a second insert for the same tenant fails.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_state (
                                tenant_id TEXT PRIMARY KEY, status TEXT NOT NULL, updated_at TEXT NOT NULL,
                                state_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_readiness (
                                readiness_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, observe_cycle_id TEXT NOT NULL,
                                snapshot_id TEXT NOT NULL, recorded_at TEXT NOT NULL, evidence_digest TEXT NOT NULL,
                                readiness_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_nettstay_shadow_readiness_tenant
                                ON nettstay_shadow_readiness(tenant_id, recorded_at)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_run (
                                run_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, observe_cycle_id TEXT NOT NULL,
                                snapshot_id TEXT NOT NULL, status TEXT NOT NULL, started_at TEXT NOT NULL,
                                completed_at TEXT, correlation_id TEXT NOT NULL, run_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_nettstay_shadow_run_tenant
                                ON nettstay_shadow_run(tenant_id, started_at)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_proposal (
                                proposal_id TEXT PRIMARY KEY, run_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
                                executive_id TEXT NOT NULL, created_at TEXT NOT NULL, proposal_json TEXT NOT NULL)
                """.trimIndent()
            )
            // This serves one run's proposals for a tenant, optionally narrowed to one executive.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_nettstay_shadow_proposal_run
                                ON nettstay_shadow_proposal(tenant_id, run_id, executive_id)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_evaluation (
                                evaluation_id TEXT PRIMARY KEY, run_id TEXT NOT NULL, proposal_id TEXT NOT NULL,
                                tenant_id TEXT NOT NULL, measured_at TEXT NOT NULL, evaluation_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_nettstay_shadow_evaluation_run
                                ON nettstay_shadow_evaluation(tenant_id, run_id, proposal_id)
                """.trimIndent()
            )
            // status defaults to 'DISABLED' and enabled to 0, so a schedule inserted without them
            // reads as off on both. No CHECK ties the two together.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS schedule_definition (
                                schedule_id TEXT PRIMARY KEY, name TEXT NOT NULL, cadence_type TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'DISABLED', enabled INTEGER NOT NULL DEFAULT 0,
                                created_at TEXT NOT NULL, schedule_json TEXT NOT NULL)
                """.trimIndent()
            )
            // status defaults to 'SCHEDULED', and scheduled_at is required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS schedule_run (
                                run_id TEXT PRIMARY KEY, schedule_id TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'SCHEDULED',
                                scheduled_at TEXT NOT NULL, created_at TEXT NOT NULL, run_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS missed_run_recovery (
                                recovery_id TEXT PRIMARY KEY, schedule_id TEXT NOT NULL, missed_run_id TEXT NOT NULL,
                                recovery_action TEXT NOT NULL, created_at TEXT NOT NULL, recovery_json TEXT NOT NULL)
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS schedule_event (
                                event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, schedule_id TEXT NOT NULL,
                                created_at TEXT NOT NULL, payload_json TEXT NOT NULL)
                """.trimIndent()
            )

            // These run after every table, index and column above exists, and on the same
            // Statement. Whatever they do sees the complete SQLite shape. The use block closes the
            // Statement only after they return, or after one of them throws.
            applyPrompt42Commercial(stmt)
            applyReel09Operations(stmt)
            // This is the last step. It runs after every column addition above, so the rows it
            // reads already have their final columns. Dialect.SQLITE is passed explicitly because
            // applySqlite has no dialect parameter of its own.
            repairMissingAgentMessageColors(stmt, Dialect.SQLITE)
        }
    }
}
