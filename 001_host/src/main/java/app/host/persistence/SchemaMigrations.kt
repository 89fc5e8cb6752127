/*
 * Creates and upgrades the host database schema over one JDBC connection, using either a SQLite
 * script or a hosted T-SQL script chosen by dialect. Each path opens one Statement and runs a
 * long, fixed sequence of create-if-absent statements for tables and indexes. It then adds columns
 * that an existing table may lack, and ends by filling in blank agent avatar colors on messages.
 * Every statement checks for existence first, so apply can run against a new database or one that
 * is already migrated. Order matters: a table must exist before columns are added to it or indexes
 * are built on it, and an added column must exist before any index that covers it. This code
 * neither opens a transaction nor commits, so whether completed statements persist after a failure
 * depends on the connection's auto-commit setting.
 */
package app.host.persistence

import java.sql.Connection
import java.sql.SQLException
import java.sql.Statement

/**
 * Schema migrations. SQLite stores timestamps as TEXT and booleans as
 * INTEGER (0/1); queryable metadata lives in columns, richer structures
 * ride as JSON text.
 */
object SchemaMigrations {

    @JvmOverloads
    fun apply(connection: Connection, dialect: Dialect = Dialect.SQLITE) {
        // Dispatches to one complete script per dialect. Each branch creates and closes its own
        // Statement, so no statement from one dialect ever runs against the other.
        when (dialect) {
            // The SQLite branch runs the full local schema, including the commercial and
            // operations tables that applySqlite reaches through its helper calls at the end.
            Dialect.SQLITE -> applySqlite(connection)
            // The hosted branch emits SQL Server syntax throughout: OBJECT_ID and sys.indexes
            // existence checks, NVARCHAR text columns, BIT flags and an IDENTITY sequence column
            // in place of SQLite's types.
            Dialect.HOSTED_TSQL -> applyHostedTsql(connection)
        }
    }

    /**
     * Runs the whole SQLite script in file order on one Statement. CREATE TABLE IF NOT EXISTS
     * leaves an existing table untouched even when the body here lists more columns. A column that
     * an existing database's table lacks is therefore never added by editing a CREATE body alone.
     * It needs an addColumnIfMissing call placed after that table's CREATE.
     */
    private fun applySqlite(connection: Connection) {
        // use closes the Statement when the block ends, including when a statement throws. An
        // SQLException from any step leaves apply and skips the remaining steps. The first table
        // created, ui_preferences, pairs INTEGER PRIMARY KEY with CHECK(singleton_id = 1), so it
        // can hold at most one row, and revision starts at 0.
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
            // Holds one row per idempotency key, and the PRIMARY KEY makes a second insert of the
            // same key fail. fingerprint, operation_revision and changed are NOT NULL, so every
            // recorded action keeps all three next to its key.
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
            // Timestamps here, as everywhere in this script, are TEXT. ORDER BY and range
            // comparisons on them are string comparisons, which match time order only when every
            // writer uses the same fixed-width format.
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
            // avatar_path is the only nullable column, so every insert must supply display_name
            // and created_at as well as the id.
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
            // Base agent_definition columns: is_local defaults to 1 and presence to 'OFFLINE' when
            // an insert leaves them out. Twenty further columns are added with addColumnIfMissing
            // after the tool and test tables. The full column set of a migrated table is this body
            // plus those calls.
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
            // Lists the models attached to one agent definition, with priority defaulting to 0 and
            // is_local to 1. No UNIQUE clause covers (agent_definition_id, model_id), so the
            // schema accepts the same pair twice.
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
            // is_group has no default, so every insert must state it as 0 or 1. last_activity_at
            // is NOT NULL and must be set when the conversation is created.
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
            // UNIQUE(conversation_id, ref_id) allows each referenced member only once per
            // conversation, and a repeated pair fails with a constraint error. SQLite backs this
            // clause with its own automatic index on both columns.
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
            // Plain index on conversation_id for reading all members of one conversation. IF NOT
            // EXISTS makes a rerun skip it by name.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_conversation_member_conversation
                    ON conversation_member(conversation_id)
                """.trimIndent()
            )
            // Flags such as attachments_enabled, is_local, waiting_for_user and blocked are 0/1
            // integers defaulting to 0, and mentions defaults to an empty string. seq has no
            // default and no uniqueness rule here, so the writer supplies it, and the schema does
            // not stop two messages of one conversation from sharing a value.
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
            // The composite index serves reads of one conversation ordered by seq, such as WHERE
            // conversation_id = ? ORDER BY seq, straight from the index without a separate sort
            // step.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_message_conversation_seq
                    ON message(conversation_id, seq)
                """.trimIndent()
            )
            // FTS5 full-text table over message bodies. message_id and conversation_id are
            // UNINDEXED, so they are stored and returned with each hit but cannot match a query.
            // unicode61 splits text on Unicode word boundaries and folds case. The statement
            // throws an SQLException if the SQLite library in use was built without the fts5
            // module.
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
            // A row created with only its keys reads as not pinned, not muted and not archived,
            // with last_read_seq 0 and no last read message id.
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
            // Generic store of one stored result per key, where the PRIMARY KEY rejects a repeated
            // key. Rows carry created_at but no expiry column, and no statement in this file
            // removes old keys.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS idempotency (
                    key        TEXT PRIMARY KEY,
                    result     TEXT NOT NULL,
                    created_at TEXT NOT NULL
                )
                """.trimIndent()
            )
            // Audit events keyed only by id, with free-form kind and optional detail. No index on
            // occurred_at is created here, so time-range reads scan the whole table.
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
            // One row per agent run. progress is REAL starting at 0, partial_body starts empty and
            // chunk_seq starts at 0, while completed_at, response_message_id and failure_reason
            // stay NULL until set. start_idempotency_key is required but not unique. Eleven more
            // columns are added to this table later in the script.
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
            // Index for listing the runs of one conversation. It is created after the table, so
            // the table exists on every path that reaches this statement.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_agent_run_conversation
                    ON agent_run(conversation_id)
                """.trimIndent()
            )
            // message_id is nullable, so an attachment row may exist without a linked message.
            // sha256, size_bytes, stored_name and uploader_id are required. width, height and the
            // vision_* fields may stay NULL, vision_analysis_status defaults to 'NONE' and
            // has_thumbnail to 0.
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
            // Serves lookups of a conversation's attachments. The message column added right after
            // this is nullable TEXT, so existing message rows read NULL for it.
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
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-NULL default is given, and
            // every row already in the table then reads 1. On a new database this call adds the
            // column right after the CREATE above, because that body does not list revision.
            addColumnIfMissing(stmt, "provider_config", "revision", "INTEGER NOT NULL DEFAULT 1")
            // Another key-to-result store, with the same shape as idempotency but kept separately.
            // The deeper indentation inside the string survives trimIndent and is ignored by
            // SQLite.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS provider_management_action (
                                    key TEXT PRIMARY KEY,
                                    result TEXT NOT NULL,
                                    created_at TEXT NOT NULL
                                )
                """.trimIndent()
            )
            // A single-column marker table. With INTEGER PRIMARY KEY and CHECK(singleton_id = 1),
            // it can hold at most one row, whose id is 1, so whether that row exists is the only
            // information it stores.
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
            addColumnIfMissing(stmt, "model_definition", "revision", "INTEGER NOT NULL DEFAULT 1")
            // Lists a provider's models. The table body's UNIQUE(provider_id, model_id) stops the
            // same model id from being registered twice under one provider.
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
            // Only agent-level lookups are indexed; conversation_id and instruction_id have none.
            // The schema does not check which of the three target columns is filled for a given
            // level, because level is free text.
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
            // Test results store model_name and execution_location as plain text with no foreign
            // key. A row therefore keeps the values written at test time even if the model's own
            // row changes later.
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
            // These added integer settings have defaults but no NOT NULL. Rows already in the
            // table read the default, and a later insert may still write NULL for them explicitly.
            addColumnIfMissing(stmt, "agent_definition", "concise_responses", "INTEGER DEFAULT 0")
            // system_instructions, status_icon, allowed_tools and repository_permissions are
            // nullable TEXT with no default, so existing agents read NULL for each.
            addColumnIfMissing(stmt, "agent_definition", "system_instructions", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "status_icon", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "allowed_tools", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "repository_permissions", "TEXT")
            // attachment_access and vision_access default to 1, while memory_access and
            // mental_thinking_access default to 0. Rows present when the columns are added
            // therefore read as allowing attachments and vision but not memory or thinking access.
            addColumnIfMissing(stmt, "agent_definition", "attachment_access", "INTEGER DEFAULT 1")
            addColumnIfMissing(stmt, "agent_definition", "vision_access", "INTEGER DEFAULT 1")
            addColumnIfMissing(stmt, "agent_definition", "memory_access", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "mental_thinking_access", "INTEGER DEFAULT 0")
            // max_child_agents and max_delegation_depth default to 0 and concurrency_limit to 1,
            // so existing agents read those values until updated.
            addColumnIfMissing(stmt, "agent_definition", "max_child_agents", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "max_delegation_depth", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_definition", "concurrency_limit", "INTEGER DEFAULT 1")
            // worktree_policy, commit_policy and validation_policy are nullable TEXT. Their
            // content format is not constrained by the schema.
            addColumnIfMissing(stmt, "agent_definition", "worktree_policy", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "commit_policy", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "validation_policy", "TEXT")
            // enabled defaults to 1, so every existing agent reads as enabled after this call
            // runs.
            addColumnIfMissing(stmt, "agent_definition", "enabled", "INTEGER DEFAULT 1")
            // fallback_model_id and offline_model_id are nullable TEXT with no foreign key to
            // model_definition, so the schema does not check that they name an existing model.
            addColumnIfMissing(stmt, "agent_definition", "fallback_model_id", "TEXT")
            addColumnIfMissing(stmt, "agent_definition", "offline_model_id", "TEXT")
            // Unlike the settings above, revision is NOT NULL and so needs its default of 1 for
            // SQLite to accept the ALTER. Afterwards every row has a value.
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
            // UNIQUE(skill_id, version) stops a version string from repeating within one skill.
            // version is TEXT, so ORDER BY version compares strings: '1.10' sorts before '1.9'.
            // The list columns default to the JSON text '[]', while input_schema, output_schema,
            // required_model_capabilities and content_hash may be NULL.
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
            // Adds revision to skill_version after its CREATE and before its index, so existing
            // rows read 1.
            addColumnIfMissing(stmt, "skill_version", "revision", "INTEGER NOT NULL DEFAULT 1")
            // Lists the versions of one skill. The UNIQUE(skill_id, version) autoindex also starts
            // with skill_id.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_version_skill
                    ON skill_version(skill_id)
                """.trimIndent()
            )
            // UNIQUE(agent_id, skill_id) allows one assignment row per agent and skill, so a
            // second insert for the same pair fails. skill_version_id and skill_version live on
            // that single row. The usage, success and failure counters all start at 0.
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
            // Index for reading all skill assignments of one agent.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_assignment_agent
                    ON skill_assignment(agent_id)
                """.trimIndent()
            )
            // The UNIQUE(agent_id, skill_id) autoindex starts with agent_id and cannot serve a
            // filter on skill_id alone, so this separate index covers skill-only lookups.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_skill_assignment_skill
                    ON skill_assignment(skill_id)
                """.trimIndent()
            )
            // approval_token is UNIQUE, so one token identifies at most one approval row. used_at
            // stays NULL until it is set.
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
            // Per-run test outcomes. The passed, failed and safety lists default to '[]', and
            // latency_ms and failure_reason may be NULL.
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
            // passed_count and failed_count start at 0. content_hash is not in this body; the
            // addColumnIfMissing call below adds it on new and existing databases alike.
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
            // Holds one row per evaluated scenario, tied to its run by evaluation_id. duration_ms
            // is required, while input_tokens and output_tokens may be NULL.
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
            // Adds content_hash before the index below, which covers that column. In the reverse
            // order, CREATE INDEX would fail on a database whose evaluation_run table lacks the
            // column.
            addColumnIfMissing(stmt, "evaluation_run", "content_hash", "TEXT")
            // Composite index for equality lookups on skill_version_id together with content_hash.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_evaluation_run_content
                                    ON evaluation_run(skill_version_id, content_hash)
                """.trimIndent()
            )
            // Reads the results of one evaluation run by evaluation_id.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_evaluation_result_run
                    ON evaluation_result(evaluation_id)
                """.trimIndent()
            )
            // state defaults to 'OPEN' and evidence to '[]'. source_reference, agent_id,
            // skill_version_id, user_impact and suggested_action may be NULL.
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
            // state defaults to 'DRAFT' and model_generated to 0. potential_risks,
            // required_evaluation and source_observation_ids default to '[]'.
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
            // Each rollback stores both version ids and a reason. reassigned_agent_ids is JSON
            // text defaulting to '[]'.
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
            // No created_at column here: start_time is the required time field and end_time may be
            // NULL. outcome is required, and the list columns default to '[]'.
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
            // Full-text index over skill name and purpose. skill_id is UNINDEXED, so it comes back
            // with each match for joining to skill but cannot itself be searched.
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
            // Index for listing the instructions of one conversation. The instruction table itself
            // has state and stage both defaulting to 'PROPOSED' and version defaulting to 0.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_conversation
                    ON instruction(conversation_id)
                """.trimIndent()
            )
            // Index for filtering instructions by state value.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_state
                    ON instruction(state)
                """.trimIndent()
            )
            // Keeps stage changes as separate rows keyed only by id, so moving to the same stage
            // twice stores two rows. note is optional.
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
            // (instruction_id, occurred_at) returns one instruction's transitions in occurred_at
            // order straight from the index. Because occurred_at is TEXT, that order is string
            // order.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_instruction_stage_instruction
                    ON instruction_stage_transition(instruction_id, occurred_at)
                """.trimIndent()
            )

            // agent_run extended with instruction-linked fields
            addColumnIfMissing(stmt, "agent_run", "instruction_id", "TEXT")
            // parent_run_id and role are nullable TEXT, so runs without a parent or role read
            // NULL.
            addColumnIfMissing(stmt, "agent_run", "parent_run_id", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "role", "TEXT")
            // last_heartbeat_at and progress_summary start as NULL on every existing run.
            addColumnIfMissing(stmt, "agent_run", "last_heartbeat_at", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "progress_summary", "TEXT")
            addColumnIfMissing(stmt, "agent_run", "usage_metadata", "TEXT")
            // retry_count has a default of 0 but no NOT NULL, so existing runs read 0.
            addColumnIfMissing(stmt, "agent_run", "retry_count", "INTEGER DEFAULT 0")
            addColumnIfMissing(stmt, "agent_run", "cancellation_details", "TEXT")
            // NOT NULL with default '[]': existing runs read an empty JSON list, and the default
            // is what lets SQLite accept the NOT NULL ALTER.
            addColumnIfMissing(stmt, "agent_run", "evidence_references", "TEXT NOT NULL DEFAULT '[]'")
            // selected_skill_versions follows the same rule as evidence_references: existing rows
            // read '[]'.
            addColumnIfMissing(stmt, "agent_run", "selected_skill_versions", "TEXT NOT NULL DEFAULT '[]'")
            // agent_definition_id is nullable TEXT beside the existing agent_id column, and both
            // are kept.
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
            // Index for finding all dependency edges of one instruction. resolved defaults to 0 in
            // the table and resolved_at stays NULL.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_dependency_edge_instruction
                    ON dependency_edge(instruction_id)
                """.trimIndent()
            )
            // Index for finding the edges whose to_run_id is a given run.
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
            // Index for listing the questions raised under one instruction.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_agent_question_instruction
                    ON agent_question(instruction_id)
                """.trimIndent()
            )
            // Index for filtering questions by status, which the table defaults to 'OPEN'.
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
            // (conversation_id, created_at) returns a conversation's coordination messages in
            // created_at string order.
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
            // (conversation_id, occurred_at) gives a conversation's activity items in time order
            // from the index.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_activity_item_conversation
                    ON activity_item(conversation_id, occurred_at)
                """.trimIndent()
            )
            // (requires_user_action, priority) lets the items that need user action be selected
            // and ordered by priority from the index. priority is an integer defaulting to 0.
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
            // Index on canonical_path. The table body already makes that column UNIQUE, so each
            // path can be registered once.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_repository_registry_path
                    ON repository_registry(canonical_path)
                """.trimIndent()
            )
            // version starts at 1 in this table, while instruction.version starts at 0.
            // compaction_status defaults to 'NOT_REQUIRED' and cleanup_status to 'PROPOSED'.
            // dependencies and evidence_references default to '[]'.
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
            // Index for filtering sessions by status.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_session_status
                    ON session(status)
                """.trimIndent()
            )
            // Index for finding the sessions of one instruction.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_session_instruction
                    ON session(instruction_id)
                """.trimIndent()
            )
            // The composite primary key (session_id, agent_id) lets an agent join a session at
            // most once. There is no separate id column.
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
            // Index for finding the worktrees of one session.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_worktree_session
                    ON worktree(session_id)
                """.trimIndent()
            )
            // Index for filtering worktrees by status.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_worktree_status
                    ON worktree(status)
                """.trimIndent()
            )
            // worktree_id is nullable, and a NULL value always passes the foreign key check.
            // claim_type, claim_mode, canonical_path and status are required, and resolved_paths
            // defaults to '[]'.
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
            // Index for finding the claims on one worktree.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_scope_claim_worktree
                    ON scope_claim(worktree_id)
                """.trimIndent()
            )
            // Index for filtering claims by status.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_scope_claim_status
                    ON scope_claim(status)
                """.trimIndent()
            )
            // name is UNIQUE, so each tool name can be registered once. requires_approval and
            // destructive default to 0, enabled to 1 and redaction_policy to 'NONE'.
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
            // tool_id references tool_definition(id), and tool_name is stored as well. inputs_json
            // defaults to '[]', while output_json, the error fields and the timing fields may be
            // NULL.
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
            // Index for finding the tool executions of one session.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_tool_execution_session
                    ON tool_execution(session_id)
                """.trimIndent()
            )
            // Index for filtering executions by state.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_tool_execution_state
                    ON tool_execution(state)
                """.trimIndent()
            )
            // Approval requests. decision_idempotency_key and decision_request_fingerprint are not
            // in this body; the two calls after the state index add them.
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
            // Index for filtering approval requests by state.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_approval_request_state
                    ON approval_request(state)
                """.trimIndent()
            )
            // Both added columns are nullable TEXT, so requests already in the table read NULL for
            // them.
            addColumnIfMissing(stmt, "approval_request", "decision_idempotency_key", "TEXT")
            addColumnIfMissing(stmt, "approval_request", "decision_request_fingerprint", "TEXT")
            // approved and pushed default to 0. session_id is required and references session(id),
            // which SQLite checks only when foreign key enforcement is on for the connection.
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
            // Both claim ids and the path are required. The schema neither orders the claim pair
            // nor stops the same pair from being recorded twice.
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
            // stale defaults to 0. session_id references session(id) under the same foreign key
            // rule as commit_checkpoint.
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
            // (session_id, entity_kind, at) returns the heartbeats of one kind within a session in
            // time order straight from the index.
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
            // tags, source_refs and every related_* list are NOT NULL without a default, so every
            // insert must supply them. visibility defaults to 'SHARED', freshness to 'UNKNOWN',
            // and version and schema_version to 1. content_hash is required. idempotency_key is
            // optional and unique only when present.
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
            // (type, state) serves filtering records by type and then by state.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_type
                    ON mt_record(type, state)
                """.trimIndent()
            )
            // (workspace_id, visibility) serves filtering the records of a workspace by
            // visibility.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_workspace
                    ON mt_record(workspace_id, visibility)
                """.trimIndent()
            )
            // (freshness, review_after_at) lets records with one freshness value be read in review
            // time order.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_freshness
                    ON mt_record(freshness, review_after_at)
                """.trimIndent()
            )
            // Non-unique, so several records may share a content_hash.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_record_content_hash
                    ON mt_record(content_hash)
                """.trimIndent()
            )
            // Partial unique index: rows with a NULL idempotency_key are left out, so any number
            // of them may exist. Two rows with the same non-NULL key make the second insert fail.
            stmt.execute(
                """
                CREATE UNIQUE INDEX IF NOT EXISTS idx_mt_record_idempotency
                    ON mt_record(idempotency_key) WHERE idempotency_key IS NOT NULL
                """.trimIndent()
            )
            // title, summary, body and tags are searchable with unicode61 tokenizing. record_id is
            // UNINDEXED and only returned with matches.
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
            // active defaults to 1 and access_count to 0. record_id references mt_record(id).
            // workspace_id and last_used_at may be NULL.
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
            // (record_id, active) serves reading a record's references filtered by active.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_reference_record
                    ON mt_reference(record_id, active)
                """.trimIndent()
            )
            // Reverse lookup of the references held by one entity type and id.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_reference_entity
                    ON mt_reference(referencing_entity_type, referencing_entity_id)
                """.trimIndent()
            )
            // restricted_record_ids is required text. revoked_at and granted_by may be NULL.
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
            // (agent_id, capability) serves checking one agent's grants for a capability.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_mt_permission_agent
                    ON mt_permission(agent_id, capability)
                """.trimIndent()
            )
            // Both hashes, candidates_json and state are required. resolved_at, resolution and
            // resolved_by stay NULL until set.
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
            // state and the source fields are required. decided_by, reason and decided_at stay
            // NULL until set.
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
            // (agent_run_id, created_at) returns a run's context manifests in created_at order.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_context_manifest_run
                    ON context_manifest(agent_run_id, created_at)
                """.trimIndent()
            )
            // (conversation_id, created_at) returns a conversation's manifests in created_at
            // order.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_context_manifest_conversation
                    ON context_manifest(conversation_id, created_at)
                """.trimIndent()
            )
            // agent_run_id is the primary key, so each run has one usage row and a second insert
            // for the same run fails. Every count column is NOT NULL with no default and must be
            // written.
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
            // The composite key (target_type, target_id) allows one pointer per target. Both the
            // active compaction id and the active manifest id may be NULL.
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
            // state and the three integer budgets are required. started_at, completed_at and
            // failure_reason stay NULL until set.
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
            // Nearly every retained_* column is NOT NULL with no default, so every insert supplies
            // them. validation_status defaults to 'PENDING', and the token counts start at 0.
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
            // (target_type, target_id, created_at) returns one target's compaction records in
            // created_at order.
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
            // device_id is the primary key. The body lists device_public_key_b64,
            // device_fingerprint, device_credential_version and revision, and the four calls below
            // add the same columns only where the table exists without them; on a new database
            // they do nothing. lan_allowed and biometric_required default to 1, the remote_* flags
            // to 0.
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
            // Nullable TEXT, so devices already present read NULL until a fingerprint is written.
            addColumnIfMissing(stmt, "remote_device_trust", "device_fingerprint", "TEXT")
            // Existing devices read credential version 1 after this runs.
            addColumnIfMissing(stmt, "remote_device_trust", "device_credential_version", "INTEGER NOT NULL DEFAULT 1")
            // revision gets the same NOT NULL DEFAULT 1 treatment as in the other tables with a
            // revision column.
            addColumnIfMissing(stmt, "remote_device_trust", "revision", "INTEGER NOT NULL DEFAULT 1")
            // key is the primary key and request_fingerprint is required. The result_* and error_*
            // columns are all nullable, so the schema allows a row to hold a result, an error, or
            // neither.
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
            // sequence_checkpoint, retry_count and reconnect_count start at 0, and
            // quality_classification defaults to 'UNKNOWN'. closed_at stays NULL while a session
            // is open.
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
            // No uniqueness rule covers (session_id, sequence), so the schema accepts a repeated
            // sequence within a session. delivered and expired default to 0.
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
            // (session_id, sequence) returns a session's frames in sequence order from the index.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_remote_frame_log_session
                    ON remote_frame_log(session_id, sequence)
                """.trimIndent()
            )
            // (device_id, state) serves finding a device's sessions in a given state.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_remote_session_device
                    ON remote_session(device_id, state)
                """.trimIndent()
            )
            // host_id is UNIQUE, so there is one identity row per host. The row holds the public
            // key, fingerprint and a required secure_store_ref, and no private-key column.
            // signature_algorithm and key_version have defaults.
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
            // child_objective_ids and acceptance_criteria default to empty strings rather than
            // '[]'. A tenant_id column is added to this table later in applyPrompt42Commercial.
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
            // model_budget and time_budget_ms are required. retry_count starts at 0, max_retries
            // defaults to 3 and worker_run_ids to an empty string. applyPrompt42Commercial adds
            // four more work columns plus tenant_id to this table.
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
            // local_tenant_id is the primary key, so each local tenant maps to exactly one account
            // and cloud tenant pair.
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
            // content_hash, content_ref and executive_version are required. objective_id,
            // work_item_id, runtime_environment and commit_sha may be NULL.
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
            // payload_json and content_hash are required for every event. id is the only key.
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
            // The token counts start at 0. estimated_cost_usd is REAL, so cost sums are
            // floating-point values.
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
            // UNIQUE(prompt_id, trace_id) allows one receipt per prompt within a trace, and a
            // repeat for the same pair fails. receipt_json and content_hash_payload are required.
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
            // dependencies, required_approvals, evidence and next_permitted_entries default to
            // empty strings, not '[]'. blocked_reason may be NULL.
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
            // UNIQUE(source_entity_id, target_entity_id, relationship_type) stores each typed link
            // once. The same type in the reverse direction is a different row.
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
            // The composite key (receipt_id, run_id) lets one receipt id recur across runs.
            // read_only defaults to 1 and entity_count to 0.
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
            // The composite key (snapshot_id, version) keeps several versions of one snapshot. All
            // counters default to 0, and superseded_by may be NULL.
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
            // The JSON list columns default to '[]', validation_outcome to 'UNVERIFIED', freshness
            // to 'UNKNOWN' and confidence to 'VERY_LOW'. evidence_json holds the full object next
            // to the queryable columns.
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
            // confidence_factors_json defaults to '{}', a JSON object, while the other JSON
            // columns default to '[]'. confidence_score is REAL starting at 0.0.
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
            // priority defaults to 'LOW' and state to 'DRAFT'. owner and recommendation_json are
            // required.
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
            // risk, reasoning and why_now are NOT NULL with no default, so every explanation row
            // must supply them.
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
            // scope defaults to 'INTERNAL'. published_at, confidence_summary and brief_json are
            // required, while approved_by and recommendation_ref may be NULL.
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
            // lowers_confidence and blocks_claim are 0/1 flags defaulting to 0.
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
            // Every category list defaults to '[]'. matrix_json keeps the full matrix.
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
            // is_real_objective defaults to 0 in this table and to 1 in the real-objective table
            // that follows.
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
            // status defaults to 'ASSIGNED' and the list columns to '[]'. completed_at stays NULL
            // until set.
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
            // status defaults to 'CANDIDATE' and deprecated_aliases_json to '[]'. The uniqueness
            // of canonical_term comes only from the partial index below.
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
            // Only rows with superseded_by NULL enter the index, so each canonical term has at
            // most one current row. For example, a second current row for the same term fails;
            // setting the first row's superseded_by before inserting the second succeeds.
            stmt.execute(
                """
                CREATE UNIQUE INDEX IF NOT EXISTS idx_ezra_terminology_active_canonical
                    ON ezra_terminology(canonical_term) WHERE superseded_by IS NULL
                """.trimIndent()
            )
            // observed_term, expected_canonical and drift_json are required, and severity defaults
            // to 'LOW'.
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
            // ai_generated and human_approved default to 0, safety_status to 'SAFE' and
            // lifecycle_state to 'DRAFT'.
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
            // state defaults to 'PENDING', and open_findings and appears_safe_override start at 0.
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
            // review_id references the review table's review_id primary key.
            // overriding_min_finding defaults to 0.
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
            // decision defaults to 'PENDING'. decided_by, forward_ref and decided_at stay NULL
            // until set.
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
            // severity defaults to 'MEDIUM' and status to 'OPEN'. closed_at stays NULL until set.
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
            // conflicting_evidence is declared BOOLEAN. SQLite has no boolean type, gives the
            // column NUMERIC affinity and stores the default 0 as an integer, the same as the
            // INTEGER flags elsewhere. outcome defaults to 'PROCEED'.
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
            // review_status defaults to 'DRAFT' and remediation to an empty string.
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
            // reuse_count starts at 0 and reuse_items_json at '[]'.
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
            // lifecycle defaults to 'READY' and is_real_objective to 0.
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
            // lifecycle defaults to 'ASSIGNED' and is_real_objective to 1, the reverse of the
            // objective table above.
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
            // Like each growth table from the metric table through the data-quality assessment,
            // this one requires trace_id. version starts at 1.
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
            // hypothesis_state defaults to 'PROPOSED'. objective_id is required.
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
            // experiment_state defaults to 'DESIGNED'. hypothesis_id, objective_id and
            // assignment_method are required.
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
            // causal_confidence and data_quality_state are required text with no defaults.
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
            // objective_id may be NULL, while decision_type and decision_status are required.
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
            // risk_status defaults to 'OPEN'.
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
            // approval_state defaults to 'PENDING', and approver stays NULL until set.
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
            // blocks_conclusion is a 0/1 flag defaulting to 0.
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
            // lifecycle_stage defaults to 'READY' and is_real_objective to 0.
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
            // The same layout as the other real-objective tables: lifecycle defaults to 'ASSIGNED'
            // and is_real_objective to 1.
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
            // objective_id may be NULL, while classification and trace_id are required.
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
            // validation_state defaults to 'PROPOSED' and version to 1.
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
            // community_id is required, lifecycle defaults to 'ASSIGNED' and is_real_objective to
            // 1.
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
            // community_status defaults to 'PROPOSED'. community_name and community_type are
            // required.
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
            // Each lifecycle row belongs to one community_id. The lifecycle content sits in
            // lifecycle_json.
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
            // health_state is required text with no default.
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
            // signal_status defaults to 'NEW'.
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
            // source_count starts at 0.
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
            // routing_status defaults to 'ROUTED'. signal_route is required.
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
            // programme_status defaults to 'PROPOSED'.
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
            // resource_status defaults to 'DRAFT'.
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
            // contribution_status defaults to 'SUBMITTED'.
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
            // approval_state is required with no default.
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
            // synthetic defaults to 1, so an experiment counts as synthetic unless the insert sets
            // 0. experiment_status defaults to 'DESIGNED'.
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
            // case_status has no default, unlike most status columns in this group.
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
            // consent_state defaults to 'EXPLICIT'.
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
            // decision_outcome defaults to 'PENDING'.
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
            // duplicate_created is a 0/1 flag defaulting to 0.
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
            // status defaults to 'PROPOSED'. objective_id and executive_id are both required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS executive_assignment (
                                assignment_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, executive_id TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'PROPOSED',
                                created_at TEXT NOT NULL, assignment_json TEXT NOT NULL)
                """.trimIndent()
            )
            // status defaults to 'OPEN'. from_executive and to_executive name the two ends of the
            // dependency.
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
            // objective_id may be NULL, and status defaults to 'PENDING'.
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
            // outcome defaults to 'PENDING' and decided_by is required.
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
            // rank is a required integer with no uniqueness rule, so the schema accepts two
            // priorities with the same rank.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS portfolio_priority (
                                priority_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, rank INTEGER NOT NULL,
                                created_at TEXT NOT NULL, priority_json TEXT NOT NULL)
                """.trimIndent()
            )
            // status defaults to 'IDENTIFIED'. title, severity and owner are required.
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
            // version starts at 1, and state_json holds the full operating state.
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
            // Snapshot rows carry tenant_id, status, observed_at, received_at and correlation_id
            // as columns, with the full snapshot in snapshot_json.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_snapshot (
                                snapshot_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, source_system TEXT NOT NULL,
                                status TEXT NOT NULL, observed_at TEXT NOT NULL, received_at TEXT NOT NULL,
                                correlation_id TEXT NOT NULL, snapshot_json TEXT NOT NULL)
                """.trimIndent()
            )
            // (tenant_id, received_at) returns one tenant's snapshots in receipt order.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_snapshot_tenant
                                ON live_observe_snapshot(tenant_id, received_at)
                """.trimIndent()
            )
            // completed_at stays NULL until the cycle ends, and snapshot_id is required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS live_observe_cycle (
                                cycle_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, snapshot_id TEXT NOT NULL,
                                status TEXT NOT NULL, started_at TEXT NOT NULL, completed_at TEXT,
                                correlation_id TEXT NOT NULL, cycle_json TEXT NOT NULL)
                """.trimIndent()
            )
            // (tenant_id, started_at) returns one tenant's cycles in start order.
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
            // (tenant_id, cycle_id) serves reading all outputs of one cycle within a tenant.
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
            // Serves reading the denials of one cycle within a tenant by the same pair of columns.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_live_observe_denial_cycle
                                ON live_observe_denial(tenant_id, cycle_id)
                """.trimIndent()
            )
            // tenant_id is the primary key, so each tenant has one shadow state row.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_state (
                                tenant_id TEXT PRIMARY KEY, status TEXT NOT NULL, updated_at TEXT NOT NULL,
                                state_json TEXT NOT NULL)
                """.trimIndent()
            )
            // observe_cycle_id, snapshot_id and evidence_digest are required for every readiness
            // record.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS nettstay_shadow_readiness (
                                readiness_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, observe_cycle_id TEXT NOT NULL,
                                snapshot_id TEXT NOT NULL, recorded_at TEXT NOT NULL, evidence_digest TEXT NOT NULL,
                                readiness_json TEXT NOT NULL)
                """.trimIndent()
            )
            // (tenant_id, recorded_at) returns one tenant's readiness records in time order.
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
            // (tenant_id, started_at) returns one tenant's shadow runs in start order.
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
            // (tenant_id, run_id, executive_id) serves finding a run's proposals, optionally
            // narrowed to one executive.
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
            // (tenant_id, run_id, proposal_id) serves finding the evaluations of a run or of one
            // proposal.
            stmt.execute(
                """
                CREATE INDEX IF NOT EXISTS idx_nettstay_shadow_evaluation_run
                                ON nettstay_shadow_evaluation(tenant_id, run_id, proposal_id)
                """.trimIndent()
            )
            // status defaults to 'DISABLED' and enabled to 0, so a schedule inserted without them
            // starts disabled.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS schedule_definition (
                                schedule_id TEXT PRIMARY KEY, name TEXT NOT NULL, cadence_type TEXT NOT NULL,
                                status TEXT NOT NULL DEFAULT 'DISABLED', enabled INTEGER NOT NULL DEFAULT 0,
                                created_at TEXT NOT NULL, schedule_json TEXT NOT NULL)
                """.trimIndent()
            )
            // status defaults to 'SCHEDULED'. scheduled_at is required.
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS schedule_run (
                                run_id TEXT PRIMARY KEY, schedule_id TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'SCHEDULED',
                                scheduled_at TEXT NOT NULL, created_at TEXT NOT NULL, run_json TEXT NOT NULL)
                """.trimIndent()
            )
            // missed_run_id and recovery_action are required for every recovery row.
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

            // Continues on the same open Statement. applyPrompt42Commercial adds columns to
            // work_item and executive_objective, so it must run after both tables are created
            // above.
            applyPrompt42Commercial(stmt)
            // Creates the operations tables. For SQLite, executive_operating_mode is created here,
            // while the hosted script declares it inline.
            applyReel09Operations(stmt)
            // The backfill runs last, once message and agent_definition both exist with all their
            // columns. On a new database it matches no rows.
            repairMissingAgentMessageColors(stmt, Dialect.SQLITE)
        }
    }

    // Creates the hosted T-SQL tables and indexes for tenants, sessions, approvals, chats,
    // commerce, operator authority, executives, company memory and observation data.
    private fun applyHostedTsql(connection: Connection) {
        // One Statement for the whole hosted script, closed by use. As in the SQLite path, the
        // first failing statement throws and the remaining statements do not run.
        connection.createStatement().use { stmt ->
            // Bring columns of older hosted databases up to date before the table definitions below.
            applyHostedLegacyColumnEvolution(stmt)

            // The composite primary key (user_id, entra_tenant_id) lets one user appear once per
            // tenant id. Timestamps are NVARCHAR text, as in the SQLite schema.
            tsqlTable(stmt, "tenant_principal", """
                user_id NVARCHAR(450) NOT NULL,
                entra_tenant_id NVARCHAR(450) NOT NULL,
                display_name NVARCHAR(450) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                PRIMARY KEY (user_id, entra_tenant_id)""")

            // external_id is the primary key. status and provisioned_at are required.
            tsqlTable(stmt, "tenant", """
                external_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                display_name NVARCHAR(450) NOT NULL,
                entra_tenant_id NVARCHAR(450) NOT NULL,
                provisioned_at NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL""")
            // The composite key (user_id, tenant_external_id) allows one membership per user and
            // tenant. roles is NVARCHAR(MAX) text, and expires_at may be NULL.
            tsqlTable(stmt, "tenant_membership", """
                user_id NVARCHAR(450) NOT NULL,
                tenant_external_id NVARCHAR(450) NOT NULL,
                roles NVARCHAR(MAX) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                autonomy_ceiling NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                expires_at NVARCHAR(64),
                evidence_audit_ref NVARCHAR(450),
                PRIMARY KEY (user_id, tenant_external_id)""")
            // Index on user_id alone. Because the table's primary key also starts with user_id,
            // this index covers the same leading column.
            tsqlIndex(stmt, "idx_membership_user", "tenant_membership", "user_id", false)
            // The primary key starts with user_id, so a separate index is needed to look up
            // memberships by tenant_external_id alone.
            tsqlIndex(stmt, "idx_membership_tenant", "tenant_membership", "tenant_external_id", false)

            // Mirrors the SQLite session table, using NVARCHAR sizes and a BIGINT version. The
            // DEFAULT clauses match the SQLite ones.
            tsqlTable(stmt, "session", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                conversation_id NVARCHAR(450),
                instruction_id NVARCHAR(450),
                owner_agent_id NVARCHAR(450),
                status NVARCHAR(64) NOT NULL,
                repository_id NVARCHAR(450),
                branch NVARCHAR(450),
                worktree_id NVARCHAR(450),
                objective NVARCHAR(MAX),
                dependencies NVARCHAR(MAX) NOT NULL DEFAULT '[]',
                evidence_references NVARCHAR(MAX) NOT NULL DEFAULT '[]',
                compaction_status NVARCHAR(64) NOT NULL DEFAULT 'NOT_REQUIRED',
                cleanup_status NVARCHAR(64) NOT NULL DEFAULT 'PROPOSED',
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                completed_at NVARCHAR(64),
                archived_at NVARCHAR(64),
                version BIGINT NOT NULL DEFAULT 1""")
            // Uses the same index name as the SQLite script, so both schemas expose
            // idx_session_status.
            tsqlIndex(stmt, "idx_session_status", "session", "status", false)
            tsqlIndex(stmt, "idx_session_instruction", "session", "instruction_id", false)

            tsqlTable(stmt, "audit_event", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                occurred_at NVARCHAR(64) NOT NULL,
                kind NVARCHAR(128) NOT NULL,
                detail NVARCHAR(MAX)""")
            // This body already lists decision_idempotency_key and decision_request_fingerprint.
            // On an existing table, the two tsqlAddColumnIfMissing calls that ran first supply
            // them instead.
            tsqlTable(stmt, "approval_request", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                kind NVARCHAR(64) NOT NULL,
                target_id NVARCHAR(450) NOT NULL,
                agent_run_id NVARCHAR(450),
                requested_by NVARCHAR(450) NOT NULL,
                summary NVARCHAR(MAX) NOT NULL,
                state NVARCHAR(64) NOT NULL,
                decided_by NVARCHAR(450),
                decision_reason NVARCHAR(MAX),
                created_at NVARCHAR(64) NOT NULL,
                decided_at NVARCHAR(64),
                expires_at NVARCHAR(64),
                decision_idempotency_key NVARCHAR(450),
                decision_request_fingerprint NVARCHAR(450)""")
            tsqlIndex(stmt, "idx_approval_request_state", "approval_request", "state", false)
            // Pending approvals with their full body in approval_json.
            tsqlTable(stmt, "pending_approval", """
                approval_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                objective_id NVARCHAR(450) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                approval_json NVARCHAR(MAX) NOT NULL""")
            // (objective_id, status) serves finding one objective's approvals in a given status.
            tsqlIndex(stmt, "idx_pa_objective_status", "pending_approval", "objective_id, status", false)

            // approved and pushed are BIT NOT NULL without defaults here, unlike the SQLite table,
            // so hosted inserts must set both.
            tsqlTable(stmt, "commit_checkpoint", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                session_id NVARCHAR(450) NOT NULL,
                worktree_id NVARCHAR(450),
                branch NVARCHAR(450),
                head_before NVARCHAR(450),
                head_after NVARCHAR(450),
                commit_sha NVARCHAR(450),
                checkpoint_reason NVARCHAR(64) NOT NULL,
                approval_request_id NVARCHAR(450),
                approved BIT NOT NULL,
                pushed BIT NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                completed_at NVARCHAR(64)""")
            tsqlIndex(stmt, "idx_commit_checkpoint_session", "commit_checkpoint", "session_id", false)

            // Group chats: conversations, members, per-user state and messages.
            tsqlTable(stmt, "conversation", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                workspace_id NVARCHAR(450) NOT NULL,
                title NVARCHAR(450) NOT NULL,
                type NVARCHAR(64) NOT NULL,
                is_group BIT NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                last_activity_at NVARCHAR(64) NOT NULL""")
            // This body has no UNIQUE clause; the one-member-per-reference rule comes from the
            // unique index created two calls below.
            tsqlTable(stmt, "conversation_member", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                conversation_id NVARCHAR(450) NOT NULL,
                kind NVARCHAR(32) NOT NULL,
                ref_id NVARCHAR(450) NOT NULL,
                joined_at NVARCHAR(64) NOT NULL""")
            tsqlIndex(stmt, "idx_conversation_member_conversation", "conversation_member", "conversation_id", false)
            // Unique index on (conversation_id, ref_id), matching the SQLite UNIQUE clause. If an
            // existing table already holds a duplicate pair, this CREATE fails and aborts the rest
            // of the script.
            tsqlIndex(
                stmt,
                "uq_conversation_member_conversation_ref",
                "conversation_member",
                "conversation_id, ref_id",
                true,
            )
            // No DEFAULT clauses here: pinned, muted, archived and last_read_seq must be written
            // on every insert into the hosted table.
            tsqlTable(stmt, "conversation_user_state", """
                conversation_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                user_id NVARCHAR(450) NOT NULL,
                pinned BIT NOT NULL,
                muted BIT NOT NULL,
                archived BIT NOT NULL,
                last_read_message_id NVARCHAR(450),
                last_read_seq BIGINT NOT NULL""")
            // Unique index on (conversation_id, user_id) for the hosted conversation_user_state
            // table.
            tsqlIndex(
                stmt,
                "uq_conversation_user_state_conversation_user",
                "conversation_user_state",
                "conversation_id, user_id",
                true,
            )
            // The hosted message table gives mentions and the BIT flags no defaults, so inserts
            // must supply every one. seq is BIGINT.
            tsqlTable(stmt, "message", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                conversation_id NVARCHAR(450) NOT NULL,
                author_id NVARCHAR(450) NOT NULL,
                author_kind NVARCHAR(32) NOT NULL,
                author_name NVARCHAR(450) NOT NULL,
                author_avatar_color NVARCHAR(64),
                kind NVARCHAR(64) NOT NULL,
                body NVARCHAR(MAX) NOT NULL,
                mentions NVARCHAR(MAX) NOT NULL,
                assignment_agent_id NVARCHAR(450),
                assignment_instruction_id NVARCHAR(450),
                attachments_enabled BIT NOT NULL,
                model_id NVARCHAR(450),
                model_name NVARCHAR(450),
                is_local BIT NOT NULL,
                waiting_for_user BIT NOT NULL,
                blocked BIT NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                seq BIGINT NOT NULL""")
            // (conversation_id, seq) serves ordered reads of one conversation, as in the SQLite
            // index of the same name.
            tsqlIndex(stmt, "idx_message_conversation_seq", "message", "conversation_id, seq", false)

            // KEY is a reserved word in T-SQL, so the column is written as the quoted identifier
            // "key". Double quotes delimit identifiers when QUOTED_IDENTIFIER is ON.
            tsqlTable(stmt, "provider_management_action", """
                "key" NVARCHAR(450) NOT NULL PRIMARY KEY,
                result NVARCHAR(MAX) NOT NULL,
                created_at NVARCHAR(64) NOT NULL""")
            // Single-row marker table: the CHECK allows only singleton_id = 1.
            tsqlTable(stmt, "provider_management_action_migration", """
                singleton_id BIGINT NOT NULL PRIMARY KEY,
                CHECK(singleton_id = 1)""")

            // Modules, capabilities and commercial offers. The `key`, `write` and `plan` columns
            // are quoted identifiers.
            tsqlTable(stmt, "module_definition", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                "key" NVARCHAR(200) NOT NULL,
                name NVARCHAR(450) NOT NULL,
                description NVARCHAR(MAX) NOT NULL,
                category NVARCHAR(64) NOT NULL,
                provider NVARCHAR(450) NOT NULL,
                connector_type NVARCHAR(64) NOT NULL,
                version_major BIGINT NOT NULL,
                version_minor BIGINT NOT NULL,
                version_patch BIGINT NOT NULL,
                lifecycle_status NVARCHAR(64) NOT NULL DEFAULT 'DRAFT',
                entitlement_mode NVARCHAR(64) NOT NULL DEFAULT 'FREE',
                billing_metric NVARCHAR(64) NOT NULL DEFAULT 'UNLIMITED',
                price_reference NVARCHAR(450),
                risk_metadata NVARCHAR(MAX),
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL""")
            // The column list is passed with its quotes, so the generated CREATE INDEX refers to
            // "key" as well.
            tsqlIndex(stmt, "uq_module_definition_key", "module_definition", "\"key\"", true)
            // ON DELETE CASCADE deletes a module's capabilities when its module_definition row is
            // deleted. SQL Server enforces foreign keys without any per-connection switch.
            tsqlTable(stmt, "module_capability", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                module_id NVARCHAR(450) NOT NULL,
                "key" NVARCHAR(200) NOT NULL,
                name NVARCHAR(450) NOT NULL,
                "write" BIT NOT NULL DEFAULT 0,
                description NVARCHAR(MAX) NOT NULL DEFAULT '',
                FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE""")
            // Unique (module_id, "key"): each module can define a capability key once.
            tsqlIndex(stmt, "uq_module_capability_module_key", "module_capability", "module_id, \"key\"", true)
            // Offers cascade-delete with their module. is_public defaults to 1, and the amount
            // columns are nullable BIGINT.
            tsqlTable(stmt, "commercial_offer", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                module_id NVARCHAR(450) NOT NULL,
                name NVARCHAR(450) NOT NULL,
                description NVARCHAR(MAX) NOT NULL DEFAULT '',
                offer_type NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL DEFAULT 'DRAFT',
                billing_metric NVARCHAR(64) NOT NULL DEFAULT 'UNLIMITED',
                currency NVARCHAR(16),
                monthly_amount_minor BIGINT,
                annual_amount_minor BIGINT,
                trial_days BIGINT,
                included_quantity BIGINT,
                usage_unit NVARCHAR(128),
                visibility NVARCHAR(64) NOT NULL DEFAULT 'PUBLIC',
                is_public BIT NOT NULL DEFAULT 1,
                sort_order BIGINT NOT NULL DEFAULT 0,
                starts_at NVARCHAR(64),
                ends_at NVARCHAR(64),
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE""")
            // (module_id, status) serves listing one module's offers in a given status.
            tsqlIndex(stmt, "idx_commercial_offer_module", "commercial_offer", "module_id, status", false)

            // Commercial customers, tenants, executive instances, certificates, entitlements and subscriptions.
            tsqlTable(stmt, "commercial_customer", """
                customer_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                legal_name NVARCHAR(450) NOT NULL,
                segment NVARCHAR(128),
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                trace_id NVARCHAR(450) NOT NULL""")
            // Each commercial tenant belongs to one customer_id and carries a required environment
            // and trace_id.
            tsqlTable(stmt, "commercial_tenant", """
                tenant_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                customer_id NVARCHAR(450) NOT NULL,
                environment NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                trace_id NVARCHAR(450) NOT NULL""")
            // Index for listing the tenants of one customer.
            tsqlIndex(stmt, "idx_commercial_tenant_customer", "commercial_tenant", "customer_id", false)
            // instance_json holds the full instance. The reference id columns from certificate_id
            // to company_reality_ref may stay NULL.
            tsqlTable(stmt, "customer_executive_instance", """
                instance_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                customer_id NVARCHAR(450) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_core_id NVARCHAR(450) NOT NULL,
                executive_core_version BIGINT NOT NULL,
                certificate_id NVARCHAR(450),
                entitlement_id NVARCHAR(450),
                subscription_id NVARCHAR(450),
                mandate_id NVARCHAR(450),
                autonomy_profile_id NVARCHAR(450),
                company_reality_ref NVARCHAR(450),
                lifecycle_state NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                expires_at NVARCHAR(64),
                trace_id NVARCHAR(450) NOT NULL,
                instance_json NVARCHAR(MAX) NOT NULL""")
            // At most one not-yet-retired instance per tenant and executive core.
            tsqlFilteredUniqueIndex(
                stmt,
                "idx_active_instance_per_tenant_core",
                "customer_executive_instance",
                "tenant_id, executive_core_id",
                "lifecycle_state IN ('PROVISIONING','PROVISIONED','ACTIVE','SUSPENDED')",
            )
            // Certificates carry required issued_at and expires_at text, with the full certificate
            // in certificate_json.
            tsqlTable(stmt, "executive_certificate", """
                certificate_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_instance_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                environment NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                issued_at NVARCHAR(64) NOT NULL,
                expires_at NVARCHAR(64) NOT NULL,
                certificate_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_certificate_tenant", "executive_certificate", "tenant_id", false)
            // valid_from and valid_until are both required, so every entitlement has a bounded
            // validity window.
            tsqlTable(stmt, "executive_entitlement", """
                entitlement_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                environment NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                valid_from NVARCHAR(64) NOT NULL,
                valid_until NVARCHAR(64) NOT NULL,
                entitlement_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_entitlement_tenant", "executive_entitlement", "tenant_id", false)
            // "plan" is written as a quoted identifier here. The SQLite version of this table
            // declares plan unquoted.
            tsqlTable(stmt, "commercial_subscription", """
                subscription_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                "plan" NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                subscription_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_subscription_tenant", "commercial_subscription", "tenant_id", false)

            // Operator authority records. The typed fields are relational columns; the full body is
            // kept as JSON.
            tsqlTable(stmt, "operator_authority_record", """
                authority_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                authority_type NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                precedence NVARCHAR(64) NOT NULL,
                issued_by NVARCHAR(450) NOT NULL,
                issued_at NVARCHAR(64) NOT NULL,
                record_json NVARCHAR(MAX) NOT NULL""")
            // (authority_type, status) serves finding records of one type in a given status.
            tsqlIndex(stmt, "idx_oar_type_status", "operator_authority_record", "authority_type, status", false)
            // The superseded_by column may be NULL. The SQLite script builds an (authority_type,
            // status) index for this table, and the hosted script builds none.
            tsqlTable(stmt, "temporary_restriction", """
                restriction_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                authority_type NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                superseded_by NVARCHAR(450),
                issued_at NVARCHAR(64) NOT NULL,
                restriction_json NVARCHAR(MAX) NOT NULL""")
            tsqlTable(stmt, "external_outreach_freeze", """
                freeze_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                status NVARCHAR(64) NOT NULL,
                issued_at NVARCHAR(64) NOT NULL,
                record_json NVARCHAR(MAX) NOT NULL""")
            // The primary key column is freeze_id, as in the SQLite table of the same name.
            tsqlTable(stmt, "kill_switch_record", """
                freeze_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                switch NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                issued_at NVARCHAR(64) NOT NULL,
                record_json NVARCHAR(MAX) NOT NULL""")
            // (switch, status) serves checking the state of one named switch.
            tsqlIndex(stmt, "idx_ksr_switch_status", "kill_switch_record", "switch, status", false)

            // Hash-chained security audit events; the identity column seq gives the append order.
            tsqlTable(stmt, "security_audit_event", """
                seq BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
                event_type NVARCHAR(64) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                user_id NVARCHAR(450),
                executive_id NVARCHAR(450),
                action_type NVARCHAR(450),
                target NVARCHAR(MAX),
                policy_version NVARCHAR(200),
                result NVARCHAR(64) NOT NULL,
                evidence_refs NVARCHAR(MAX),
                detail NVARCHAR(MAX),
                prev_hash NVARCHAR(64) NOT NULL,
                row_hash NVARCHAR(64) NOT NULL,
                recorded_at NVARCHAR(64) NOT NULL""")
            // (tenant_id, seq) returns one tenant's audit events in seq order. IDENTITY values
            // increase but may skip numbers, so readers must not assume gapless seq values.
            tsqlIndex(stmt, "idx_security_audit_tenant_seq", "security_audit_event", "tenant_id, seq", false)

            // Executive operating modes, objectives and audit events.
            tsqlTable(stmt, "executive_operating_mode", """
                tenant_id NVARCHAR(200) NOT NULL,
                executive_id NVARCHAR(200) NOT NULL,
                mode NVARCHAR(64) NOT NULL,
                last_changed_by NVARCHAR(450) NOT NULL,
                last_changed_at NVARCHAR(64) NOT NULL,
                last_change_reason NVARCHAR(MAX) NOT NULL,
                denied_override NVARCHAR(MAX) NOT NULL DEFAULT '[]',
                spend_limit_micro_usd BIGINT,
                version BIGINT NOT NULL DEFAULT 1,
                PRIMARY KEY (tenant_id, executive_id)""")
            // The table's primary key already begins with tenant_id. This index covers that column
            // alone.
            tsqlIndex(stmt, "idx_exec_mode_tenant", "executive_operating_mode", "tenant_id", false)
            // The body includes tenant_id as a nullable column. executive_id is NVARCHAR(200)
            // here.
            tsqlTable(stmt, "executive_objective", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                executive_id NVARCHAR(200) NOT NULL,
                title NVARCHAR(450) NOT NULL,
                description NVARCHAR(MAX) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                parent_objective_id NVARCHAR(450),
                child_objective_ids NVARCHAR(MAX) NOT NULL DEFAULT '',
                acceptance_criteria NVARCHAR(MAX) NOT NULL DEFAULT '',
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                completed_at NVARCHAR(64),
                tenant_id NVARCHAR(200)""")
            // This index covers tenant_id, so an existing executive_objective table must gain that
            // column through the evolution step before this statement runs.
            tsqlIndex(stmt, "idx_exec_objective_tenant", "executive_objective", "tenant_id, executive_id", false)
            tsqlTable(stmt, "executive_audit_event", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                executive_id NVARCHAR(450) NOT NULL,
                event_type NVARCHAR(128) NOT NULL,
                payload_json NVARCHAR(MAX) NOT NULL,
                content_hash NVARCHAR(450) NOT NULL,
                occurred_at NVARCHAR(64) NOT NULL""")
            // (executive_id, occurred_at) returns one executive's audit events in time order.
            tsqlIndex(stmt, "idx_exec_audit_executive", "executive_audit_event", "executive_id, occurred_at", false)

            // Company memory, keyed per tenant.
            tsqlTable(stmt, "company_note", """
                note_id NVARCHAR(200) NOT NULL,
                tenant_id NVARCHAR(200) NOT NULL,
                knowledge_type NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                authoritative NVARCHAR(64) NOT NULL,
                freshness NVARCHAR(64) NOT NULL,
                version BIGINT NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                note_json NVARCHAR(MAX) NOT NULL,
                PRIMARY KEY (tenant_id, note_id)""")
            // (tenant_id, knowledge_type, status) serves filtering one tenant's notes by type and
            // status.
            tsqlIndex(stmt, "idx_company_note_tenant_type", "company_note", "tenant_id, knowledge_type, status", false)
            // (tenant_id, authoritative, freshness) serves filtering one tenant's notes by
            // authority and then by freshness.
            tsqlIndex(stmt, "idx_company_note_tenant_authoritative", "company_note", "tenant_id, authoritative, freshness", false)
            tsqlTable(stmt, "company_source_ingestion", """
                tenant_id NVARCHAR(200) NOT NULL,
                ingestion_id NVARCHAR(200) NOT NULL,
                source_uri NVARCHAR(MAX) NOT NULL,
                ingested_at NVARCHAR(64) NOT NULL,
                authority NVARCHAR(128) NOT NULL,
                classification NVARCHAR(128) NOT NULL,
                content_hash NVARCHAR(64) NOT NULL,
                resulting_note_id NVARCHAR(200) NOT NULL,
                lineage NVARCHAR(MAX) NOT NULL,
                PRIMARY KEY (tenant_id, ingestion_id)""")
            // A unique index per tenant on content_hash, so ingesting identical content twice for
            // one tenant fails on the second insert, as on SQLite.
            tsqlIndex(stmt, "idx_source_ingestion_tenant_hash", "company_source_ingestion", "tenant_id, content_hash", true)

            // Live observe snapshots, cycles, outputs and denials.
            tsqlTable(stmt, "live_observe_snapshot", """
                snapshot_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                source_system NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                observed_at NVARCHAR(64) NOT NULL,
                received_at NVARCHAR(64) NOT NULL,
                correlation_id NVARCHAR(450) NOT NULL,
                snapshot_json NVARCHAR(MAX) NOT NULL""")
            // Same index name and columns as the SQLite script.
            tsqlIndex(stmt, "idx_live_observe_snapshot_tenant", "live_observe_snapshot", "tenant_id, received_at", false)
            tsqlTable(stmt, "live_observe_cycle", """
                cycle_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                snapshot_id NVARCHAR(450) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                started_at NVARCHAR(64) NOT NULL,
                completed_at NVARCHAR(64),
                correlation_id NVARCHAR(450) NOT NULL,
                cycle_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_live_observe_cycle_tenant", "live_observe_cycle", "tenant_id, started_at", false)
            tsqlTable(stmt, "live_observe_output", """
                output_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                cycle_id NVARCHAR(450) NOT NULL,
                snapshot_id NVARCHAR(450) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                correlation_id NVARCHAR(450) NOT NULL,
                output_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_live_observe_output_cycle", "live_observe_output", "tenant_id, cycle_id", false)
            tsqlTable(stmt, "live_observe_denial", """
                denial_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                cycle_id NVARCHAR(450) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                action_class NVARCHAR(128) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                correlation_id NVARCHAR(450) NOT NULL,
                denial_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_live_observe_denial_cycle", "live_observe_denial", "tenant_id, cycle_id", false)

            // Shadow mode: state, readiness, runs, proposals and evaluations.
            tsqlTable(stmt, "nettstay_shadow_state", """
                tenant_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                status NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                state_json NVARCHAR(MAX) NOT NULL""")
            tsqlTable(stmt, "nettstay_shadow_readiness", """
                readiness_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                observe_cycle_id NVARCHAR(450) NOT NULL,
                snapshot_id NVARCHAR(450) NOT NULL,
                recorded_at NVARCHAR(64) NOT NULL,
                evidence_digest NVARCHAR(64) NOT NULL,
                readiness_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_nettstay_shadow_readiness_tenant", "nettstay_shadow_readiness", "tenant_id, recorded_at", false)
            tsqlTable(stmt, "nettstay_shadow_run", """
                run_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                tenant_id NVARCHAR(450) NOT NULL,
                observe_cycle_id NVARCHAR(450) NOT NULL,
                snapshot_id NVARCHAR(450) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                started_at NVARCHAR(64) NOT NULL,
                completed_at NVARCHAR(64),
                correlation_id NVARCHAR(450) NOT NULL,
                run_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_nettstay_shadow_run_tenant", "nettstay_shadow_run", "tenant_id, started_at", false)
            tsqlTable(stmt, "nettstay_shadow_proposal", """
                proposal_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                run_id NVARCHAR(450) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                executive_id NVARCHAR(450) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                proposal_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_nettstay_shadow_proposal_run", "nettstay_shadow_proposal", "tenant_id, run_id, executive_id", false)
            tsqlTable(stmt, "nettstay_shadow_evaluation", """
                evaluation_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                run_id NVARCHAR(450) NOT NULL,
                proposal_id NVARCHAR(450) NOT NULL,
                tenant_id NVARCHAR(450) NOT NULL,
                measured_at NVARCHAR(64) NOT NULL,
                evaluation_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_nettstay_shadow_evaluation_run", "nettstay_shadow_evaluation", "tenant_id, run_id, proposal_id", false)

            // The hosted backfill checks that both tables exist before updating, because this
            // script creates dbo.message but not dbo.agent_definition.
            repairMissingAgentMessageColors(stmt, Dialect.HOSTED_TSQL)
        }
    }

    // Hosted T-SQL helpers. Every statement checks before acting, so the set can run again on an
    // already migrated database.
    // Columns added to hosted tables that were created before these fields existed.
    private fun applyHostedLegacyColumnEvolution(stmt: Statement) = with(stmt) {
        // The generated SQL skips a table that does not exist. This script creates none of
        // provider_config, model_definition, agent_definition, skill_version, evaluation_run,
        // remote_device_trust or work_item, so these calls change only databases that already have
        // those tables.
        tsqlAddColumnIfMissing("provider_config", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("model_definition", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("agent_definition", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("skill_version", "revision", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("evaluation_run", "content_hash", "NVARCHAR(64)")
        // approval_request is created later in this method with both decision columns. On a new
        // database these two calls therefore find no table and do nothing.
        tsqlAddColumnIfMissing("approval_request", "decision_idempotency_key", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("approval_request", "decision_request_fingerprint", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("remote_device_trust", "device_public_key_b64", "NVARCHAR(450)")
        tsqlAddColumnIfMissing("remote_device_trust", "device_fingerprint", "NVARCHAR(450)")
        // SQL Server fills a NOT NULL column added with a DEFAULT with that default for every
        // existing row, so existing devices read 1.
        tsqlAddColumnIfMissing("remote_device_trust", "device_credential_version", "BIGINT NOT NULL DEFAULT 1")
        tsqlAddColumnIfMissing("remote_device_trust", "revision", "BIGINT NOT NULL DEFAULT 1")
        // The same fill rule gives existing work items an empty string for the three text columns
        // and 0 for high_risk.
        tsqlAddColumnIfMissing("work_item", "resolved_model_id", "NVARCHAR(450) NOT NULL DEFAULT ''")
        tsqlAddColumnIfMissing("work_item", "tool_permissions_allowed", "NVARCHAR(450) NOT NULL DEFAULT ''")
        tsqlAddColumnIfMissing("work_item", "tool_permissions_denied", "NVARCHAR(450) NOT NULL DEFAULT ''")
        // high_risk is BIGINT here and INTEGER in the SQLite call. Both hold 0 or 1 in the same
        // default.
        tsqlAddColumnIfMissing("work_item", "high_risk", "BIGINT NOT NULL DEFAULT 0")
        tsqlAddColumnIfMissing("work_item", "tenant_id", "NVARCHAR(450)")
        // On a new database this finds no executive_objective and does nothing; the later
        // tsqlTable creates the table with tenant_id in its body. On an existing table it adds the
        // column that the later index needs.
        tsqlAddColumnIfMissing("executive_objective", "tenant_id", "NVARCHAR(200)")

        // Index on evaluation_run by skill version and content hash.
        tsqlIndexIfTableExists("idx_evaluation_run_content", "evaluation_run", "skill_version_id, content_hash", unique = false)
    }

    /**
     * A Statement extension so that the evolution list reads as one call per column inside
     * with(stmt).
     */
    private fun Statement.tsqlAddColumnIfMissing(
        table: String,
        column: String,
        definition: String,
    ) {
        // Example: ("work_item", "high_risk", "BIGINT NOT NULL DEFAULT 0") runs IF
        // OBJECT_ID('dbo.work_item') IS NOT NULL AND COL_LENGTH('dbo.work_item', 'high_risk') IS
        // NULL ALTER TABLE dbo.work_item ADD [high_risk] BIGINT NOT NULL DEFAULT 0. COL_LENGTH
        // returns NULL when the column is absent.
        execute(tsqlAddColumnIfMissingSql(table, column, definition))
    }

    // SQL Server has no ADD COLUMN IF NOT EXISTS, so the column is added only when the table
    // exists and does not have it yet.
    internal fun tsqlAddColumnIfMissingSql(
        table: String,
        column: String,
        definition: String,
    ): String =
        "IF OBJECT_ID('dbo.$table') IS NOT NULL AND COL_LENGTH('dbo.$table', '$column') IS NULL " +
            "ALTER TABLE dbo.$table ADD [$column] $definition"

    /**
     * Creates a dbo table only when OBJECT_ID finds no object of that name. An existing table is
     * left unchanged, even if body lists columns it lacks.
     */
    private fun tsqlTable(
        stmt: Statement,
        name: String,
        body: String,
    ) {
        // Runs the generated text as one statement. The body is a raw string without trimIndent,
        // and SQL Server ignores its newlines and indentation.
        stmt.execute(tsqlTableSql(name, body))
    }

    /**
     * Example: ("audit_event", "id NVARCHAR(450) NOT NULL PRIMARY KEY") produces IF
     * OBJECT_ID('dbo.audit_event') IS NULL CREATE TABLE dbo.audit_event (id NVARCHAR(450) NOT NULL
     * PRIMARY KEY). The T-SQL IF governs that single CREATE.
     */
    internal fun tsqlTableSql(
        name: String,
        body: String,
    ): String = "IF OBJECT_ID('dbo.$name') IS NULL CREATE TABLE dbo.$name ($body)"

    /**
     * The only existence check is in sys.indexes; the table itself is not checked. It must follow
     * the table's tsqlTable call, or CREATE INDEX fails on the missing table.
     */
    private fun tsqlIndex(
        stmt: Statement,
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ) {
        // Runs the text built below. On a rerun, the NOT EXISTS test makes it a no-op.
        stmt.execute(tsqlIndexSql(indexName, table, columns, unique))
    }

    /**
     * The existing index is matched by name and table only. Changing the columns for a name that
     * already exists does not rebuild the index, so a changed definition needs a new index name.
     */
    internal fun tsqlIndexSql(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ): String {
        // The trailing space in "UNIQUE " plus the space in the template gives "CREATE UNIQUE
        // INDEX" or "CREATE  INDEX". SQL Server accepts the extra whitespace.
        val u = if (unique) "UNIQUE " else ""
        // Example: ("idx_session_status", "session", "status", false) produces IF NOT EXISTS
        // (SELECT 1 FROM sys.indexes WHERE name = 'idx_session_status' AND object_id =
        // OBJECT_ID('dbo.session')) CREATE  INDEX idx_session_status ON dbo.session (status).
        return "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$indexName' AND object_id = " +
            "OBJECT_ID('dbo.$table')) CREATE $u INDEX $indexName ON dbo.$table ($columns)"
    }

    // Creates the index only if the target table exists and the index does not exist yet.
    private fun Statement.tsqlIndexIfTableExists(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ) {
        // Used for indexes on tables that this script may not create, such as evaluation_run.
        execute(tsqlIndexIfTableExistsSql(indexName, table, columns, unique))
    }

    /**
     * Adds an OBJECT_ID guard in front of the index check, so a missing table turns the statement
     * into a no-op instead of an error.
     */
    internal fun tsqlIndexIfTableExistsSql(
        indexName: String,
        table: String,
        columns: String,
        unique: Boolean,
    ): String {
        // Same UNIQUE spacing rule as tsqlIndexSql.
        val u = if (unique) "UNIQUE " else ""
        // Both conditions must hold: the table exists, and no index with that name exists on it.
        // Only then does CREATE INDEX run.
        return "IF OBJECT_ID('dbo.$table') IS NOT NULL AND NOT EXISTS (SELECT 1 FROM sys.indexes " +
            "WHERE name = '$indexName' AND object_id = OBJECT_ID('dbo.$table')) " +
            "CREATE $u INDEX $indexName ON dbo.$table ($columns)"
    }

    /**
     * A unique index restricted to rows matching [filter], created only if it does not exist yet.
     */
    private fun tsqlFilteredUniqueIndex(
        stmt: Statement,
        indexName: String,
        table: String,
        columns: String,
        filter: String,
    ) {
        // Used for the active-instance rule, which must ignore rows outside the listed lifecycle
        // states.
        stmt.execute(tsqlFilteredUniqueIndexSql(indexName, table, columns, filter))
    }

    /**
     * The filter text is inserted unchanged after WHERE. SQL Server allows only simple
     * comparisons, IN lists and IS NULL tests in a filtered index predicate.
     */
    internal fun tsqlFilteredUniqueIndexSql(
        indexName: String,
        table: String,
        columns: String,
        filter: String,
    ): String =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$indexName' AND object_id = " +
            "OBJECT_ID('dbo.$table')) CREATE UNIQUE INDEX $indexName ON dbo.$table " +
            "($columns) WHERE $filter"

    // Creates the commercial schema through one JDBC Statement. Every table and index statement
    // uses IF NOT EXISTS, so it can be applied to a new or an existing database.
    private fun applyPrompt42Commercial(stmt: Statement) {
        // The commercial statements run on the Statement that applySqlite still holds open inside
        // its use block, so any failure here also ends that block.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_customer (
            customer_id TEXT PRIMARY KEY, legal_name TEXT NOT NULL, segment TEXT,
            status TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
            trace_id TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_tenant (
            tenant_id TEXT PRIMARY KEY, customer_id TEXT NOT NULL, environment TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, trace_id TEXT NOT NULL)""".trimIndent())
        // instance_json keeps the full instance. The reference id columns may be NULL, and
        // lifecycle_state drives the partial unique index below.
        stmt.execute("""CREATE TABLE IF NOT EXISTS customer_executive_instance (
            instance_id TEXT PRIMARY KEY, customer_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            executive_core_id TEXT NOT NULL, executive_core_version INTEGER NOT NULL,
            certificate_id TEXT, entitlement_id TEXT, subscription_id TEXT, mandate_id TEXT,
            autonomy_profile_id TEXT, company_reality_ref TEXT, lifecycle_state TEXT NOT NULL,
            created_at TEXT NOT NULL, expires_at TEXT, trace_id TEXT NOT NULL,
            instance_json TEXT NOT NULL)""".trimIndent())
        // Partial unique index: for one (tenant_id, executive_core_id), at most one row may be in
        // any of the four listed states. A PROVISIONING row plus an ACTIVE row therefore fails,
        // while any number of rows in states outside the list may coexist.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_active_instance_per_tenant_core
            ON customer_executive_instance(tenant_id, executive_core_id)
            WHERE lifecycle_state IN ('PROVISIONING','PROVISIONED','ACTIVE','SUSPENDED')""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS executive_certificate (
            certificate_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            environment TEXT NOT NULL, status TEXT NOT NULL, issued_at TEXT NOT NULL,
            expires_at TEXT NOT NULL, certificate_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_certificate_tenant
            ON executive_certificate(tenant_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS executive_entitlement (
            entitlement_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            environment TEXT NOT NULL, status TEXT NOT NULL, valid_from TEXT NOT NULL,
            valid_until TEXT NOT NULL, entitlement_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_entitlement_tenant
            ON executive_entitlement(tenant_id)""".trimIndent())
        // plan is an unquoted column name in this SQLite table, whereas the hosted table quotes
        // it.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_subscription (
            subscription_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            plan TEXT NOT NULL, status TEXT NOT NULL, created_at TEXT NOT NULL,
            updated_at TEXT NOT NULL, subscription_json TEXT NOT NULL)""".trimIndent())
        // version is required, and mandate_json holds the full mandate.
        stmt.execute("""CREATE TABLE IF NOT EXISTS customer_mandate (
            mandate_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, version INTEGER NOT NULL,
            mandate_json TEXT NOT NULL)""".trimIndent())
        // level, granted_by and granted_at are required for every autonomy profile.
        stmt.execute("""CREATE TABLE IF NOT EXISTS autonomy_profile (
            autonomy_profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, level TEXT NOT NULL, granted_by TEXT NOT NULL,
            granted_at TEXT NOT NULL, version INTEGER NOT NULL, profile_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS provisioning_transition (
            transition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            from_state TEXT, to_state TEXT NOT NULL, actor TEXT NOT NULL,
            occurred_at TEXT NOT NULL, transition_json TEXT NOT NULL)""".trimIndent())
        // (tenant_id, executive_id) returns the provisioning transitions of one executive within a
        // tenant.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_provisioning_tenant
            ON provisioning_transition(tenant_id, executive_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS design_partner_profile (
            profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, activated_at TEXT NOT NULL,
            profile_json TEXT NOT NULL)""".trimIndent())
        // confidence is an INTEGER defaulting to 0. verified_by and verification_time may be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_proof_gate (
            gate_id TEXT PRIMARY KEY, status TEXT NOT NULL, confidence INTEGER NOT NULL DEFAULT 0,
            verified_by TEXT, verification_time TEXT, updated_at TEXT NOT NULL,
            gate_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_proof_event (
            event_id TEXT PRIMARY KEY, gate_id TEXT NOT NULL, from_status TEXT, to_status TEXT NOT NULL,
            actor TEXT NOT NULL, occurred_at TEXT NOT NULL, event_json TEXT NOT NULL)""".trimIndent())
        // domain, classification, freshness and observed_at are required for every fact.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_fact (
            fact_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, domain TEXT NOT NULL,
            classification TEXT NOT NULL, freshness TEXT NOT NULL, observed_at TEXT NOT NULL,
            fact_json TEXT NOT NULL)""".trimIndent())
        // (tenant_id, domain) serves reading one tenant's facts per domain.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_fact_tenant
            ON company_fact(tenant_id, domain)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_decision (
            decision_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, decided_at TEXT NOT NULL,
            decision_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_outcome (
            outcome_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, decision_id TEXT NOT NULL,
            status TEXT NOT NULL, observed_at TEXT, outcome_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS capability_gap_signal (
            signal_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, source TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, signal_json TEXT NOT NULL)""".trimIndent())
        // amount is REAL, so sums of cost entries are floating-point values.
        stmt.execute("""CREATE TABLE IF NOT EXISTS roi_cost_entry (
            entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL,
            amount REAL NOT NULL, currency TEXT NOT NULL, recorded_at TEXT NOT NULL,
            entry_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS roi_value_entry (
            entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL,
            classification TEXT NOT NULL, amount REAL NOT NULL, currency TEXT NOT NULL,
            recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL)""".trimIndent())
        // accepted is a required 0/1 integer with no default.
        stmt.execute("""CREATE TABLE IF NOT EXISTS value_classification_transition (
            transition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, value_entry_id TEXT NOT NULL,
            from_class TEXT NOT NULL, to_class TEXT NOT NULL, accepted INTEGER NOT NULL,
            actor TEXT NOT NULL, occurred_at TEXT NOT NULL, transition_json TEXT NOT NULL)""".trimIndent())
        // human_minutes is a required integer and hidden_rescue a 0/1 flag defaulting to 0.
        stmt.execute("""CREATE TABLE IF NOT EXISTS human_intervention (
            record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT,
            kind TEXT NOT NULL, human_minutes INTEGER NOT NULL, hidden_rescue INTEGER NOT NULL DEFAULT 0,
            occurred_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // succeeded is required with no default.
        stmt.execute("""CREATE TABLE IF NOT EXISTS autonomous_action (
            record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT,
            succeeded INTEGER NOT NULL, occurred_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // direct_cost_usd is REAL and required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS model_workload (
            workload_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            task_class TEXT NOT NULL, provider TEXT NOT NULL, model TEXT NOT NULL,
            quality_result TEXT NOT NULL, direct_cost_usd REAL NOT NULL, occurred_at TEXT NOT NULL,
            workload_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pricing_experiment (
            experiment_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            offer TEXT NOT NULL, list_price REAL NOT NULL, currency TEXT NOT NULL,
            created_at TEXT NOT NULL, experiment_json TEXT NOT NULL)""".trimIndent())
        // version is a required integer with no uniqueness rule on (name, version).
        stmt.execute("""CREATE TABLE IF NOT EXISTS benchmark_definition (
            definition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, name TEXT NOT NULL,
            version INTEGER NOT NULL, created_at TEXT NOT NULL, definition_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS benchmark_case (
            case_id TEXT PRIMARY KEY, definition_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            version INTEGER NOT NULL, created_at TEXT NOT NULL, case_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS benchmark_run (
            run_id TEXT PRIMARY KEY, definition_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            status TEXT NOT NULL, started_at TEXT NOT NULL, run_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS benchmark_assessment (
            assessment_id TEXT PRIMARY KEY, run_id TEXT NOT NULL, case_id TEXT NOT NULL,
            reviewer_id TEXT NOT NULL, assessed_at TEXT NOT NULL, assessment_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_specification (
            specification_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, artifact_class TEXT NOT NULL,
            audience TEXT NOT NULL, created_by TEXT NOT NULL, created_at TEXT NOT NULL,
            specification_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS rendered_artifact (
            rendered_artifact_id TEXT PRIMARY KEY, specification_id TEXT NOT NULL,
            tenant_id TEXT NOT NULL, renderer_id TEXT NOT NULL, content_hash TEXT NOT NULL,
            rendered_at TEXT NOT NULL, artifact_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_review (
            review_id TEXT PRIMARY KEY, rendered_artifact_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            reviewer_id TEXT NOT NULL, creator_id TEXT NOT NULL, reviewed_at TEXT NOT NULL,
            review_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_quality_score (
            score_id TEXT PRIMARY KEY, rendered_artifact_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            policy_id TEXT NOT NULL, policy_version INTEGER NOT NULL, aggregate INTEGER NOT NULL,
            scored_at TEXT NOT NULL, score_json TEXT NOT NULL)""".trimIndent())
        // aggregate_score is a required integer and decided_by is required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_release (
            release_id TEXT PRIMARY KEY, rendered_artifact_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            decision TEXT NOT NULL, aggregate_score INTEGER NOT NULL, decided_by TEXT NOT NULL,
            decided_at TEXT NOT NULL, release_json TEXT NOT NULL)""".trimIndent())
        // The composite key (gold_standard_id, version) keeps several versions of one entry.
        stmt.execute("""CREATE TABLE IF NOT EXISTS gold_standard (
            gold_standard_id TEXT NOT NULL, version INTEGER NOT NULL, artifact_class TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, entry_json TEXT NOT NULL,
            PRIMARY KEY (gold_standard_id, version))""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_feedback (
            feedback_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, rendered_artifact_id TEXT NOT NULL,
            source TEXT NOT NULL, created_at TEXT NOT NULL, feedback_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS reinvestment_entry (
            entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, decision TEXT NOT NULL,
            recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS infrastructure_capital_metric (
            metric_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, measured_at TEXT NOT NULL,
            metric_json TEXT NOT NULL)""".trimIndent())
        // The composite key (skill_key, version) keeps several versions per skill key.
        stmt.execute("""CREATE TABLE IF NOT EXISTS executive_skill_definition (
            skill_key TEXT NOT NULL, version INTEGER NOT NULL, owner_executive_id TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, definition_json TEXT NOT NULL,
            PRIMARY KEY (skill_key, version))""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_audit_event (
            event_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, event_type TEXT NOT NULL,
            aggregate_type TEXT NOT NULL, aggregate_id TEXT NOT NULL, payload_json TEXT NOT NULL,
            content_hash TEXT NOT NULL, occurred_at TEXT NOT NULL)""".trimIndent())
        // (tenant_id, occurred_at) returns one tenant's commercial audit events in time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_audit_tenant
            ON commercial_audit_event(tenant_id, occurred_at)""".trimIndent())
        // The composite key (tenant_id, source_ref) stores each source row once per tenant, so
        // importing the same source_ref again fails on insert.
        stmt.execute("""CREATE TABLE IF NOT EXISTS finance_import_row (
            tenant_id TEXT NOT NULL, source_ref TEXT NOT NULL, import_id TEXT NOT NULL,
            row_hash TEXT NOT NULL, imported_at TEXT NOT NULL, row_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, source_ref))""".trimIndent())
        // imported_rows, rejected_rows and threat_rows are required counts.
        stmt.execute("""CREATE TABLE IF NOT EXISTS finance_import (
            import_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, file_name TEXT NOT NULL,
            file_hash TEXT NOT NULL, imported_rows INTEGER NOT NULL, rejected_rows INTEGER NOT NULL,
            threat_rows INTEGER NOT NULL, imported_at TEXT NOT NULL, import_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_task (
            task_id TEXT PRIMARY KEY, repository_id TEXT NOT NULL, task_class TEXT NOT NULL,
            risk_class TEXT NOT NULL, status TEXT NOT NULL, created_at TEXT NOT NULL,
            task_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_evidence (
            evidence_id TEXT PRIMARY KEY, task_id TEXT NOT NULL, occurred_at TEXT NOT NULL,
            evidence_json TEXT NOT NULL)""".trimIndent())
        // Index for reading all evidence of one engineering task.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_engineering_evidence_task
            ON engineering_evidence(task_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_model_candidate (
            candidate_id TEXT PRIMARY KEY, model_class TEXT NOT NULL, provider TEXT NOT NULL,
            model TEXT NOT NULL, availability TEXT NOT NULL, candidate_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_benchmark_task (
            benchmark_task_id TEXT PRIMARY KEY, task_class TEXT NOT NULL, version INTEGER NOT NULL,
            task_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_benchmark_run (
            run_id TEXT PRIMARY KEY, name TEXT NOT NULL, status TEXT NOT NULL,
            started_at TEXT NOT NULL, run_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_benchmark_result (
            result_id TEXT PRIMARY KEY, run_id TEXT NOT NULL, benchmark_task_id TEXT NOT NULL,
            candidate_id TEXT NOT NULL, recorded_at TEXT NOT NULL, result_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_corpus_record (
            corpus_record_id TEXT PRIMARY KEY, learning_class TEXT NOT NULL,
            tenant_id TEXT, recorded_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // tool is the primary key, so each tool has one record.
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_tool_record (
            tool TEXT PRIMARY KEY, availability TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // model is the primary key, so each model name has one research record.
        stmt.execute("""CREATE TABLE IF NOT EXISTS model_research_record (
            model TEXT PRIMARY KEY, provider TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS prospect (
            prospect_id TEXT PRIMARY KEY, domain TEXT NOT NULL, company_name TEXT NOT NULL,
            stage TEXT NOT NULL, outreach_status TEXT NOT NULL, outreach_eligibility TEXT NOT NULL,
            independence TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
            prospect_json TEXT NOT NULL)""".trimIndent())
        // Unique on domain: one prospect per domain, and a second insert with the same domain
        // fails.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_prospect_domain ON prospect(domain)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pipeline_transition (
            transition_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, from_stage TEXT,
            to_stage TEXT NOT NULL, actor TEXT NOT NULL, occurred_at TEXT NOT NULL,
            transition_json TEXT NOT NULL)""".trimIndent())
        // Index for reading one prospect's stage transitions.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pipeline_prospect
            ON pipeline_transition(prospect_id)""".trimIndent())
        // The composite key (icp_id, version) keeps several versions of each hypothesis.
        stmt.execute("""CREATE TABLE IF NOT EXISTS icp_hypothesis (
            icp_id TEXT NOT NULL, version INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, hypothesis_json TEXT NOT NULL,
            PRIMARY KEY (icp_id, version))""".trimIndent())
        // sent is a 0/1 flag defaulting to 0.
        stmt.execute("""CREATE TABLE IF NOT EXISTS outreach_record (
            outreach_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, channel TEXT NOT NULL,
            sent INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, outreach_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS acquisition_experiment (
            experiment_id TEXT PRIMARY KEY, channel TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, experiment_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS compliance_research (
            compliance_id TEXT PRIMARY KEY, jurisdiction TEXT NOT NULL, recorded_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        // The composite key (pack_id, version) keeps each legal pack version as its own row.
        stmt.execute("""CREATE TABLE IF NOT EXISTS legal_pack (
            pack_id TEXT NOT NULL, version INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, updated_at TEXT NOT NULL, pack_json TEXT NOT NULL,
            PRIMARY KEY (pack_id, version))""".trimIndent())
        // The composite key (genome_id, version) keeps several genome versions.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_genome (
            genome_id TEXT NOT NULL, version INTEGER NOT NULL, created_at TEXT NOT NULL,
            genome_json TEXT NOT NULL, PRIMARY KEY (genome_id, version))""".trimIndent())
        // entry_key is the primary key, and merge_request_id is required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS canonical_main_entry (
            entry_key TEXT PRIMARY KEY, entry_json TEXT NOT NULL, merged_at TEXT NOT NULL,
            merge_request_id TEXT NOT NULL)""".trimIndent())
        // generation is a required integer. branch_id and parent_objective_id are required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS mission_cell (
            mission_cell_id TEXT PRIMARY KEY, parent_objective_id TEXT NOT NULL,
            branch_id TEXT NOT NULL, generation INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, cell_json TEXT NOT NULL)""".trimIndent())
        // parent_cell_id may be NULL; child_cell_id is required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS cell_genealogy (
            genealogy_id TEXT PRIMARY KEY, parent_cell_id TEXT, child_cell_id TEXT NOT NULL,
            created_at TEXT NOT NULL, genealogy_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS reality_merge_request (
            merge_request_id TEXT PRIMARY KEY, branch_id TEXT NOT NULL, claim_class TEXT NOT NULL,
            evidence_tier TEXT NOT NULL, decision TEXT NOT NULL, requested_at TEXT NOT NULL,
            request_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS belief_record (
            belief_id TEXT PRIMARY KEY, freshness TEXT NOT NULL, last_verified_at TEXT NOT NULL,
            belief_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS institution_event (
            event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, subject_id TEXT NOT NULL,
            occurred_at TEXT NOT NULL, payload_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_identity (
            identity_id TEXT PRIMARY KEY, company_id TEXT NOT NULL, email_address TEXT,
            domain TEXT, status TEXT NOT NULL, created_at TEXT NOT NULL,
            identity_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS outbound_action (
            action_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, prospect_id TEXT,
            recipient TEXT NOT NULL, status TEXT NOT NULL, thread_id TEXT,
            provider_message_id TEXT, body_hash TEXT NOT NULL, purpose TEXT NOT NULL,
            created_at TEXT NOT NULL, action_json TEXT NOT NULL)""".trimIndent())
        // Unique over (tenant_id, prospect_id, body_hash, purpose), so the same body for the same
        // prospect and purpose is stored once. prospect_id is nullable, and SQLite treats NULLs as
        // distinct in unique indexes, so rows without a prospect never conflict.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_outbound_dedupe
            ON outbound_action(tenant_id, prospect_id, body_hash, purpose)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS dnc_entry (
            entry_id TEXT PRIMARY KEY, recipient TEXT NOT NULL, domain_or_company TEXT NOT NULL,
            scope TEXT NOT NULL, recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL)""".trimIndent())
        // Non-unique index: several entries may name the same recipient.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_dnc_recipient ON dnc_entry(recipient)""".trimIndent())
        // token is the primary key. used_at stays NULL until set.
        stmt.execute("""CREATE TABLE IF NOT EXISTS unsubscribe_token (
            token TEXT PRIMARY KEY, action_id TEXT NOT NULL, recipient TEXT NOT NULL,
            used_at TEXT, created_at TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS inbound_message (
            inbound_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, provider_message_id TEXT NOT NULL,
            from_address TEXT NOT NULL, thread_id TEXT, outbound_action_id TEXT,
            classification TEXT NOT NULL, received_at TEXT NOT NULL, message_json TEXT NOT NULL)""".trimIndent())
        // Unique (tenant_id, provider_message_id), so the same provider message is stored once per
        // tenant and a redelivery fails on insert.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_inbound_provider_msg
            ON inbound_message(tenant_id, provider_message_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS webhook_receipt (
            receipt_id TEXT PRIMARY KEY, provider TEXT NOT NULL, event_type TEXT NOT NULL,
            payload_hash TEXT NOT NULL, verification TEXT NOT NULL, received_at TEXT NOT NULL,
            receipt_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_security_event (
            event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, subject_id TEXT NOT NULL,
            occurred_at TEXT NOT NULL, payload_json TEXT NOT NULL)""".trimIndent())
        // smtp_port and imap_port are required integers.
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_connection_config (
            config_id TEXT PRIMARY KEY, identity_id TEXT NOT NULL, provider TEXT NOT NULL,
            mailbox_address TEXT NOT NULL, smtp_host TEXT NOT NULL, smtp_port INTEGER NOT NULL,
            imap_host TEXT NOT NULL, imap_port INTEGER NOT NULL, created_at TEXT NOT NULL,
            config_json TEXT NOT NULL)""".trimIndent())
        // spf, dkim, dmarc and dmarc_policy are nullable TEXT, one column per check.
        stmt.execute("""CREATE TABLE IF NOT EXISTS mail_auth_result (
            result_id TEXT PRIMARY KEY, provider_message_id TEXT NOT NULL,
            spf TEXT, dkim TEXT, dmarc TEXT, dmarc_policy TEXT,
            observed_at TEXT NOT NULL, result_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_proof_evidence (
            evidence_id TEXT PRIMARY KEY, phase TEXT NOT NULL, outcome TEXT NOT NULL,
            recorded_at TEXT NOT NULL, evidence_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS nz_uema_section_verification (
            verification_id TEXT PRIMARY KEY, section TEXT NOT NULL, authority TEXT NOT NULL,
            date_verified TEXT NOT NULL, confidence INTEGER NOT NULL, recorded_at TEXT NOT NULL,
            verification_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS legal_send_gate (
            gate_id TEXT PRIMARY KEY, jurisdiction TEXT NOT NULL, status TEXT NOT NULL,
            decided_at TEXT NOT NULL, gate_json TEXT NOT NULL)""".trimIndent())

        // consent_type, status, eligibility and verified_at are required for every evidence row.
        stmt.execute("""CREATE TABLE IF NOT EXISTS prospect_consent_evidence (
            evidence_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, recipient_address TEXT NOT NULL,
            consent_type TEXT NOT NULL, status TEXT NOT NULL, eligibility TEXT NOT NULL,
            verified_at TEXT NOT NULL, evidence_json TEXT NOT NULL)""".trimIndent())
        // Index for reading the consent evidence of one prospect.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pce_prospect
            ON prospect_consent_evidence(prospect_id)""".trimIndent())
        // Index for reading the evidence recorded for one recipient address.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pce_recipient
            ON prospect_consent_evidence(recipient_address)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS consent_onus_bundle (
            bundle_id TEXT PRIMARY KEY, evidence_id TEXT NOT NULL, outbound_action_id TEXT NOT NULL,
            recipient_address TEXT NOT NULL, recorded_at TEXT NOT NULL, bundle_json TEXT NOT NULL)""".trimIndent())
        // Index for finding the bundle recorded for an outbound action.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_cob_outbound
            ON consent_onus_bundle(outbound_action_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS dmarc_hardening_decision (
            decision_id TEXT PRIMARY KEY, before_policy TEXT, after_policy TEXT,
            enforcement_status TEXT NOT NULL, decided_at TEXT NOT NULL,
            decision_json TEXT NOT NULL)""".trimIndent())

        // key and value are plain text columns; the pair (identity_id, key) is made unique by the
        // index below.
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_runtime_state (
            state_id TEXT PRIMARY KEY, identity_id TEXT NOT NULL, key TEXT NOT NULL,
            value TEXT NOT NULL, updated_at TEXT NOT NULL)""".trimIndent())
        // Unique (identity_id, key): one value per key per identity, so writes that change a value
        // must update the existing row.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_channel_runtime_state
            ON channel_runtime_state(identity_id, key)""".trimIndent())

        // Same columns as the hosted operator_authority_record table.
        stmt.execute("""CREATE TABLE IF NOT EXISTS operator_authority_record (
            authority_id TEXT PRIMARY KEY, authority_type TEXT NOT NULL, status TEXT NOT NULL,
            precedence TEXT NOT NULL, issued_by TEXT NOT NULL, issued_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oar_type_status
            ON operator_authority_record(authority_type, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS temporary_restriction (
            restriction_id TEXT PRIMARY KEY, authority_type TEXT NOT NULL, status TEXT NOT NULL,
            superseded_by TEXT, issued_at TEXT NOT NULL, restriction_json TEXT NOT NULL)""".trimIndent())
        // (authority_type, status) serves finding restrictions of one type in a given status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tr_type_status
            ON temporary_restriction(authority_type, status)""".trimIndent())
        // determined_grant is a required 0/1 integer, and denial_reason may be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS authority_reconciliation_log (
            entry_id TEXT PRIMARY KEY, reconciled_at TEXT NOT NULL,
            determined_grant INTEGER NOT NULL, denial_reason TEXT,
            state_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS external_outreach_freeze (
            freeze_id TEXT PRIMARY KEY, status TEXT NOT NULL, issued_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS outreach_intent_record (
            outreach_intent_id TEXT PRIMARY KEY, company TEXT NOT NULL, status TEXT NOT NULL,
            mission_cell_id TEXT NOT NULL, content_hash TEXT NOT NULL, created_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        // Index for filtering outreach intents by status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oir_status
            ON outreach_intent_record(status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS prepared_outbound_message (
            prepared_message_id TEXT PRIMARY KEY, outreach_intent_id TEXT NOT NULL,
            subject_hash TEXT NOT NULL, plain_text_hash TEXT NOT NULL, html_hash TEXT NOT NULL,
            prepared_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // Index for finding the prepared messages of one outreach intent.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pom_intent
            ON prepared_outbound_message(outreach_intent_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS operator_controlled_simulation (
            simulation_id TEXT PRIMARY KEY, outreach_intent_id TEXT NOT NULL,
            sent_to_operator_mailbox TEXT NOT NULL, sent_at TEXT NOT NULL,
            transmission_classification TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS kill_switch_record (
            freeze_id TEXT PRIMARY KEY, switch TEXT NOT NULL, status TEXT NOT NULL,
            issued_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        // Same index name and columns as the hosted kill_switch_record index.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_ksr_switch_status
            ON kill_switch_record(switch, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS cognitive_session (
            session_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, session_json TEXT NOT NULL)""".trimIndent())
        // (objective_id, status) serves finding one objective's sessions in a given status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_cs_objective_status
            ON cognitive_session(objective_id, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pending_task (
            task_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, task_json TEXT NOT NULL)""".trimIndent())
        // (objective_id, status) serves finding one objective's pending tasks in a given status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pt_objective_status
            ON pending_task(objective_id, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pending_approval (
            approval_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, approval_json TEXT NOT NULL)""".trimIndent())
        // event_id is the primary key, so each event can be recorded as processed once, and a
        // second insert fails.
        stmt.execute("""CREATE TABLE IF NOT EXISTS processed_event (
            event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL,
            processed_by_session_id TEXT NOT NULL, processed_at TEXT NOT NULL,
            trace_id TEXT NOT NULL)""".trimIndent())

        // key is UNIQUE inline. key and write are plain column names in these SQLite tables, while
        // the hosted script quotes them.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_definition (
    id              TEXT PRIMARY KEY,
    key             TEXT NOT NULL UNIQUE,
    name            TEXT NOT NULL,
    description     TEXT NOT NULL,
    category        TEXT NOT NULL,
    provider        TEXT NOT NULL,
    connector_type  TEXT NOT NULL,
    version_major   INTEGER NOT NULL,
    version_minor   INTEGER NOT NULL,
    version_patch   INTEGER NOT NULL,
    lifecycle_status TEXT NOT NULL DEFAULT 'DRAFT',
    entitlement_mode TEXT NOT NULL DEFAULT 'FREE',
    billing_metric  TEXT NOT NULL DEFAULT 'UNLIMITED',
    price_reference TEXT,
    risk_metadata   TEXT,
    created_at      TEXT NOT NULL,
    updated_at      TEXT NOT NULL
)""".trimIndent())

        // UNIQUE(module_id, key) allows one capability per key in a module. write defaults to 0.
        // Capabilities cascade-delete with their module when foreign keys are enforced.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_capability (
    id          TEXT PRIMARY KEY,
    module_id   TEXT NOT NULL,
    key         TEXT NOT NULL,
    name        TEXT NOT NULL,
    write       INTEGER NOT NULL DEFAULT 0,
    description TEXT NOT NULL DEFAULT '',
    UNIQUE(module_id, key),
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // ON DELETE RESTRICT means that, with foreign key enforcement on, a workspace that still
        // has module tenants cannot be deleted. is_default defaults to 0.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_tenant (
    id           TEXT PRIMARY KEY,
    key          TEXT NOT NULL UNIQUE,
    display_name TEXT NOT NULL,
    workspace_id TEXT NOT NULL,
    is_default   INTEGER NOT NULL DEFAULT 0,
    created_at   TEXT NOT NULL,
    updated_at   TEXT NOT NULL,
    FOREIGN KEY(workspace_id) REFERENCES workspace(id) ON DELETE RESTRICT
)""".trimIndent())

        // UNIQUE(tenant_id, module_id) allows one entitlement per tenant and module. Deleting
        // either parent cascades to the entitlement.
        stmt.execute("""CREATE TABLE IF NOT EXISTS tenant_module_entitlement (
    id               TEXT PRIMARY KEY,
    tenant_id        TEXT NOT NULL,
    module_id        TEXT NOT NULL,
    entitlement_mode TEXT NOT NULL,
    status           TEXT NOT NULL DEFAULT 'ACTIVE',
    limits           TEXT,
    valid_from       TEXT NOT NULL,
    valid_until      TEXT,
    created_at       TEXT NOT NULL,
    updated_at       TEXT NOT NULL,
    UNIQUE(tenant_id, module_id),
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // secret_ref and provider_identity are required. status and health_status both default to
        // 'NOT_CONNECTED'.
        stmt.execute("""CREATE TABLE IF NOT EXISTS tenant_module_connection (
    id               TEXT PRIMARY KEY,
    tenant_id        TEXT NOT NULL,
    module_id        TEXT NOT NULL,
    provider_identity TEXT NOT NULL,
    secret_ref       TEXT NOT NULL,
    status           TEXT NOT NULL DEFAULT 'NOT_CONNECTED',
    health_status    TEXT NOT NULL DEFAULT 'NOT_CONNECTED',
    health_message   TEXT,
    health_checked_at TEXT,
    created_at       TEXT NOT NULL,
    updated_at       TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // Deleting the tenant, module or agent cascades to the assignment. Deleting its connection
        // only sets connection_id to NULL, and the assignment stays. UNIQUE(tenant_id, agent_id,
        // module_id) allows one assignment per triple.
        stmt.execute("""CREATE TABLE IF NOT EXISTS agent_module_assignment (
    id           TEXT PRIMARY KEY,
    tenant_id    TEXT NOT NULL,
    agent_id     TEXT NOT NULL,
    module_id    TEXT NOT NULL,
    connection_id TEXT,
    status       TEXT NOT NULL DEFAULT 'ACTIVE',
    created_at   TEXT NOT NULL,
    updated_at   TEXT NOT NULL,
    UNIQUE(tenant_id, agent_id, module_id),
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE,
    FOREIGN KEY(connection_id) REFERENCES tenant_module_connection(id) ON DELETE SET NULL,
    FOREIGN KEY(agent_id) REFERENCES agent_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // grant_mode defaults to 'DENIED', so a capability row inserted without a mode grants
        // nothing. The key (assignment_id, capability_key) stores each capability once per
        // assignment.
        stmt.execute("""CREATE TABLE IF NOT EXISTS capability_grant (
    assignment_id   TEXT NOT NULL,
    capability_key  TEXT NOT NULL,
    grant_mode      TEXT NOT NULL DEFAULT 'DENIED',
    PRIMARY KEY(assignment_id, capability_key),
    FOREIGN KEY(assignment_id) REFERENCES agent_module_assignment(id) ON DELETE CASCADE
)""".trimIndent())

        // Audit rows cascade-delete with their tenant or module.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_audit_record (
    id         TEXT PRIMARY KEY,
    tenant_id  TEXT NOT NULL,
    module_id  TEXT NOT NULL,
    action     TEXT NOT NULL,
    actor      TEXT NOT NULL,
    summary    TEXT NOT NULL,
    recorded_at TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // units defaults to 0. Usage rows cascade-delete with their connection.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_usage_record (
    id             TEXT PRIMARY KEY,
    tenant_id      TEXT NOT NULL,
    connection_id  TEXT NOT NULL,
    agent_id       TEXT,
    operation_key  TEXT NOT NULL,
    billing_metric TEXT NOT NULL,
    units          INTEGER NOT NULL DEFAULT 0,
    recorded_at    TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(connection_id) REFERENCES tenant_module_connection(id) ON DELETE CASCADE
)""".trimIndent())

        // The composite key (tenant_id, connection_id) allows one health row per connection.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_health (
    tenant_id       TEXT NOT NULL,
    connection_id   TEXT NOT NULL,
    status          TEXT NOT NULL,
    last_checked_at TEXT,
    message         TEXT,
    PRIMARY KEY(tenant_id, connection_id),
    FOREIGN KEY(connection_id) REFERENCES tenant_module_connection(id) ON DELETE CASCADE
)""".trimIndent())

        // (tenant_id, module_id) serves entitlement lookups for a tenant and module.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_entitlement_tenant
    ON tenant_module_entitlement(tenant_id, module_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_connection_tenant
    ON tenant_module_connection(tenant_id, module_id)""".trimIndent())
        // (tenant_id, agent_id, module_id) matches the table's uniqueness triple.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_agent_module_assignment_tenant_agent
    ON agent_module_assignment(tenant_id, agent_id, module_id)""".trimIndent())
        // (tenant_id, module_id, recorded_at) returns one module's audit trail for a tenant in
        // time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_audit_record_tenant
    ON module_audit_record(tenant_id, module_id, recorded_at)""".trimIndent())
        // (tenant_id, connection_id, recorded_at) returns a connection's usage in time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_usage_record_tenant
    ON module_usage_record(tenant_id, connection_id, recorded_at)""".trimIndent())

        // Same columns as the hosted commercial_offer table. The amount columns are nullable
        // INTEGER, and is_public defaults to 1.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_offer (
    id                  TEXT PRIMARY KEY,
    module_id           TEXT NOT NULL,
    name                TEXT NOT NULL,
    description         TEXT NOT NULL DEFAULT '',
    offer_type          TEXT NOT NULL,
    status              TEXT NOT NULL DEFAULT 'DRAFT',
    billing_metric      TEXT NOT NULL DEFAULT 'UNLIMITED',
    currency            TEXT,
    monthly_amount_minor INTEGER,
    annual_amount_minor INTEGER,
    trial_days          INTEGER,
    included_quantity   INTEGER,
    usage_unit          TEXT,
    visibility          TEXT NOT NULL DEFAULT 'PUBLIC',
    is_public           INTEGER NOT NULL DEFAULT 1,
    sort_order          INTEGER NOT NULL DEFAULT 0,
    starts_at           TEXT,
    ends_at             TEXT,
    created_at          TEXT NOT NULL,
    updated_at          TEXT NOT NULL,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // key is UNIQUE, status defaults to 'DRAFT' and visibility to 'PUBLIC'.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_bundle (
    id                   TEXT PRIMARY KEY,
    key                  TEXT NOT NULL UNIQUE,
    name                 TEXT NOT NULL,
    description          TEXT NOT NULL DEFAULT '',
    status               TEXT NOT NULL DEFAULT 'DRAFT',
    visibility           TEXT NOT NULL DEFAULT 'PUBLIC',
    currency             TEXT,
    monthly_amount_minor INTEGER,
    annual_amount_minor INTEGER,
    trial_days           INTEGER,
    is_public            INTEGER NOT NULL DEFAULT 1,
    sort_order           INTEGER NOT NULL DEFAULT 0,
    created_at           TEXT NOT NULL,
    updated_at           TEXT NOT NULL
)""".trimIndent())

        // The key (bundle_id, module_id) lists each module once per bundle. Deleting the bundle or
        // the module removes the membership.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_bundle_member (
    bundle_id  TEXT NOT NULL,
    module_id  TEXT NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY(bundle_id, module_id),
    FOREIGN KEY(bundle_id) REFERENCES module_bundle(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // is_default defaults to 0. The schema does not limit how many plans may have is_default
        // set to 1.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_plan (
    id                   TEXT PRIMARY KEY,
    key                  TEXT NOT NULL UNIQUE,
    tier                 TEXT NOT NULL,
    name                 TEXT NOT NULL,
    description          TEXT NOT NULL DEFAULT '',
    status               TEXT NOT NULL DEFAULT 'DRAFT',
    currency             TEXT,
    monthly_amount_minor INTEGER,
    annual_amount_minor INTEGER,
    is_default           INTEGER NOT NULL DEFAULT 0,
    sort_order           INTEGER NOT NULL DEFAULT 0,
    created_at           TEXT NOT NULL,
    updated_at           TEXT NOT NULL
)""".trimIndent())

        // The key (plan_id, module_id) includes each module once per plan. included_quantity may
        // be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_plan_module (
    plan_id           TEXT NOT NULL,
    module_id         TEXT NOT NULL,
    included_quantity INTEGER,
    PRIMARY KEY(plan_id, module_id),
    FOREIGN KEY(plan_id) REFERENCES commercial_plan(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // Deleting the tenant removes its subscriptions. Deleting a plan, offer or bundle only
        // sets the matching column to NULL, so the subscription row stays. status defaults to
        // 'PENDING'.
        stmt.execute("""CREATE TABLE IF NOT EXISTS tenant_subscription (
    id                     TEXT PRIMARY KEY,
    tenant_id              TEXT NOT NULL,
    plan_id                TEXT,
    offer_id               TEXT,
    bundle_id              TEXT,
    status                 TEXT NOT NULL DEFAULT 'PENDING',
    starts_at              TEXT NOT NULL,
    trial_ends_at          TEXT,
    current_period_start   TEXT,
    current_period_end     TEXT,
    cancel_at_period_end   INTEGER NOT NULL DEFAULT 0,
    cancelled_at           TEXT,
    external_billing_ref   TEXT,
    metadata               TEXT,
    created_at             TEXT NOT NULL,
    updated_at             TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(plan_id) REFERENCES commercial_plan(id) ON DELETE SET NULL,
    FOREIGN KEY(offer_id) REFERENCES commercial_offer(id) ON DELETE SET NULL,
    FOREIGN KEY(bundle_id) REFERENCES module_bundle(id) ON DELETE SET NULL
)""".trimIndent())

        // subscription_id is set to NULL when its subscription is deleted. Tenant and module
        // deletion cascade.
        stmt.execute("""CREATE TABLE IF NOT EXISTS tenant_entitlement_source (
    id              TEXT PRIMARY KEY,
    tenant_id       TEXT NOT NULL,
    module_id       TEXT NOT NULL,
    source_type     TEXT NOT NULL,
    source_id       TEXT NOT NULL,
    subscription_id TEXT,
    status          TEXT NOT NULL DEFAULT 'ACTIVE',
    starts_at       TEXT NOT NULL,
    expires_at      TEXT,
    limits          TEXT,
    created_at      TEXT NOT NULL,
    updated_at      TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE,
    FOREIGN KEY(subscription_id) REFERENCES tenant_subscription(id) ON DELETE SET NULL
)""".trimIndent())

        // The trial row cascades with its subscription, tenant or module. offer_id is set to NULL
        // if the offer is deleted.
        stmt.execute("""CREATE TABLE IF NOT EXISTS trial_history (
    id              TEXT PRIMARY KEY,
    tenant_id       TEXT NOT NULL,
    offer_id        TEXT,
    module_id       TEXT NOT NULL,
    subscription_id TEXT NOT NULL,
    started_at      TEXT NOT NULL,
    trial_ends_at   TEXT NOT NULL,
    status          TEXT NOT NULL DEFAULT 'ACTIVE',
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(offer_id) REFERENCES commercial_offer(id) ON DELETE SET NULL,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE,
    FOREIGN KEY(subscription_id) REFERENCES tenant_subscription(id) ON DELETE CASCADE
)""".trimIndent())

        // (module_id, status) serves listing a module's offers by status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_offer_module ON commercial_offer(module_id, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_bundle_member_bundle ON module_bundle_member(bundle_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_plan_module_plan ON commercial_plan_module(plan_id)""".trimIndent())
        // (tenant_id, status) serves finding one tenant's subscriptions in a given status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_subscription_tenant ON tenant_subscription(tenant_id, status)""".trimIndent())
        // (tenant_id, module_id, status) serves resolving a tenant's entitlement sources for one
        // module.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_entitlement_source_tenant_module ON tenant_entitlement_source(tenant_id, module_id, status)""".trimIndent())
        // (tenant_id, offer_id) serves checking whether a tenant already had a trial of an offer.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_trial_history_tenant_offer ON trial_history(tenant_id, offer_id)""".trimIndent())
        // (tenant_id, module_id) serves the same check per module.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_trial_history_tenant_module ON trial_history(tenant_id, module_id)""".trimIndent())

        // These connection columns are added after the CREATE rather than listed in it, so new and
        // existing databases reach the same shape through the same calls.
        addColumnIfMissing(stmt, "tenant_module_connection", "auth_type", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "display_name", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_account_id", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_account_name", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_environment", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "scope_summary", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "credential_expires_at", "TEXT")
        // NOT NULL DEFAULT 0, so existing connections read reauthorization_required as 0.
        addColumnIfMissing(stmt, "tenant_module_connection", "reauthorization_required", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_connected_at", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_successful_at", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_error_code", "TEXT")
        // Existing connections read execution_mode as 'LOCAL_MANAGED' after this call.
        addColumnIfMissing(stmt, "tenant_module_connection", "execution_mode", "TEXT NOT NULL DEFAULT 'LOCAL_MANAGED'")

        // The table stores state_hash and a secret reference for the PKCE verifier, not the raw
        // values. consumed_at stays NULL until set, and expires_at is required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS oauth_attempt (
    attempt_id              TEXT PRIMARY KEY,
    tenant_id               TEXT NOT NULL,
    module_id               TEXT NOT NULL,
    connection_id           TEXT,
    state_hash              TEXT NOT NULL,
    pkce_verifier_secret_ref TEXT NOT NULL,
    redirect_uri            TEXT NOT NULL,
    expires_at              TEXT NOT NULL,
    consumed_at             TEXT,
    created_at              TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // (state_hash, expires_at) serves looking up an attempt by its state hash and checking its
        // expiry in the same index.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oauth_attempt_state ON oauth_attempt(state_hash, expires_at)""".trimIndent())
        // (tenant_id, expires_at) serves listing one tenant's attempts by expiry.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oauth_attempt_tenant ON oauth_attempt(tenant_id, expires_at)""".trimIndent())
        // (tenant_id, module_id, status) serves finding a tenant's connections for one module in a
        // given status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_connection_tenant_module ON tenant_module_connection(tenant_id, module_id, status)""".trimIndent())

        // The CHECK allows only the four listed action types, so inserting any other value fails.
        // The key (tenant_id, idempotency_key) stores each request once per tenant. The foreign
        // key has no ON DELETE clause, so with enforcement on, a tenant that still has rows here
        // cannot be deleted.
        stmt.execute(
            """CREATE TABLE IF NOT EXISTS tenant_connection_action (
                    tenant_id TEXT NOT NULL,
                    idempotency_key TEXT NOT NULL,
                    action_type TEXT NOT NULL CHECK (
                        action_type IN ('CREATE_API_KEY', 'START_OAUTH', 'DISCONNECT', 'DELETE')
                    ),
                    request_fingerprint TEXT NOT NULL,
                    connection_id TEXT NOT NULL,
                    response_json TEXT,
                    created_at TEXT NOT NULL,
                    completed_at TEXT,
                    PRIMARY KEY (tenant_id, idempotency_key),
                    FOREIGN KEY (tenant_id) REFERENCES module_tenant(id)
                )""".trimIndent()
        )
        // (tenant_id, connection_id) serves finding all actions recorded for one connection.
        stmt.execute(
            """CREATE INDEX IF NOT EXISTS idx_tenant_connection_action_connection
                    ON tenant_connection_action(tenant_id, connection_id)""".trimIndent()
        )

        // UNIQUE(tenant_id, module_id, idempotency_key), so a repeated key for the same tenant and
        // module fails on insert. correlation_id and idempotency_key are required. approval_id,
        // evidence_id and retry_after_millis may be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_operation (
    operation_id        TEXT PRIMARY KEY,
    tenant_id           TEXT NOT NULL,
    module_id           TEXT NOT NULL,
    connection_id       TEXT NOT NULL,
    capability_key      TEXT NOT NULL,
    operation_key       TEXT,
    caller_id           TEXT NOT NULL,
    caller_type         TEXT NOT NULL,
    status              TEXT NOT NULL,
    error               TEXT,
    error_message       TEXT,
    idempotency_key     TEXT NOT NULL,
    correlation_id      TEXT NOT NULL,
    approval_id         TEXT,
    evidence_id         TEXT,
    retry_after_millis  INTEGER,
    result_summary      TEXT,
    created_at          TEXT NOT NULL,
    updated_at          TEXT NOT NULL,
    UNIQUE(tenant_id, module_id, idempotency_key),
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())
        // This index covers no column added later, so it can run before the input_json call below.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_tenant_module ON module_operation(tenant_id, module_id, created_at)""".trimIndent())
        // input_json is nullable TEXT, so existing operations read NULL for it.
        addColumnIfMissing(stmt, "module_operation", "input_json", "TEXT")

        // (tenant_id, caller_id, created_at) returns one caller's operations in time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_tenant_caller ON module_operation(tenant_id, caller_id, created_at)""".trimIndent())
        // Index for following a correlation id across operations.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_correlation ON module_operation(correlation_id)""".trimIndent())

        // result_hash and result_summary are required. provider_entity_refs may be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_operation_evidence (
    evidence_id         TEXT PRIMARY KEY,
    tenant_id           TEXT NOT NULL,
    module_id           TEXT NOT NULL,
    connection_id       TEXT NOT NULL,
    capability_key      TEXT NOT NULL,
    operation_key       TEXT NOT NULL,
    correlation_id      TEXT NOT NULL,
    caller_id           TEXT NOT NULL,
    provider_entity_refs TEXT,
    result_summary      TEXT NOT NULL,
    result_hash         TEXT NOT NULL,
    occurred_at         TEXT NOT NULL,
    FOREIGN KEY(tenant_id) REFERENCES module_tenant(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())
        // (tenant_id, module_id, occurred_at) returns one module's evidence in time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_evidence_tenant_module ON module_operation_evidence(tenant_id, module_id, occurred_at)""".trimIndent())
        // Index for joining evidence to operations by correlation_id.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_evidence_correlation ON module_operation_evidence(correlation_id)""".trimIndent())

        // UNIQUE(trigger_message_id, agent_id) lets each agent take part once per triggering
        // message. participant_order fixes the order among them.
        stmt.execute("""CREATE TABLE IF NOT EXISTS coordination_turn_participant (
    id                  TEXT PRIMARY KEY,
    conversation_id     TEXT NOT NULL,
    trigger_message_id  TEXT NOT NULL,
    agent_id            TEXT NOT NULL,
    agent_name          TEXT NOT NULL,
    agent_avatar_color  TEXT,
    participant_order   INTEGER NOT NULL,
    idempotency_key     TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    UNIQUE(trigger_message_id, agent_id)
)""".trimIndent())
        // (trigger_message_id, participant_order) returns a turn's participants in their stored
        // order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_coordination_turn_participant_trigger
    ON coordination_turn_participant(trigger_message_id, participant_order)""".trimIndent())

        // work_item already exists from the SQLite script above. These are the same four columns
        // as the hosted evolution, here with TEXT and INTEGER types.
        addColumnIfMissing(stmt, "work_item", "resolved_model_id", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "tool_permissions_allowed", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "tool_permissions_denied", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "high_risk", "INTEGER NOT NULL DEFAULT 0")

        // tenant_id is nullable, so existing work items read NULL for it.
        addColumnIfMissing(stmt, "work_item", "tenant_id", "TEXT")

        addColumnIfMissing(stmt, "executive_objective", "tenant_id", "TEXT")

        // The composite key (tenant_id, note_id) makes note ids unique only within a tenant, so
        // the same note id can exist for two tenants.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_note (
    note_id             TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    knowledge_type      TEXT NOT NULL,
    status              TEXT NOT NULL,
    authoritative       TEXT NOT NULL,
    freshness           TEXT NOT NULL,
    version             INTEGER NOT NULL,
    updated_at          TEXT NOT NULL,
    note_json           TEXT NOT NULL,
    PRIMARY KEY (tenant_id, note_id)
)""".trimIndent())
        // (tenant_id, knowledge_type, status) serves filtering one tenant's notes by type and
        // status.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_note_tenant_type ON company_note(tenant_id, knowledge_type, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_note_tenant_authoritative ON company_note(tenant_id, authoritative, freshness)""".trimIndent())

        // The key (tenant_id, decision_id) makes decision ids unique per tenant.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_decision (
    decision_id         TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    state               TEXT NOT NULL,
    owner               TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    decision_json       TEXT NOT NULL,
    PRIMARY KEY (tenant_id, decision_id)
)""".trimIndent())
        // (tenant_id, state) serves listing one tenant's decisions in a given state.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_decision_tenant_state ON company_decision(tenant_id, state)""".trimIndent())

        // Keyed per tenant. No index beyond the primary key is created for this table.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_lesson (
    lesson_id           TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    review_status       TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    lesson_json         TEXT NOT NULL,
    PRIMARY KEY (tenant_id, lesson_id)
)""".trimIndent())

        // severity and resolution_status are required for every contradiction.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_contradiction (
    contradiction_id    TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    resolution_status   TEXT NOT NULL,
    severity            TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    contradiction_json  TEXT NOT NULL,
    PRIMARY KEY (tenant_id, contradiction_id)
)""".trimIndent())
        // (tenant_id, resolution_status) serves listing a tenant's unresolved or resolved
        // contradictions.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_contradiction_tenant_status ON company_contradiction(tenant_id, resolution_status)""".trimIndent())

        // A directed link between two notes of one tenant. relation_type is required.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_knowledge_relationship (
    relationship_id     TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    from_note_id        TEXT NOT NULL,
    to_note_id          TEXT NOT NULL,
    relation_type       TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    relationship_json   TEXT NOT NULL,
    PRIMARY KEY (tenant_id, relationship_id)
)""".trimIndent())
        // Index for following relationships outward from a note.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_relationship_tenant_from ON company_knowledge_relationship(tenant_id, from_note_id)""".trimIndent())
        // The matching index for following relationships into a note, so both directions avoid a
        // table scan.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_relationship_tenant_to ON company_knowledge_relationship(tenant_id, to_note_id)""".trimIndent())

        // The key (tenant_id, receipt_id) makes receipt ids unique per tenant.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_retrieval_receipt (
    receipt_id          TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    executive_id        TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    receipt_json        TEXT NOT NULL,
    PRIMARY KEY (tenant_id, receipt_id)
)""".trimIndent())
        // (tenant_id, executive_id) serves listing one executive's retrieval receipts.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_retrieval_receipt_tenant_exec ON company_retrieval_receipt(tenant_id, executive_id)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_protocol_violation (
    violation_id        TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    executive_id        TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    violation_json      TEXT NOT NULL,
    PRIMARY KEY (tenant_id, violation_id)
)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_evolution_proposal (
    proposal_id         TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    state               TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    proposal_json       TEXT NOT NULL,
    PRIMARY KEY (tenant_id, proposal_id)
)""".trimIndent())

        // correction_type, source_authority and corrected_by are required for every correction.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_knowledge_correction (
    correction_id       TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    note_id             TEXT NOT NULL,
    correction_type     TEXT NOT NULL,
    source_authority    TEXT NOT NULL,
    corrected_by        TEXT NOT NULL,
    corrected_at        TEXT NOT NULL,
    correction_json     TEXT NOT NULL,
    PRIMARY KEY (tenant_id, correction_id)
)""".trimIndent())
        // (tenant_id, note_id, corrected_at) returns a note's corrections in time order.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_correction_tenant_note ON company_knowledge_correction(tenant_id, note_id, corrected_at)""".trimIndent())

        // The key (tenant_id, executive_id) allows one access scope per executive and tenant.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_executive_access_scope (
    tenant_id           TEXT NOT NULL,
    executive_id        TEXT NOT NULL,
    mandate             TEXT NOT NULL,
    data_scopes         TEXT NOT NULL,
    PRIMARY KEY (tenant_id, executive_id)
)""".trimIndent())

        // Same columns and key as the hosted company_source_ingestion table.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_source_ingestion (
    tenant_id           TEXT NOT NULL,
    ingestion_id        TEXT NOT NULL,
    source_uri          TEXT NOT NULL,
    ingested_at         TEXT NOT NULL,
    authority           TEXT NOT NULL,
    classification      TEXT NOT NULL,
    content_hash        TEXT NOT NULL,
    resulting_note_id   TEXT NOT NULL,
    lineage             TEXT NOT NULL,
    PRIMARY KEY (tenant_id, ingestion_id)
)""".trimIndent())
        // Unique (tenant_id, content_hash): the same content can be ingested only once per tenant.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_source_ingestion_tenant_hash ON company_source_ingestion(tenant_id, content_hash)""".trimIndent())
    }

    /**
     * Creates the operations tables (notifications, support items, incidents and their events,
     * releases, component checks, executive operating modes) and their indexes.
     */
    @Throws(SQLException::class)
    private fun applyReel09Operations(stmt: Statement) {
        // occurrence_count starts at 1 and status at 'OPEN'. The string uses explicit newlines
        // without trimIndent, and SQLite ignores that whitespace.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_notification (\n                notification_id   TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                dedup_key         TEXT NOT NULL,\n                severity          TEXT NOT NULL,\n                category          TEXT NOT NULL,\n                subject           TEXT NOT NULL,\n                body              TEXT NOT NULL DEFAULT '',\n                source_kind       TEXT NOT NULL DEFAULT '',\n                source_id         TEXT NOT NULL DEFAULT '',\n                status            TEXT NOT NULL DEFAULT 'OPEN',\n                occurrence_count  INTEGER NOT NULL DEFAULT 1,\n                first_at          TEXT NOT NULL,\n                last_at           TEXT NOT NULL,\n                delivered_at      TEXT,\n                acknowledged_at   TEXT,\n                resolved_at       TEXT\n            )")
        // Unique (tenant_id, dedup_key, status): each tenant has at most one row per key in each
        // status. A second OPEN row with the same key fails, while one OPEN and one non-OPEN row
        // for the key may coexist.
        stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_ops_notif_tenant_dedup_open ON ops_notification(tenant_id, dedup_key, status)")
        // (tenant_id, status, last_at) returns one tenant's notifications of a status in last_at
        // order.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_notif_tenant_status ON ops_notification(tenant_id, status, last_at)")
        // priority defaults to 'P3', state to 'OPEN' and source to 'OPERATOR'. Most text fields
        // default to empty strings instead of NULL.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_support_item (\n                support_id        TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                source            TEXT NOT NULL DEFAULT 'OPERATOR',\n                category          TEXT NOT NULL DEFAULT 'GENERAL',\n                priority          TEXT NOT NULL DEFAULT 'P3',\n                title             TEXT NOT NULL,\n                detail            TEXT NOT NULL DEFAULT '',\n                state             TEXT NOT NULL DEFAULT 'OPEN',\n                owner             TEXT NOT NULL DEFAULT '',\n                resolution        TEXT NOT NULL DEFAULT '',\n                lesson_ref        TEXT NOT NULL DEFAULT '',\n                evidence_id       TEXT NOT NULL DEFAULT '',\n                created_at        TEXT NOT NULL,\n                updated_at        TEXT NOT NULL,\n                resolved_at       TEXT\n            )")
        // (tenant_id, state, priority, updated_at) serves filtered, ordered support queues.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_support_tenant_state ON ops_support_item(tenant_id, state, priority, updated_at)")
        // affected_components defaults to '[]' and state to 'OPEN'. resolved_at stays NULL until
        // set.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_incident (\n                incident_id       TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                severity          TEXT NOT NULL,\n                title             TEXT NOT NULL,\n                affected_components TEXT NOT NULL DEFAULT '[]',\n                state             TEXT NOT NULL DEFAULT 'OPEN',\n                owner             TEXT NOT NULL DEFAULT '',\n                containment       TEXT NOT NULL DEFAULT '',\n                root_cause        TEXT NOT NULL DEFAULT '',\n                lesson            TEXT NOT NULL DEFAULT '',\n                detected_at       TEXT NOT NULL,\n                resolved_at       TEXT,\n                updated_at        TEXT NOT NULL\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_incident_tenant_state ON ops_incident(tenant_id, state, severity, detected_at)")
        // incident_id references ops_incident, and SQLite checks it only with foreign key
        // enforcement on.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_incident_event (\n                event_id          TEXT PRIMARY KEY,\n                incident_id       TEXT NOT NULL,\n                tenant_id         TEXT NOT NULL,\n                event_type        TEXT NOT NULL,\n                actor             TEXT NOT NULL DEFAULT '',\n                detail            TEXT NOT NULL DEFAULT '',\n                created_at        TEXT NOT NULL,\n                FOREIGN KEY (incident_id) REFERENCES ops_incident(incident_id)\n            )")
        // (incident_id, created_at) returns an incident's events in time order.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_incident_event_incident ON ops_incident_event(incident_id, created_at)")
        // status defaults to 'DEPLOYED' and health to 'UNKNOWN'. rolled_back_at stays NULL until
        // set.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_release (\n                release_id        TEXT PRIMARY KEY,\n                component         TEXT NOT NULL,\n                version           TEXT NOT NULL DEFAULT '',\n                source_sha        TEXT NOT NULL DEFAULT '',\n                image_digest      TEXT NOT NULL DEFAULT '',\n                revision          TEXT NOT NULL DEFAULT '',\n                initiator         TEXT NOT NULL DEFAULT '',\n                status            TEXT NOT NULL DEFAULT 'DEPLOYED',\n                health            TEXT NOT NULL DEFAULT 'UNKNOWN',\n                deployed_at       TEXT NOT NULL,\n                rolled_back_at    TEXT,\n                rollback_target   TEXT NOT NULL DEFAULT ''\n            )")
        // (component, deployed_at) returns one component's releases in deployment order.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_release_component_time ON ops_release(component, deployed_at)")
        // The key (component, tenant_id) stores one check per component and tenant. tenant_id is
        // NOT NULL with a default, so an insert that omits it still counts toward that key, giving
        // at most one such row per component.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_component_check (\n                component         TEXT NOT NULL,\n                tenant_id         TEXT NOT NULL DEFAULT '',\n                state             TEXT NOT NULL DEFAULT 'UNKNOWN',\n                readiness         INTEGER NOT NULL DEFAULT 0,\n                latency_ms        INTEGER NOT NULL DEFAULT -1,\n                detail            TEXT NOT NULL DEFAULT '',\n                last_success_at   TEXT,\n                last_failure_at   TEXT,\n                checked_at        TEXT NOT NULL,\n                PRIMARY KEY (component, tenant_id)\n            )")
        // Same columns and composite key as the hosted executive_operating_mode table, with
        // INTEGER in place of BIGINT.
        stmt.execute("CREATE TABLE IF NOT EXISTS executive_operating_mode (\n                tenant_id          TEXT NOT NULL,\n                executive_id       TEXT NOT NULL,\n                mode               TEXT NOT NULL,\n                last_changed_by    TEXT NOT NULL,\n                last_changed_at    TEXT NOT NULL,\n                last_change_reason TEXT NOT NULL,\n                denied_override    TEXT NOT NULL DEFAULT '[]',\n                spend_limit_micro_usd INTEGER,\n                version            INTEGER NOT NULL DEFAULT 1,\n                PRIMARY KEY (tenant_id, executive_id)\n            )")
        // Same index name and column as the hosted idx_exec_mode_tenant.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_exec_mode_tenant ON executive_operating_mode(tenant_id)")
    }

    /**
     * Fills in author_avatar_color on agent messages where it is NULL, empty or spaces only,
     * copying the color from the agent_definition row whose id equals author_id. Rows that already
     * have a color or whose agent has none are left as they are, so the update does nothing on a
     * second run.
     */
    private fun repairMissingAgentMessageColors(stmt: Statement, dialect: Dialect) {
        // executeUpdate returns the number of updated rows, and that count is discarded.
        stmt.executeUpdate(
            when (dialect) {
                // SQLite form: a correlated subquery supplies the color, and the EXISTS clause
                // keeps only messages whose agent has a non-blank color, so the subquery never
                // writes NULL over a row. Example: an AGENT message whose color is three spaces,
                // by an agent whose color is set, takes that color. TRIM strips spaces only.
                Dialect.SQLITE ->
                    """
                    UPDATE message
                    SET author_avatar_color = (
                        SELECT agent_definition.avatar_color
                        FROM agent_definition
                        WHERE agent_definition.id = message.author_id
                    )
                    WHERE author_kind = 'AGENT'
                      AND COALESCE(TRIM(author_avatar_color), '') = ''
                      AND EXISTS (
                          SELECT 1
                          FROM agent_definition
                          WHERE agent_definition.id = message.author_id
                            AND COALESCE(TRIM(agent_definition.avatar_color), '') <> ''
                      )
                    """.trimIndent()
                // T-SQL form: the IF applies to the single UPDATE and skips it unless both tables
                // exist. The inner join limits the update to messages with a matching agent. A
                // NULL agent color fails the <> '' test, so it is never copied.
                Dialect.HOSTED_TSQL ->
                    """
                    IF OBJECT_ID('dbo.message') IS NOT NULL
                       AND OBJECT_ID('dbo.agent_definition') IS NOT NULL
                    UPDATE m
                    SET author_avatar_color = a.avatar_color
                    FROM dbo.message AS m
                    INNER JOIN dbo.agent_definition AS a ON a.id = m.author_id
                    WHERE m.author_kind = 'AGENT'
                      AND (m.author_avatar_color IS NULL OR LTRIM(RTRIM(m.author_avatar_color)) = '')
                      AND LTRIM(RTRIM(a.avatar_color)) <> ''
                    """.trimIndent()
            },
        )
    }

    private fun addColumnIfMissing(stmt: Statement, table: String, column: String, type: String) {
        // Collects the current column names of the table, in the exact case that SQLite reports.
        val cols = mutableListOf<String>()
        // The ResultSet is read to the end and closed by use before the same Statement runs the
        // ALTER. Re-executing a Statement would otherwise close the open ResultSet.
        stmt.executeQuery("PRAGMA table_info($table)").use { rs -> while (rs.next()) cols.add(rs.getString("name")) }
        // The Kotlin membership test is case-sensitive while SQLite column names are not. Callers
        // must pass the name in the case it was declared with, or the ALTER fails with a duplicate
        // column error.
        if (column !in cols) stmt.execute("ALTER TABLE $table ADD COLUMN $column $type")
    }
}
