package app.host.persistence

import java.sql.Connection
import java.sql.Statement

object SchemaMigrations {
    // Creates the hosted T-SQL tables and indexes for tenants, sessions, approvals, chats,
    // commerce, operator authority, executives, company memory and observation data.
    private fun applyHostedTsql(connection: Connection) {
        // use closes the statement even when a step throws; every step after the failing one is
        // then skipped, and whatever earlier steps created stays in place.
        connection.createStatement().use { stmt ->
            // Bring columns of older hosted databases up to date before the table definitions below.
            applyHostedLegacyColumnEvolution(stmt)

            // The composite key allows one row per user and Entra tenant pair. A second insert for
            // the same pair fails.
            tsqlTable(stmt, "tenant_principal", """
                user_id NVARCHAR(450) NOT NULL,
                entra_tenant_id NVARCHAR(450) NOT NULL,
                display_name NVARCHAR(450) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                updated_at NVARCHAR(64) NOT NULL,
                PRIMARY KEY (user_id, entra_tenant_id)""")

            // NVARCHAR takes two bytes per character, so a 450-character key is 900 bytes. That
            // fits SQL Server's 900-byte limit for a clustered primary key, and 450 is the width
            // used for most single-column identifiers below.
            tsqlTable(stmt, "tenant", """
                external_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                display_name NVARCHAR(450) NOT NULL,
                entra_tenant_id NVARCHAR(450) NOT NULL,
                provisioned_at NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL""")
            // The key (user_id, tenant_external_id) gives each user at most one membership row per
            // tenant. roles is NVARCHAR(MAX), so it can be stored but never used as an index key.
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
            tsqlIndex(stmt, "idx_membership_user", "tenant_membership", "user_id", false)
            tsqlIndex(stmt, "idx_membership_tenant", "tenant_membership", "tenant_external_id", false)

            // A DEFAULT applies only when the INSERT leaves the column out. Passing an explicit
            // NULL to one of these NOT NULL columns still fails. Here omitted lists become '[]'
            // and omitted versions start at 1.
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
            tsqlIndex(stmt, "idx_session_status", "session", "status", false)
            tsqlIndex(stmt, "idx_session_instruction", "session", "instruction_id", false)

            tsqlTable(stmt, "audit_event", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                occurred_at NVARCHAR(64) NOT NULL,
                kind NVARCHAR(128) NOT NULL,
                detail NVARCHAR(MAX)""")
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
            tsqlTable(stmt, "pending_approval", """
                approval_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                objective_id NVARCHAR(450) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                approval_json NVARCHAR(MAX) NOT NULL""")
            tsqlIndex(stmt, "idx_pa_objective_status", "pending_approval", "objective_id, status", false)

            // approved and pushed are NOT NULL with no default, so every insert must supply both
            // flags.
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
            tsqlTable(stmt, "conversation_member", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                conversation_id NVARCHAR(450) NOT NULL,
                kind NVARCHAR(32) NOT NULL,
                ref_id NVARCHAR(450) NOT NULL,
                joined_at NVARCHAR(64) NOT NULL""")
            tsqlIndex(stmt, "idx_conversation_member_conversation", "conversation_member", "conversation_id", false)
            // Because this index is unique on (conversation_id, ref_id), the same ref_id cannot
            // join a conversation twice. kind is not part of the key, so this holds even under a
            // different kind.
            tsqlIndex(
                stmt,
                "uq_conversation_member_conversation_ref",
                "conversation_member",
                "conversation_id, ref_id",
                true,
            )
            tsqlTable(stmt, "conversation_user_state", """
                conversation_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                user_id NVARCHAR(450) NOT NULL,
                pinned BIT NOT NULL,
                muted BIT NOT NULL,
                archived BIT NOT NULL,
                last_read_message_id NVARCHAR(450),
                last_read_seq BIGINT NOT NULL""")
            tsqlIndex(
                stmt,
                "uq_conversation_user_state_conversation_user",
                "conversation_user_state",
                "conversation_id, user_id",
                true,
            )
            // None of the BIT columns has a default, so an insert must set every flag.
            // author_avatar_color is the only nullable display field.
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
            // This index is not unique, so the schema itself does not stop two messages in one
            // conversation from sharing a seq.
            tsqlIndex(stmt, "idx_message_conversation_seq", "message", "conversation_id, seq", false)

            // Double quotes make "key" an identifier rather than the reserved word KEY. T-SQL
            // reads double quotes that way only while QUOTED_IDENTIFIER is ON.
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
            // Module keys are unique across all modules. Capability keys, by contrast, only need
            // to be unique within their module.
            tsqlIndex(stmt, "uq_module_definition_key", "module_definition", "\"key\"", true)
            // module_definition must already exist when this runs, because the foreign key
            // references it. Deleting a module then also deletes its capabilities through the
            // cascade.
            tsqlTable(stmt, "module_capability", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                module_id NVARCHAR(450) NOT NULL,
                "key" NVARCHAR(200) NOT NULL,
                name NVARCHAR(450) NOT NULL,
                "write" BIT NOT NULL DEFAULT 0,
                description NVARCHAR(MAX) NOT NULL DEFAULT '',
                FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE""")
            tsqlIndex(stmt, "uq_module_capability_module_key", "module_capability", "module_id, \"key\"", true)
            // The cascade also removes a module's offers when the module is deleted. visibility
            // and is_public are separate columns, and the schema does not tie them together beyond
            // their matching defaults.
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
            tsqlTable(stmt, "commercial_tenant", """
                tenant_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                customer_id NVARCHAR(450) NOT NULL,
                environment NVARCHAR(64) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                created_at NVARCHAR(64) NOT NULL,
                trace_id NVARCHAR(450) NOT NULL""")
            tsqlIndex(stmt, "idx_commercial_tenant_customer", "commercial_tenant", "customer_id", false)
            // The typed columns sit beside the full instance_json. Only rows whose lifecycle_state
            // is in the list below count toward the filtered uniqueness rule, so any number of
            // instances in other states may exist for the same tenant and core. SQL Server
            // requires QUOTED_IDENTIFIER and ANSI_NULLS ON to create a filtered index and to
            // modify this table once it exists.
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
            tsqlIndex(stmt, "idx_oar_type_status", "operator_authority_record", "authority_type, status", false)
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
            tsqlTable(stmt, "kill_switch_record", """
                freeze_id NVARCHAR(450) NOT NULL PRIMARY KEY,
                switch NVARCHAR(128) NOT NULL,
                status NVARCHAR(64) NOT NULL,
                issued_at NVARCHAR(64) NOT NULL,
                record_json NVARCHAR(MAX) NOT NULL""")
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
            // Identity values used by failed or rolled-back inserts are not reused, so seq can
            // skip numbers. Rely on seq for order within a tenant, not for continuity.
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
            // The primary key above is two 200-character columns: 400 + 400 characters is 800
            // bytes, which stays within the 900-byte key limit. Index entries here are tenant_id
            // only.
            tsqlIndex(stmt, "idx_exec_mode_tenant", "executive_operating_mode", "tenant_id", false)
            // When child_objective_ids or acceptance_criteria is omitted, it stores an empty
            // string. This differs from the '[]' stored by list columns in session and
            // executive_operating_mode. tenant_id is nullable, so rows without a tenant have NULL
            // as the leading key of the index below.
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
            tsqlIndex(stmt, "idx_exec_objective_tenant", "executive_objective", "tenant_id, executive_id", false)
            tsqlTable(stmt, "executive_audit_event", """
                id NVARCHAR(450) NOT NULL PRIMARY KEY,
                executive_id NVARCHAR(450) NOT NULL,
                event_type NVARCHAR(128) NOT NULL,
                payload_json NVARCHAR(MAX) NOT NULL,
                content_hash NVARCHAR(450) NOT NULL,
                occurred_at NVARCHAR(64) NOT NULL""")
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
            // Like the operating-mode table, this uses two 200-character key columns, 800 bytes in
            // all. Both secondary indexes lead with tenant_id, so each serves only queries scoped
            // to one tenant.
            tsqlIndex(stmt, "idx_company_note_tenant_type", "company_note", "tenant_id, knowledge_type, status", false)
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
            // Because this index is unique, a tenant cannot record two ingestions with the same
            // content_hash. The same hash under different tenants is allowed.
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
            // Timestamps are stored as text, so this index orders received_at by characters. That
            // order follows time only while every writer uses one fixed-width, sortable format.
            // The same applies to every *_at column used in an index below.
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

            // This runs last, after the message table and every other table above exist, and with
            // the hosted dialect.
            repairMissingAgentMessageColors(stmt, Dialect.HOSTED_TSQL)
        }
    }

}
