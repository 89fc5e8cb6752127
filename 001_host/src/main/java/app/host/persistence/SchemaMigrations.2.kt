package app.host.persistence

import java.sql.SQLException
import java.sql.Statement

class SchemaMigrations {

    /**
     * Creates the operations tables (notifications, support items, incidents and their events,
     * releases, component checks, executive operating modes) and their indexes.
     */
    @Throws(SQLException::class)
    private fun applyReel09Operations(stmt: Statement) {
        // Each statement uses IF NOT EXISTS, so running this again on an existing schema does
        // nothing. It also means a table that already exists with different columns is left
        // unchanged.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_notification (\n                notification_id   TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                dedup_key         TEXT NOT NULL,\n                severity          TEXT NOT NULL,\n                category          TEXT NOT NULL,\n                subject           TEXT NOT NULL,\n                body              TEXT NOT NULL DEFAULT '',\n                source_kind       TEXT NOT NULL DEFAULT '',\n                source_id         TEXT NOT NULL DEFAULT '',\n                status            TEXT NOT NULL DEFAULT 'OPEN',\n                occurrence_count  INTEGER NOT NULL DEFAULT 1,\n                first_at          TEXT NOT NULL,\n                last_at           TEXT NOT NULL,\n                delivered_at      TEXT,\n                acknowledged_at   TEXT,\n                resolved_at       TEXT\n            )")
        // This unique index covers every status, so there can be only one row per tenant,
        // dedup_key and status. Inserting a second OPEN row with the same key fails. Changing a
        // row's status also fails if another row with that key already holds the new status.
        stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_ops_notif_tenant_dedup_open ON ops_notification(tenant_id, dedup_key, status)")
        // Timestamps are stored as TEXT, so last_at sorts by string comparison. That order is only
        // chronological if every writer uses the same fixed-width format.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_notif_tenant_status ON ops_notification(tenant_id, status, last_at)")
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_support_item (\n                support_id        TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                source            TEXT NOT NULL DEFAULT 'OPERATOR',\n                category          TEXT NOT NULL DEFAULT 'GENERAL',\n                priority          TEXT NOT NULL DEFAULT 'P3',\n                title             TEXT NOT NULL,\n                detail            TEXT NOT NULL DEFAULT '',\n                state             TEXT NOT NULL DEFAULT 'OPEN',\n                owner             TEXT NOT NULL DEFAULT '',\n                resolution        TEXT NOT NULL DEFAULT '',\n                lesson_ref        TEXT NOT NULL DEFAULT '',\n                evidence_id       TEXT NOT NULL DEFAULT '',\n                created_at        TEXT NOT NULL,\n                updated_at        TEXT NOT NULL,\n                resolved_at       TEXT\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_support_tenant_state ON ops_support_item(tenant_id, state, priority, updated_at)")
        // affected_components defaults to the text of an empty JSON array.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_incident (\n                incident_id       TEXT PRIMARY KEY,\n                tenant_id         TEXT NOT NULL,\n                severity          TEXT NOT NULL,\n                title             TEXT NOT NULL,\n                affected_components TEXT NOT NULL DEFAULT '[]',\n                state             TEXT NOT NULL DEFAULT 'OPEN',\n                owner             TEXT NOT NULL DEFAULT '',\n                containment       TEXT NOT NULL DEFAULT '',\n                root_cause        TEXT NOT NULL DEFAULT '',\n                lesson            TEXT NOT NULL DEFAULT '',\n                detected_at       TEXT NOT NULL,\n                resolved_at       TEXT,\n                updated_at        TEXT NOT NULL\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_incident_tenant_state ON ops_incident(tenant_id, state, severity, detected_at)")
        // ops_incident is created first so that incident_id can point at an existing table.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_incident_event (\n                event_id          TEXT PRIMARY KEY,\n                incident_id       TEXT NOT NULL,\n                tenant_id         TEXT NOT NULL,\n                event_type        TEXT NOT NULL,\n                actor             TEXT NOT NULL DEFAULT '',\n                detail            TEXT NOT NULL DEFAULT '',\n                created_at        TEXT NOT NULL,\n                FOREIGN KEY (incident_id) REFERENCES ops_incident(incident_id)\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_incident_event_incident ON ops_incident_event(incident_id, created_at)")
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_release (\n                release_id        TEXT PRIMARY KEY,\n                component         TEXT NOT NULL,\n                version           TEXT NOT NULL DEFAULT '',\n                source_sha        TEXT NOT NULL DEFAULT '',\n                image_digest      TEXT NOT NULL DEFAULT '',\n                revision          TEXT NOT NULL DEFAULT '',\n                initiator         TEXT NOT NULL DEFAULT '',\n                status            TEXT NOT NULL DEFAULT 'DEPLOYED',\n                health            TEXT NOT NULL DEFAULT 'UNKNOWN',\n                deployed_at       TEXT NOT NULL,\n                rolled_back_at    TEXT,\n                rollback_target   TEXT NOT NULL DEFAULT ''\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ops_release_component_time ON ops_release(component, deployed_at)")
        // tenant_id cannot be null and is part of the key, so every row inserted without a tenant
        // gets the same default. That means a component has only one such row. latency_ms holds -1
        // until a write supplies a value.
        stmt.execute("CREATE TABLE IF NOT EXISTS ops_component_check (\n                component         TEXT NOT NULL,\n                tenant_id         TEXT NOT NULL DEFAULT '',\n                state             TEXT NOT NULL DEFAULT 'UNKNOWN',\n                readiness         INTEGER NOT NULL DEFAULT 0,\n                latency_ms        INTEGER NOT NULL DEFAULT -1,\n                detail            TEXT NOT NULL DEFAULT '',\n                last_success_at   TEXT,\n                last_failure_at   TEXT,\n                checked_at        TEXT NOT NULL,\n                PRIMARY KEY (component, tenant_id)\n            )")
        // The key allows one mode row per executive in each tenant. version starts at 1.
        // spend_limit_micro_usd is the only nullable numeric column here.
        stmt.execute("CREATE TABLE IF NOT EXISTS executive_operating_mode (\n                tenant_id          TEXT NOT NULL,\n                executive_id       TEXT NOT NULL,\n                mode               TEXT NOT NULL,\n                last_changed_by    TEXT NOT NULL,\n                last_changed_at    TEXT NOT NULL,\n                last_change_reason TEXT NOT NULL,\n                denied_override    TEXT NOT NULL DEFAULT '[]',\n                spend_limit_micro_usd INTEGER,\n                version            INTEGER NOT NULL DEFAULT 1,\n                PRIMARY KEY (tenant_id, executive_id)\n            )")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_exec_mode_tenant ON executive_operating_mode(tenant_id)")
    }
}
