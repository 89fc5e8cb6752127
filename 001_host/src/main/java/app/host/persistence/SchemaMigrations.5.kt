package app.host.persistence

import java.sql.Statement

/**
 * Creates the full persistence schema through one JDBC Statement. Every table and index statement
 * uses IF NOT EXISTS, so the class can be applied to a new or an existing database.
 */
class SchemaMigrations {

    /**
     * Every statement uses IF NOT EXISTS, so running this method again against the same database
     * is a no-op for anything already present. The flip side is that editing a CREATE TABLE below
     * changes only fresh databases. An existing table keeps its old columns and CHECK lists. New
     * columns on existing tables therefore go through addColumnIfMissing instead. The statements
     * run one by one with no transaction here. A SQLException from any execute stops the run at
     * that statement, and everything created before it stays in place. The next run picks up from
     * there because of IF NOT EXISTS.
     */
    private fun applyPrompt42Commercial(stmt: Statement) {
        // Tables from here down to processed_event declare no FOREIGN KEY clauses. Links such as
        // customer_id, tenant_id and decision_id are plain columns, and the database does not
        // check that the referenced row exists or remove dependents on delete.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_customer (
            customer_id TEXT PRIMARY KEY, legal_name TEXT NOT NULL, segment TEXT,
            status TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
            trace_id TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_tenant (
            tenant_id TEXT PRIMARY KEY, customer_id TEXT NOT NULL, environment TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, trace_id TEXT NOT NULL)""".trimIndent())
        // Only the core, tenant, customer and lifecycle fields are required. The certificate,
        // entitlement, subscription, mandate, autonomy profile and reality links are nullable and
        // can be filled in after the row is created.
        stmt.execute("""CREATE TABLE IF NOT EXISTS customer_executive_instance (
            instance_id TEXT PRIMARY KEY, customer_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            executive_core_id TEXT NOT NULL, executive_core_version INTEGER NOT NULL,
            certificate_id TEXT, entitlement_id TEXT, subscription_id TEXT, mandate_id TEXT,
            autonomy_profile_id TEXT, company_reality_ref TEXT, lifecycle_state TEXT NOT NULL,
            created_at TEXT NOT NULL, expires_at TEXT, trace_id TEXT NOT NULL,
            instance_json TEXT NOT NULL)""".trimIndent())
        // Partial unique index: a tenant may hold at most one instance of a given executive core
        // while that instance is in PROVISIONING, PROVISIONED, ACTIVE or SUSPENDED. Rows in any
        // other lifecycle_state are outside the index, so one tenant can keep many retired
        // instances of core X alongside a single live one. Changing the state list changes which
        // rows collide. Because of IF NOT EXISTS, the change also reaches only databases where the
        // index is new.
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
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_subscription (
            subscription_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            plan TEXT NOT NULL, status TEXT NOT NULL, created_at TEXT NOT NULL,
            updated_at TEXT NOT NULL, subscription_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS customer_mandate (
            mandate_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, version INTEGER NOT NULL,
            mandate_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS autonomy_profile (
            autonomy_profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL,
            executive_instance_id TEXT NOT NULL, level TEXT NOT NULL, granted_by TEXT NOT NULL,
            granted_at TEXT NOT NULL, version INTEGER NOT NULL, profile_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS provisioning_transition (
            transition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            from_state TEXT, to_state TEXT NOT NULL, actor TEXT NOT NULL,
            occurred_at TEXT NOT NULL, transition_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_provisioning_tenant
            ON provisioning_transition(tenant_id, executive_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS design_partner_profile (
            profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, activated_at TEXT NOT NULL,
            profile_json TEXT NOT NULL)""".trimIndent())
        // Gates inserted without a confidence start at 0. verified_by and verification_time stay
        // NULL until verification.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_proof_gate (
            gate_id TEXT PRIMARY KEY, status TEXT NOT NULL, confidence INTEGER NOT NULL DEFAULT 0,
            verified_by TEXT, verification_time TEXT, updated_at TEXT NOT NULL,
            gate_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_proof_event (
            event_id TEXT PRIMARY KEY, gate_id TEXT NOT NULL, from_status TEXT, to_status TEXT NOT NULL,
            actor TEXT NOT NULL, occurred_at TEXT NOT NULL, event_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_fact (
            fact_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, domain TEXT NOT NULL,
            classification TEXT NOT NULL, freshness TEXT NOT NULL, observed_at TEXT NOT NULL,
            fact_json TEXT NOT NULL)""".trimIndent())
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
        stmt.execute("""CREATE TABLE IF NOT EXISTS roi_cost_entry (
            entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL,
            amount REAL NOT NULL, currency TEXT NOT NULL, recorded_at TEXT NOT NULL,
            entry_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS roi_value_entry (
            entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL,
            classification TEXT NOT NULL, amount REAL NOT NULL, currency TEXT NOT NULL,
            recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS value_classification_transition (
            transition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, value_entry_id TEXT NOT NULL,
            from_class TEXT NOT NULL, to_class TEXT NOT NULL, accepted INTEGER NOT NULL,
            actor TEXT NOT NULL, occurred_at TEXT NOT NULL, transition_json TEXT NOT NULL)""".trimIndent())
        // hidden_rescue defaults to 0, so rows that omit it count as not hidden.
        // executive_instance_id may be NULL.
        stmt.execute("""CREATE TABLE IF NOT EXISTS human_intervention (
            record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT,
            kind TEXT NOT NULL, human_minutes INTEGER NOT NULL, hidden_rescue INTEGER NOT NULL DEFAULT 0,
            occurred_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS autonomous_action (
            record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT,
            succeeded INTEGER NOT NULL, occurred_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS model_workload (
            workload_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            task_class TEXT NOT NULL, provider TEXT NOT NULL, model TEXT NOT NULL,
            quality_result TEXT NOT NULL, direct_cost_usd REAL NOT NULL, occurred_at TEXT NOT NULL,
            workload_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pricing_experiment (
            experiment_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL,
            offer TEXT NOT NULL, list_price REAL NOT NULL, currency TEXT NOT NULL,
            created_at TEXT NOT NULL, experiment_json TEXT NOT NULL)""".trimIndent())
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
        stmt.execute("""CREATE TABLE IF NOT EXISTS artifact_release (
            release_id TEXT PRIMARY KEY, rendered_artifact_id TEXT NOT NULL, tenant_id TEXT NOT NULL,
            decision TEXT NOT NULL, aggregate_score INTEGER NOT NULL, decided_by TEXT NOT NULL,
            decided_at TEXT NOT NULL, release_json TEXT NOT NULL)""".trimIndent())
        // Each version is its own row under the same gold_standard_id; a new version is inserted
        // rather than updating the old one. executive_skill_definition, icp_hypothesis, legal_pack
        // and company_genome follow the same (id, version) key.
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
        stmt.execute("""CREATE TABLE IF NOT EXISTS executive_skill_definition (
            skill_key TEXT NOT NULL, version INTEGER NOT NULL, owner_executive_id TEXT NOT NULL,
            status TEXT NOT NULL, created_at TEXT NOT NULL, definition_json TEXT NOT NULL,
            PRIMARY KEY (skill_key, version))""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_audit_event (
            event_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, event_type TEXT NOT NULL,
            aggregate_type TEXT NOT NULL, aggregate_id TEXT NOT NULL, payload_json TEXT NOT NULL,
            content_hash TEXT NOT NULL, occurred_at TEXT NOT NULL)""".trimIndent())
        // Timestamps are TEXT throughout, so this index and any ORDER BY on occurred_at sort
        // lexically. The order is chronological only if every writer uses the same fixed-width
        // ISO-8601 form with the same offset.
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_audit_tenant
            ON commercial_audit_event(tenant_id, occurred_at)""".trimIndent())
        // The key is (tenant_id, source_ref), not import_id. A row whose source_ref was already
        // imported for a tenant conflicts even when it arrives in a later import.
        stmt.execute("""CREATE TABLE IF NOT EXISTS finance_import_row (
            tenant_id TEXT NOT NULL, source_ref TEXT NOT NULL, import_id TEXT NOT NULL,
            row_hash TEXT NOT NULL, imported_at TEXT NOT NULL, row_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, source_ref))""".trimIndent())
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
        // Keyed by tool name alone, so there is one record per tool. model_research_record below
        // is likewise keyed by model name.
        stmt.execute("""CREATE TABLE IF NOT EXISTS engineering_tool_record (
            tool TEXT PRIMARY KEY, availability TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS model_research_record (
            model TEXT PRIMARY KEY, provider TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS prospect (
            prospect_id TEXT PRIMARY KEY, domain TEXT NOT NULL, company_name TEXT NOT NULL,
            stage TEXT NOT NULL, outreach_status TEXT NOT NULL, outreach_eligibility TEXT NOT NULL,
            independence TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
            prospect_json TEXT NOT NULL)""".trimIndent())
        // Unique on domain: a second prospect with the same domain is rejected regardless of
        // company_name.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_prospect_domain ON prospect(domain)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pipeline_transition (
            transition_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, from_stage TEXT,
            to_stage TEXT NOT NULL, actor TEXT NOT NULL, occurred_at TEXT NOT NULL,
            transition_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pipeline_prospect
            ON pipeline_transition(prospect_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS icp_hypothesis (
            icp_id TEXT NOT NULL, version INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, hypothesis_json TEXT NOT NULL,
            PRIMARY KEY (icp_id, version))""".trimIndent())
        // Records start with sent = 0 unless the insert sets it.
        stmt.execute("""CREATE TABLE IF NOT EXISTS outreach_record (
            outreach_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, channel TEXT NOT NULL,
            sent INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, outreach_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS acquisition_experiment (
            experiment_id TEXT PRIMARY KEY, channel TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, experiment_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS compliance_research (
            compliance_id TEXT PRIMARY KEY, jurisdiction TEXT NOT NULL, recorded_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS legal_pack (
            pack_id TEXT NOT NULL, version INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, updated_at TEXT NOT NULL, pack_json TEXT NOT NULL,
            PRIMARY KEY (pack_id, version))""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_genome (
            genome_id TEXT NOT NULL, version INTEGER NOT NULL, created_at TEXT NOT NULL,
            genome_json TEXT NOT NULL, PRIMARY KEY (genome_id, version))""".trimIndent())
        // One canonical entry per entry_key; merge_request_id records which request wrote it.
        stmt.execute("""CREATE TABLE IF NOT EXISTS canonical_main_entry (
            entry_key TEXT PRIMARY KEY, entry_json TEXT NOT NULL, merged_at TEXT NOT NULL,
            merge_request_id TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS mission_cell (
            mission_cell_id TEXT PRIMARY KEY, parent_objective_id TEXT NOT NULL,
            branch_id TEXT NOT NULL, generation INTEGER NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, cell_json TEXT NOT NULL)""".trimIndent())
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
        // Deduplicates outbound actions on tenant, prospect, body hash and purpose, so the same
        // body for the same purpose to the same prospect is stored once. prospect_id is nullable,
        // and SQL unique indexes treat NULLs as distinct. Rows without a prospect_id are therefore
        // never rejected as duplicates by this index.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_outbound_dedupe
            ON outbound_action(tenant_id, prospect_id, body_hash, purpose)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS dnc_entry (
            entry_id TEXT PRIMARY KEY, recipient TEXT NOT NULL, domain_or_company TEXT NOT NULL,
            scope TEXT NOT NULL, recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_dnc_recipient ON dnc_entry(recipient)""".trimIndent())
        // Each token is unique and maps to one action_id; used_at stays NULL until the token is
        // used.
        stmt.execute("""CREATE TABLE IF NOT EXISTS unsubscribe_token (
            token TEXT PRIMARY KEY, action_id TEXT NOT NULL, recipient TEXT NOT NULL,
            used_at TEXT, created_at TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS inbound_message (
            inbound_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, provider_message_id TEXT NOT NULL,
            from_address TEXT NOT NULL, thread_id TEXT, outbound_action_id TEXT,
            classification TEXT NOT NULL, received_at TEXT NOT NULL, message_json TEXT NOT NULL)""".trimIndent())
        // One inbound row per tenant and provider message id, so a message delivered twice by the
        // provider cannot be stored twice.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_inbound_provider_msg
            ON inbound_message(tenant_id, provider_message_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS webhook_receipt (
            receipt_id TEXT PRIMARY KEY, provider TEXT NOT NULL, event_type TEXT NOT NULL,
            payload_hash TEXT NOT NULL, verification TEXT NOT NULL, received_at TEXT NOT NULL,
            receipt_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_security_event (
            event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, subject_id TEXT NOT NULL,
            occurred_at TEXT NOT NULL, payload_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_connection_config (
            config_id TEXT PRIMARY KEY, identity_id TEXT NOT NULL, provider TEXT NOT NULL,
            mailbox_address TEXT NOT NULL, smtp_host TEXT NOT NULL, smtp_port INTEGER NOT NULL,
            imap_host TEXT NOT NULL, imap_port INTEGER NOT NULL, created_at TEXT NOT NULL,
            config_json TEXT NOT NULL)""".trimIndent())
        // spf, dkim, dmarc and dmarc_policy are nullable, so a result row may carry only some of
        // the checks.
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

        // Indexed on both prospect_id and recipient_address so consent can be looked up from
        // either side.
        stmt.execute("""CREATE TABLE IF NOT EXISTS prospect_consent_evidence (
            evidence_id TEXT PRIMARY KEY, prospect_id TEXT NOT NULL, recipient_address TEXT NOT NULL,
            consent_type TEXT NOT NULL, status TEXT NOT NULL, eligibility TEXT NOT NULL,
            verified_at TEXT NOT NULL, evidence_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pce_prospect
            ON prospect_consent_evidence(prospect_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pce_recipient
            ON prospect_consent_evidence(recipient_address)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS consent_onus_bundle (
            bundle_id TEXT PRIMARY KEY, evidence_id TEXT NOT NULL, outbound_action_id TEXT NOT NULL,
            recipient_address TEXT NOT NULL, recorded_at TEXT NOT NULL, bundle_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_cob_outbound
            ON consent_onus_bundle(outbound_action_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS dmarc_hardening_decision (
            decision_id TEXT PRIMARY KEY, before_policy TEXT, after_policy TEXT,
            enforcement_status TEXT NOT NULL, decided_at TEXT NOT NULL,
            decision_json TEXT NOT NULL)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS channel_runtime_state (
            state_id TEXT PRIMARY KEY, identity_id TEXT NOT NULL, key TEXT NOT NULL,
            value TEXT NOT NULL, updated_at TEXT NOT NULL)""".trimIndent())
        // One value per identity and key. state_id is the primary key, but this index stops two
        // rows from holding different values for the same identity_id and key.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_channel_runtime_state
            ON channel_runtime_state(identity_id, key)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS operator_authority_record (
            authority_id TEXT PRIMARY KEY, authority_type TEXT NOT NULL, status TEXT NOT NULL,
            precedence TEXT NOT NULL, issued_by TEXT NOT NULL, issued_at TEXT NOT NULL,
            record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oar_type_status
            ON operator_authority_record(authority_type, status)""".trimIndent())
        // superseded_by is NULL for a restriction that has not been replaced.
        stmt.execute("""CREATE TABLE IF NOT EXISTS temporary_restriction (
            restriction_id TEXT PRIMARY KEY, authority_type TEXT NOT NULL, status TEXT NOT NULL,
            superseded_by TEXT, issued_at TEXT NOT NULL, restriction_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tr_type_status
            ON temporary_restriction(authority_type, status)""".trimIndent())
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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oir_status
            ON outreach_intent_record(status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS prepared_outbound_message (
            prepared_message_id TEXT PRIMARY KEY, outreach_intent_id TEXT NOT NULL,
            subject_hash TEXT NOT NULL, plain_text_hash TEXT NOT NULL, html_hash TEXT NOT NULL,
            prepared_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pom_intent
            ON prepared_outbound_message(outreach_intent_id)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS operator_controlled_simulation (
            simulation_id TEXT PRIMARY KEY, outreach_intent_id TEXT NOT NULL,
            sent_to_operator_mailbox TEXT NOT NULL, sent_at TEXT NOT NULL,
            transmission_classification TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS kill_switch_record (
            freeze_id TEXT PRIMARY KEY, switch TEXT NOT NULL, status TEXT NOT NULL,
            issued_at TEXT NOT NULL, record_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_ksr_switch_status
            ON kill_switch_record(switch, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS cognitive_session (
            session_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, session_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_cs_objective_status
            ON cognitive_session(objective_id, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pending_task (
            task_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, task_json TEXT NOT NULL)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_pt_objective_status
            ON pending_task(objective_id, status)""".trimIndent())
        stmt.execute("""CREATE TABLE IF NOT EXISTS pending_approval (
            approval_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, status TEXT NOT NULL,
            created_at TEXT NOT NULL, approval_json TEXT NOT NULL)""".trimIndent())
        // event_id is the primary key, so recording the same event a second time fails. A failed
        // insert is how a repeat shows up.
        stmt.execute("""CREATE TABLE IF NOT EXISTS processed_event (
            event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL,
            processed_by_session_id TEXT NOT NULL, processed_at TEXT NOT NULL,
            trace_id TEXT NOT NULL)""".trimIndent())

        // The version is split into three integers so versions compare numerically. As integers,
        // 1.10.0 sorts after 1.9.0; compared as text, "1.10.0" would sort before "1.9.0". key is
        // unique across all modules, while id is the reference target for every module_id foreign
        // key below. Leaving lifecycle_status, entitlement_mode or billing_metric out of an insert
        // yields DRAFT, FREE and UNLIMITED.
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

        // Capability keys are unique within a module, not across modules, and are deleted with
        // their module.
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

        // ON DELETE RESTRICT: a workspace row cannot be deleted while any module_tenant still
        // points at it. By contrast, deleting a module_tenant cascades into every table below that
        // references module_tenant(id) with ON DELETE CASCADE. is_default is not limited to one
        // row per workspace by any constraint here.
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

        // A new connection starts as NOT_CONNECTED for both status and health_status unless the
        // insert says otherwise. secret_ref is required on every row.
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

        // One assignment per tenant, agent and module. Deleting the bound connection keeps the
        // assignment and sets connection_id to NULL, while deleting the tenant, module or agent
        // removes the assignment. That removal cascades further into capability_grant.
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

        // One grant row per assignment and capability key. A row inserted without grant_mode is
        // DENIED, so a grant must be written explicitly to allow anything. All grants disappear
        // with their assignment.
        stmt.execute("""CREATE TABLE IF NOT EXISTS capability_grant (
    assignment_id   TEXT NOT NULL,
    capability_key  TEXT NOT NULL,
    grant_mode      TEXT NOT NULL DEFAULT 'DENIED',
    PRIMARY KEY(assignment_id, capability_key),
    FOREIGN KEY(assignment_id) REFERENCES agent_module_assignment(id) ON DELETE CASCADE
)""".trimIndent())

        // Audit rows are deleted along with their tenant or module through the cascades.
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

        // Usage rows cascade from both the tenant and the connection, so deleting a
        // tenant_module_connection also deletes the usage history recorded against it.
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

        // One health row per tenant and connection. Only connection_id is a foreign key: deleting
        // the connection removes the row, but tenant_id is not checked against module_tenant.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_health (
    tenant_id       TEXT NOT NULL,
    connection_id   TEXT NOT NULL,
    status          TEXT NOT NULL,
    last_checked_at TEXT,
    message         TEXT,
    PRIMARY KEY(tenant_id, connection_id),
    FOREIGN KEY(connection_id) REFERENCES tenant_module_connection(id) ON DELETE CASCADE
)""".trimIndent())

        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_entitlement_tenant
    ON tenant_module_entitlement(tenant_id, module_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_connection_tenant
    ON tenant_module_connection(tenant_id, module_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_agent_module_assignment_tenant_agent
    ON agent_module_assignment(tenant_id, agent_id, module_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_audit_record_tenant
    ON module_audit_record(tenant_id, module_id, recorded_at)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_usage_record_tenant
    ON module_usage_record(tenant_id, connection_id, recorded_at)""".trimIndent())

        // Prices are stored as integer amounts in minor units: 1999 with a two-decimal currency
        // means 19.99. currency and both amounts are nullable, so an offer can exist without a
        // price. module_bundle and commercial_plan below use the same columns.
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

        // A module appears once per bundle; the membership goes away if either the bundle or the
        // module is deleted.
        stmt.execute("""CREATE TABLE IF NOT EXISTS module_bundle_member (
    bundle_id  TEXT NOT NULL,
    module_id  TEXT NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY(bundle_id, module_id),
    FOREIGN KEY(bundle_id) REFERENCES module_bundle(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // is_default defaults to 0, and no constraint here limits how many plans carry 1.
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

        // A module appears once per plan and is removed with either side. included_quantity is
        // nullable.
        stmt.execute("""CREATE TABLE IF NOT EXISTS commercial_plan_module (
    plan_id           TEXT NOT NULL,
    module_id         TEXT NOT NULL,
    included_quantity INTEGER,
    PRIMARY KEY(plan_id, module_id),
    FOREIGN KEY(plan_id) REFERENCES commercial_plan(id) ON DELETE CASCADE,
    FOREIGN KEY(module_id) REFERENCES module_definition(id) ON DELETE CASCADE
)""".trimIndent())

        // plan_id, offer_id and bundle_id are each nullable with ON DELETE SET NULL. Deleting a
        // plan, offer or bundle therefore leaves the subscription in place with that reference
        // cleared, and nothing here requires any of the three to be set. Deleting the tenant
        // removes the subscription. That removal cascades into trial_history rows and clears
        // subscription_id in tenant_entitlement_source.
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

        // An entitlement source survives deletion of its subscription with subscription_id set to
        // NULL, but is removed with its tenant or module.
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

        // subscription_id is NOT NULL with ON DELETE CASCADE, so trial rows live only as long as
        // their subscription. Deleting the offer keeps the trial row and clears offer_id. The
        // (tenant_id, offer_id) and (tenant_id, module_id) indexes below serve lookups of earlier
        // trials.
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

        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_offer_module ON commercial_offer(module_id, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_bundle_member_bundle ON module_bundle_member(bundle_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_commercial_plan_module_plan ON commercial_plan_module(plan_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_subscription_tenant ON tenant_subscription(tenant_id, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_entitlement_source_tenant_module ON tenant_entitlement_source(tenant_id, module_id, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_trial_history_tenant_offer ON trial_history(tenant_id, offer_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_trial_history_tenant_module ON trial_history(tenant_id, module_id)""".trimIndent())

        // Columns added to tenant_module_connection after its first shape. On a fresh database the
        // table is created above without them and they are added right away, so every database
        // ends up with the same columns. A NOT NULL column added to a table that may already hold
        // rows needs a default. That is why reauthorization_required defaults to 0 and
        // execution_mode to 'LOCAL_MANAGED'; existing rows receive those values.
        addColumnIfMissing(stmt, "tenant_module_connection", "auth_type", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "display_name", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_account_id", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_account_name", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "provider_environment", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "scope_summary", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "credential_expires_at", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "reauthorization_required", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_connected_at", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_successful_at", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "last_error_code", "TEXT")
        addColumnIfMissing(stmt, "tenant_module_connection", "execution_mode", "TEXT NOT NULL DEFAULT 'LOCAL_MANAGED'")

        // state_hash is the lookup column, indexed with expires_at, and consumed_at stays NULL
        // until the attempt is used. connection_id has no foreign key and may be NULL.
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

        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oauth_attempt_state ON oauth_attempt(state_hash, expires_at)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_oauth_attempt_tenant ON oauth_attempt(tenant_id, expires_at)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_tenant_module_connection_tenant_module ON tenant_module_connection(tenant_id, module_id, status)""".trimIndent())

        // The CHECK restricts action_type to these four values. A new action type needs a new
        // CHECK, and editing it here will not reach tables that already exist. The primary key
        // makes idempotency keys unique per tenant: a second request with the same tenant_id and
        // idempotency_key collides instead of adding a row. response_json and completed_at are
        // nullable, so a row can be written before the action finishes and filled in afterwards.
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
        stmt.execute(
            """CREATE INDEX IF NOT EXISTS idx_tenant_connection_action_connection
                    ON tenant_connection_action(tenant_id, connection_id)""".trimIndent()
        )

        // One operation per tenant, module and idempotency key, so replaying a key for the same
        // module collides. The same key under a different module is a separate row. connection_id
        // is NOT NULL but has no foreign key, so it is not checked against
        // tenant_module_connection.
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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_tenant_module ON module_operation(tenant_id, module_id, created_at)""".trimIndent())
        // input_json is never in the CREATE TABLE above, so on every database, fresh or old, it
        // exists only through this call and is nullable.
        addColumnIfMissing(stmt, "module_operation", "input_json", "TEXT")

        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_tenant_caller ON module_operation(tenant_id, caller_id, created_at)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_correlation ON module_operation(correlation_id)""".trimIndent())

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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_evidence_tenant_module ON module_operation_evidence(tenant_id, module_id, occurred_at)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_module_operation_evidence_correlation ON module_operation_evidence(correlation_id)""".trimIndent())

        // An agent joins a given trigger message at most once. participant_order sets the turn
        // order, and the index below returns participants in that order.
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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_coordination_turn_participant_trigger
    ON coordination_turn_participant(trigger_message_id, participant_order)""".trimIndent())

        // Existing work_item rows get '' for the three text columns and 0 for high_risk, because a
        // NOT NULL column cannot be added to populated rows without a default.
        addColumnIfMissing(stmt, "work_item", "resolved_model_id", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "tool_permissions_allowed", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "tool_permissions_denied", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(stmt, "work_item", "high_risk", "INTEGER NOT NULL DEFAULT 0")

        // tenant_id is added as nullable, so rows that existed before this column hold NULL until
        // something writes a tenant.
        addColumnIfMissing(stmt, "work_item", "tenant_id", "TEXT")

        // Nullable for the same reason: executive_objective rows written before this column carry
        // NULL tenant_id.
        addColumnIfMissing(stmt, "executive_objective", "tenant_id", "TEXT")

        // Tables in this group key on (tenant_id, <id>), so an id is unique only within its
        // tenant. Lookups and updates must filter on tenant_id as well, or they can match rows of
        // another tenant that reuse the same id.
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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_note_tenant_type ON company_note(tenant_id, knowledge_type, status)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_note_tenant_authoritative ON company_note(tenant_id, authoritative, freshness)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_decision (
    decision_id         TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    state               TEXT NOT NULL,
    owner               TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    decision_json       TEXT NOT NULL,
    PRIMARY KEY (tenant_id, decision_id)
)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_decision_tenant_state ON company_decision(tenant_id, state)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_lesson (
    lesson_id           TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    review_status       TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    lesson_json         TEXT NOT NULL,
    PRIMARY KEY (tenant_id, lesson_id)
)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_contradiction (
    contradiction_id    TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    resolution_status   TEXT NOT NULL,
    severity            TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    contradiction_json  TEXT NOT NULL,
    PRIMARY KEY (tenant_id, contradiction_id)
)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_contradiction_tenant_status ON company_contradiction(tenant_id, resolution_status)""".trimIndent())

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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_relationship_tenant_from ON company_knowledge_relationship(tenant_id, from_note_id)""".trimIndent())
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_relationship_tenant_to ON company_knowledge_relationship(tenant_id, to_note_id)""".trimIndent())

        stmt.execute("""CREATE TABLE IF NOT EXISTS company_retrieval_receipt (
    receipt_id          TEXT NOT NULL,
    tenant_id           TEXT NOT NULL,
    executive_id        TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    receipt_json        TEXT NOT NULL,
    PRIMARY KEY (tenant_id, receipt_id)
)""".trimIndent())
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
        stmt.execute("""CREATE INDEX IF NOT EXISTS idx_company_knowledge_correction_tenant_note ON company_knowledge_correction(tenant_id, note_id, corrected_at)""".trimIndent())

        // Exactly one mandate and data_scopes row per tenant and executive; writing a second one
        // for the same pair collides.
        stmt.execute("""CREATE TABLE IF NOT EXISTS company_executive_access_scope (
    tenant_id           TEXT NOT NULL,
    executive_id        TEXT NOT NULL,
    mandate             TEXT NOT NULL,
    data_scopes         TEXT NOT NULL,
    PRIMARY KEY (tenant_id, executive_id)
)""".trimIndent())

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
        // A tenant can ingest a given content hash only once. The same bytes from a second
        // source_uri collide here, though another tenant may ingest them freely.
        stmt.execute("""CREATE UNIQUE INDEX IF NOT EXISTS idx_source_ingestion_tenant_hash ON company_source_ingestion(tenant_id, content_hash)""".trimIndent())
    }
}
