/*
 * Stores a tenant's finance facts in company_fact. registerFact builds a FinanceFact with a fresh
 * random id, the tenant from the context and a validity window, and insert writes it as one row. A
 * few fields are copied into their own columns beside the full JSON in fact_json. registerUnknown
 * is registerFact with UNKNOWN classification, so unknown claims share the table and shape of
 * known ones. Nothing is read back here, and each call is a single insert.
 */
package app.host.commercial

import app.host.persistence.Database
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext

import java.util.UUID

import kotlin.time.Duration.Companion.days

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The finance part of Company Reality: facts about a tenant's finances with their classification,
 * provenance and validity (table company_fact), and the claims that are known to be unknown.
 */
class CompanyRealityFinanceService(private val db: Database) {

    /** One stored finance fact (company_fact.fact_json). */
    @Serializable
    data class FinanceFact(
        val factId: String,
        val tenantId: String,
        val domain: FinanceDomain,
        val statement: String,
        val classification: FactClassification,
        val localSourceRef: String? = null,
        val sourceType: FactSourceType? = null,
        val connectorId: String? = null,
        val ingestionReference: String? = null,
        val confidence: Int? = null,
        val validFrom: Instant,
        val validTo: Instant? = null,
        val createdBy: String? = null,
        val originSourceType: FactSourceType? = null,
        val originSourceRef: String? = null,
        val originVersionRef: String? = null,
        val observedAt: Instant,
    )

    /**
     * encodeDefaults writes every field, nulls included, so fact_json always carries the full key
     * set of FinanceFact.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Records a fact. Validity starts at [validFrom] (default now) and ends at [validTo], or
     * [validDays] after its start when only that is given.
     */
    fun registerFact(
        ctx: TenantContext,
        domain: FinanceDomain,
        statement: String,
        classification: FactClassification = FactClassification.VERIFIED_FACT,
        localSourceRef: String? = null,
        sourceType: FactSourceType? = null,
        connectorId: String? = null,
        ingestionReference: String? = null,
        confidence: Int? = null,
        validFrom: Instant? = null,
        validTo: Instant? = null,
        createdBy: String? = null,
        originSourceType: FactSourceType? = null,
        originSourceRef: String? = null,
        originVersionRef: String? = null,
        validDays: Int? = null,
    ): FinanceFact {
        // One clock reading serves as both the default validity start and observedAt, so a fact
        // registered without validFrom has validFrom equal to observedAt.
        val now = Clock.System.now()
        val from = validFrom ?: now
        // An explicit validTo wins over validDays, and with neither the fact has no end. Example:
        // validFrom null and validDays 30 give validTo = now + 30 days.
        val fact = FinanceFact(
            factId = UUID.randomUUID().toString(),
            tenantId = ctx.tenantId,
            domain = domain,
            statement = statement,
            classification = classification,
            localSourceRef = localSourceRef,
            sourceType = sourceType,
            connectorId = connectorId,
            ingestionReference = ingestionReference,
            confidence = confidence,
            validFrom = from,
            validTo = validTo ?: validDays?.let { from + it.days },
            createdBy = createdBy,
            originSourceType = originSourceType,
            originSourceRef = originSourceRef,
            originVersionRef = originVersionRef,
            observedAt = now,
        )
        insert(fact)
        return fact
    }

    /** Records that [claim] about [domain] is unknown. */
    fun registerUnknown(ctx: TenantContext, domain: FinanceDomain, claim: String): FinanceFact =
        registerFact(ctx, domain, claim, classification = FactClassification.UNKNOWN, createdBy = "unknown-register")

    /**
     * Each fact is one INSERT with no surrounding transaction; the id is a random UUID, so
     * registering the same statement twice gives two rows, not a conflict.
     */
    private fun insert(fact: FinanceFact) = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO company_fact(fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, fact.factId); ps.setString(2, fact.tenantId); ps.setString(3, fact.domain.name)
            // Freshness is always CURRENT at insert, whatever validFrom or validTo say.
            ps.setString(4, fact.classification.name); ps.setString(5, FactFreshness.CURRENT.name)
            // Stored as the ISO-8601 text from Instant.toString.
            ps.setString(6, fact.observedAt.toString())
            ps.setString(7, json.encodeToString(FinanceFact.serializer(), fact))
            ps.executeUpdate()
        }
    }
}
