/*
 * Persists the acquisition pipeline: prospects, their stage transitions, outreach records,
 * experiments and legal pack versions. Every write stores the full record, serialized with one
 * shared Json instance, next to a few key columns that the queries filter and sort on. Every read
 * decodes only the JSON column, so those key columns serve lookups while the JSON is what callers
 * get back. Enum fields are written as their names and Instants as their text form. Each method
 * runs one statement on a connection borrowed through withConnection.
 */
package app.host.persistence

import app.shared.domain.AcquisitionExperiment
import app.shared.domain.LegalPack
import app.shared.domain.OutreachRecord
import app.shared.domain.PipelineTransition
import app.shared.domain.Prospect

import kotlinx.serialization.json.Json

/**
 * Acquisition pipeline storage (tables prospect, pipeline_transition, outreach_record,
 * acquisition_experiment, legal_pack). Each row keeps the whole record as JSON beside the columns
 * it is looked up by.
 */
class AcquisitionRepository(private val db: Database) {
    /**
     * encodeDefaults writes every field even when it holds its default, and ignoreUnknownKeys lets
     * rows holding fields the current classes lack still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * The WHERE clause and its one placeholder are added only when a stage is given, so parameter
     * 1 is bound only in that case; stage is compared with the stored enum name.
     */
    fun loadProspects(stage: String? = null): List<Prospect> = db.withConnection { c ->
        val sql = "SELECT prospect_json FROM prospect" + (if (stage != null) " WHERE stage=?" else "") + " ORDER BY created_at"
        c.prepareStatement(sql).use { ps ->
            if (stage != null) ps.setString(1, stage)
            // Each row is decoded from prospect_json, so the result reflects the stored JSON, not
            // the separate columns.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(Prospect.serializer(), rs.getString(1))) } }
        }
    }

    fun loadProspect(prospectId: String): Prospect? = db.withConnection { c ->
        c.prepareStatement("SELECT prospect_json FROM prospect WHERE prospect_id=?").use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(Prospect.serializer(), rs.getString(1)) else null }
        }
    }

    /**
     * With no ORDER BY, LIMIT 1 returns whichever matching row the database yields first when
     * several prospects share a domain.
     */
    fun loadProspectByDomain(domain: String): Prospect? = db.withConnection { c ->
        c.prepareStatement("SELECT prospect_json FROM prospect WHERE domain=? LIMIT 1").use { ps ->
            ps.setString(1, domain)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(Prospect.serializer(), rs.getString(1)) else null }
        }
    }

    /**
     * On conflict every column except created_at is replaced, so a prospect keeps the creation
     * time of its first insert.
     */
    fun upsertProspect(p: Prospect): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO prospect(prospect_id, domain, company_name, stage, outreach_status, outreach_eligibility,
               independence, created_at, updated_at, prospect_json) VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(prospect_id) DO UPDATE SET domain=excluded.domain, company_name=excluded.company_name,
               stage=excluded.stage, outreach_status=excluded.outreach_status,
               outreach_eligibility=excluded.outreach_eligibility, independence=excluded.independence,
               updated_at=excluded.updated_at, prospect_json=excluded.prospect_json""",
        ).use { ps ->
            ps.setString(1, p.prospectId); ps.setString(2, p.domain); ps.setString(3, p.companyName)
            // Stage, outreach status, eligibility and independence are stored by enum name,
            // matching what loadProspects filters on.
            ps.setString(4, p.stage.name); ps.setString(5, p.outreachStatus.name); ps.setString(6, p.eligibility.name)
            ps.setString(7, p.independence.name); ps.setString(8, p.createdAt.toString()); ps.setString(9, p.updatedAt.toString())
            ps.setString(10, json.encodeToString(Prospect.serializer(), p))
            ps.executeUpdate()
        }
        // withConnection returns the lambda's last value and use returns executeUpdate's count, so
        // the explicit Unit makes the body match the declared return type.
        Unit
    }

    /**
     * Transitions are only inserted, never updated. A transition with no from stage stores NULL in
     * from_stage.
     */
    fun insertTransition(t: PipelineTransition): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO pipeline_transition(transition_id, prospect_id, from_stage, to_stage, actor, occurred_at, transition_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, t.id); ps.setString(2, t.prospectId); ps.setString(3, t.from?.name); ps.setString(4, t.to.name)
            ps.setString(5, t.actor); ps.setString(6, t.occurredAt.toString())
            ps.setString(7, json.encodeToString(PipelineTransition.serializer(), t))
            ps.executeUpdate()
        }
        Unit
    }

    /**
     * Orders by occurred_at and then rowid, so transitions with the same timestamp come back in
     * insertion order.
     */
    fun loadTransitions(prospectId: String): List<PipelineTransition> = db.withConnection { c ->
        c.prepareStatement("SELECT transition_json FROM pipeline_transition WHERE prospect_id=? ORDER BY occurred_at, rowid").use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(PipelineTransition.serializer(), rs.getString(1))) } }
        }
    }

    /**
     * The sent flag is stored as 1 or 0, and created_at receives recordedAt.
     */
    fun insertOutreach(r: OutreachRecord): Unit = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO outreach_record(outreach_id, prospect_id, channel, sent, created_at, outreach_json) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, r.outreachId); ps.setString(2, r.prospectId); ps.setString(3, r.channel.name)
            ps.setInt(4, if (r.sent) 1 else 0); ps.setString(5, r.recordedAt.toString())
            ps.setString(6, json.encodeToString(OutreachRecord.serializer(), r))
            ps.executeUpdate()
        }
        Unit
    }

    /**
     * Experiments come back in created_at order, which is the openedAt value written on insert.
     */
    fun loadExperiments(): List<AcquisitionExperiment> = db.withConnection { c ->
        c.prepareStatement("SELECT experiment_json FROM acquisition_experiment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(AcquisitionExperiment.serializer(), rs.getString(1))) } }
        }
    }

    /**
     * On conflict only channel, status and the JSON change; created_at keeps the first openedAt.
     */
    fun upsertExperiment(e: AcquisitionExperiment): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO acquisition_experiment(experiment_id, channel, status, created_at, experiment_json) VALUES(?,?,?,?,?)
               ON CONFLICT(experiment_id) DO UPDATE SET channel=excluded.channel, status=excluded.status,
               experiment_json=excluded.experiment_json""",
        ).use { ps ->
            ps.setString(1, e.experimentId); ps.setString(2, e.channel.name); ps.setString(3, e.status.name)
            ps.setString(4, e.openedAt.toString()); ps.setString(5, json.encodeToString(AcquisitionExperiment.serializer(), e))
            ps.executeUpdate()
        }
        Unit
    }

    /**
     * Each version of a pack is a separate insert, which leaves the older versions in place.
     */
    fun insertLegalPack(p: LegalPack): Unit = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO legal_pack(pack_id, version, status, created_at, updated_at, pack_json) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, p.packId); ps.setInt(2, p.version); ps.setString(3, p.status.name)
            ps.setString(4, p.createdAt.toString()); ps.setString(5, p.updatedAt.toString())
            ps.setString(6, json.encodeToString(LegalPack.serializer(), p))
            ps.executeUpdate()
        }
        Unit
    }

    /**
     * Picks the highest version number. Example: versions 1, 2 and 3 stored for a pack return
     * version 3; an unknown packId returns null.
     */
    fun loadLatestLegalPack(packId: String): LegalPack? = db.withConnection { c ->
        c.prepareStatement("SELECT pack_json FROM legal_pack WHERE pack_id=? ORDER BY version DESC LIMIT 1").use { ps ->
            ps.setString(1, packId)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(LegalPack.serializer(), rs.getString(1)) else null }
        }
    }
}
