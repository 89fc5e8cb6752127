/*
 * Turns one tenant's imported finance rows into a baseline analysis: cash, monthly averages for
 * revenue, direct costs and opex, gross margin, net burn, runway, budget variances and a
 * scaled-cost scenario. It reads rows from the import service once, buckets them by record type
 * and period, and derives each figure from the ones before it. Every figure passes through a
 * helper that rounds it to two decimals and flags it as unknown when it is null. Missing cash and
 * revenue are recorded as unknowns in the finance register, and a known runway is registered there
 * as an inferred fact.
 */
package app.host.commercial

import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Financial baseline over the rows imported via [FinanceImportService]: derives
 * cash position, monthly revenue/costs, gross margin, net monthly burn, runway,
 * budget-versus-actual variance and a cost scenario with revenue held flat —
 * every figure labelled with its basis.
 *
 * Runway, when known, is registered in the finance register as an INFERRED fact.
 * No fabricated data: every missing figure is listed in [BaselineAnalysis.unknowns],
 * and missing cash or revenue is also registered as an unknown fact.
 */
class CalderBaselineAnalysisService(
    private val imports: FinanceImportService,
    private val facts: CompanyRealityFinanceService,
) {

    /**
     * A value of null always comes with unknown set to true, and the unit of measure goes in
     * currency: a currency code, "%" or "months".
     */
    @Serializable
    data class Figure(
        val value: String?,
        val currency: String,
        val unknown: Boolean = false,
        val basis: String,
    ) {
        /**
         * Returns null for an unknown figure, and throws if value is not a decimal string.
         */
        fun decimal(): BigDecimal? = value?.let { BigDecimal(it) }
    }

    /**
     * All amounts are two-decimal strings, and variance is actual minus budget, so a positive
     * value means actual exceeds budget.
     */
    @Serializable
    data class BudgetVariance(
        val category: String,
        val period: String,
        val budget: String,
        val actual: String,
        val variance: String,
        val currency: String,
    )

    @Serializable
    data class BaselineAnalysis(
        val tenantId: String,
        val currency: String,
        val cash: Figure,
        val monthlyRevenue: Figure,
        val monthlyDirectCosts: Figure,
        val monthlyOpex: Figure,
        val grossMarginPercent: Figure,
        val netMonthlyBurn: Figure,
        val runwayMonths: Figure,
        val budgetVariances: List<BudgetVariance>,
        val scenarioDescription: String,
        val scenarioRunwayMonths: Figure,
        val unknowns: List<String>,
        val evidenceRefs: List<String>,
        val computedAt: String,
        // Correlation id for this analysis.
        val traceId: String,
    )

    /**
     * Each call draws a new traceId and may write unknown and runway facts to the register as a
     * side effect.
     */
    fun analyze(
        ctx: TenantContext,
        scenarioCostMultiplier: BigDecimal = BigDecimal("1.20"),
    ): BaselineAnalysis {
        val rows = imports.rows(ctx)
        val traceId = UUID.randomUUID().toString()
        val unknowns = mutableListOf<String>()
        // One evidence ref per stored row, shaped "row:<sourceRef>".
        val evidenceRefs = rows.map { "row:${it.sourceRef}" }
        /**
         * Both an empty import and mixed currencies give "UNK", so all sums then add amounts
         * across currencies unconverted.
         */
        val currency = rows.map { it.currency }.distinct().singleOrNull() ?: "UNK"
        if (currency == "UNK") unknowns += "single-currency assumption (mixed or absent currencies in source)"

        /**
         * Rows with any other recordType do not enter any figure, though they still appear in
         * evidenceRefs.
         */
        val balances = rows.filter { it.recordType == "BALANCE" }
        val transactions = rows.filter { it.recordType == "TRANSACTION" }
        val budgets = rows.filter { it.recordType == "BUDGET" }

        // Cash: every balance row of the latest imported period, summed.
        val latestBalancePeriod = balances.map { it.period }.maxOrNull()
        val cash: Figure = if (balances.isEmpty() || latestBalancePeriod == null) {
            unknowns += "cash balance (no BALANCE rows imported)"
            registerUnknown(ctx, FinanceDomain.CASH, "cash balance unknown — no balance rows imported")
            Figure(null, currency, unknown = true, basis = "no BALANCE rows")
        } else {
            // Throws if any amount is not a valid decimal string.
            val total = balances.filter { it.period == latestBalancePeriod }
                .fold(BigDecimal.ZERO) { acc, r -> acc.add(BigDecimal(r.amount)) }
            Figure(money(total), currency, basis = "sum of ${balances.size} balance rows @ $latestBalancePeriod")
        }

        // Monthly averages over the imported transaction window.
        fun monthlySum(predicate: (FinanceImportService.StoredRow) -> Boolean): Map<String, BigDecimal> =
            transactions.filter(predicate).groupBy { it.period }
                .mapValues { (_, rs) -> rs.fold(BigDecimal.ZERO) { a, r -> a.add(BigDecimal(r.amount)) } }

        /**
         * Matching is by category prefix, and opex takes every transaction that is neither revenue
         * nor direct-cost, so an uncategorised row counts as opex.
         */
        val revenueByPeriod = monthlySum { it.category.startsWith("revenue") }
        /**
         * The absolute value is taken on the period total, so costs stored as negatives become
         * positive, while mixed signs within a period net off first.
         */
        val directByPeriod = monthlySum { it.category.startsWith("direct-cost") }.mapValues { it.value.abs() }
        val opexByPeriod = monthlySum {
            !it.category.startsWith("revenue") && !it.category.startsWith("direct-cost")
        }.mapValues { it.value.abs() }

        /**
         * The window is the union of all periods having any transaction, and avg divides by that
         * count, treating a category missing in a period as zero; revenue 100 in P1 and none in P2
         * gives 50.0000.
         */
        val periods = (revenueByPeriod.keys + directByPeriod.keys + opexByPeriod.keys).sorted()
        fun avg(m: Map<String, BigDecimal>): BigDecimal? =
            if (periods.isEmpty()) null else periods.fold(BigDecimal.ZERO) { acc, p -> acc.add(m[p] ?: BigDecimal.ZERO) }
                .divide(BigDecimal(periods.size), 4, RoundingMode.HALF_UP)

        val revenue = avg(revenueByPeriod)
        val direct = avg(directByPeriod)
        val opex = avg(opexByPeriod)
        /**
         * revenue is non-null whenever any transaction exists, so the empty-map check is what
         * catches a window with costs but no revenue.
         */
        if (revenue == null || revenueByPeriod.isEmpty()) {
            unknowns += "revenue (no revenue transactions imported)"
            registerUnknown(ctx, FinanceDomain.REVENUE, "revenue unknown — no revenue transactions imported")
        }

        val revenueFig = fig(revenue, currency, "avg monthly revenue over ${periods.size} period(s)")
        val directFig = fig(direct, currency, "avg monthly direct costs over ${periods.size} period(s)")
        val opexFig = fig(opex, currency, "avg monthly opex over ${periods.size} period(s)")

        /**
         * For example, revenue 1000 and direct 250 give 0.750000 × 100, stored as "75.00".
         */
        val margin = if (revenue != null && revenue.compareTo(BigDecimal.ZERO) > 0 && direct != null)
            revenue.subtract(direct).divide(revenue, 6, RoundingMode.HALF_UP).multiply(BigDecimal(100)) else null
        if (margin == null && (revenue == null || revenue.compareTo(BigDecimal.ZERO) <= 0)) unknowns += "gross margin (zero/unknown revenue)"
        val marginFig = fig(margin, "%", "(revenue - direct) / revenue * 100")

        /**
         * A negative result means revenue exceeds costs, which leaves runway unknown below.
         */
        val netBurn = if (direct != null && opex != null && revenue != null) direct.add(opex).subtract(revenue) else null
        val burnFig = fig(netBurn, currency, "direct + opex - revenue (monthly avg)")

        /**
         * The non-null assertion relies on a known cash figure always holding a value; cash
         * 12000.00 with burn 3000 gives 4.00 months.
         */
        val runway = if (netBurn != null && netBurn.compareTo(BigDecimal.ZERO) > 0 && !cash.unknown) {
            cash.decimal()!!.divide(netBurn, 2, RoundingMode.HALF_UP)
        } else { unknowns += "runway (unknown cash or non-positive net burn)"; null }
        val runwayFig = fig(runway, "months", "cash / net monthly burn")

        // Budget versus actual, by category and period.
        val budgetByCatPeriod = budgets.groupBy { it.category to it.period }
            .mapValues { (_, rs) -> rs.fold(BigDecimal.ZERO) { a, r -> a.add(BigDecimal(r.amount)) } }
        // Actuals per category and period, as absolute values.
        val actualByCatPeriod = transactions.groupBy { it.category to it.period }
            .mapValues { (_, rs) -> rs.fold(BigDecimal.ZERO) { a, r -> a.add(BigDecimal(r.amount)) }.abs() }
        /**
         * Only budgeted category and period pairs are listed: actuals without a budget are left
         * out, and a budget with no actuals gets an actual of zero.
         */
        val variances = budgetByCatPeriod.map { (key, budget) ->
            val actual = actualByCatPeriod[key] ?: BigDecimal.ZERO
            BudgetVariance(
                category = key.first,
                period = key.second,
                budget = money(budget),
                actual = money(actual),
                variance = money(actual.subtract(budget)),
                currency = currency,
            )
        }.sortedBy { "${it.period}/${it.category}" }

        // Scenario: costs scaled by the multiplier, revenue held flat. A scenario, not a forecast.
        val scenarioRunway = if (netBurn != null && !cash.unknown) {
            // For example, direct 2000, opex 3000 and revenue 2000 with multiplier 1.20 give costs
            // 6000, scenario burn 4000, and with cash 12000 a runway of 3.00. A non-positive
            // scenario burn yields an unknown figure without adding to unknowns.
            val scenarioCosts = (direct ?: BigDecimal.ZERO).add(opex ?: BigDecimal.ZERO).multiply(scenarioCostMultiplier)
            val scenarioBurn = scenarioCosts.subtract(revenue ?: BigDecimal.ZERO)
            if (scenarioBurn.compareTo(BigDecimal.ZERO) > 0)
                cash.decimal()!!.divide(scenarioBurn, 2, RoundingMode.HALF_UP) else null
        } else null
        /**
         * The multiplier prints through BigDecimal.toString, so the default shows as 1.20.
         */
        val scenarioFig = fig(scenarioRunway, "months",
            "cash / (costs x $scenarioCostMultiplier - revenue)")

        // Runway, when known, is registered in the finance register as an INFERRED fact.
        if (!runwayFig.unknown) {
            // The fact is valid for 90 days and cites only the first row's evidence ref, or "none"
            // when no rows exist.
            facts.registerFact(
                ctx, FinanceDomain.RUNWAY, "runway ${runwayFig.value} months",
                classification = FactClassification.INFERRED,
                createdBy = "calder-baseline-analysis",
                originSourceType = FactSourceType.EXECUTIVE_INFERENCE,
                originSourceRef = "calder",
                originVersionRef = evidenceRefs.firstOrNull() ?: "none",
                validDays = 90,
            )
        }

        /**
         * unknowns keeps the order in which the checks above ran.
         */
        return BaselineAnalysis(
            tenantId = ctx.tenantId,
            currency = currency,
            cash = cash,
            monthlyRevenue = revenueFig,
            monthlyDirectCosts = directFig,
            monthlyOpex = opexFig,
            grossMarginPercent = marginFig,
            netMonthlyBurn = burnFig,
            runwayMonths = runwayFig,
            budgetVariances = variances,
            scenarioDescription = "costs x$scenarioCostMultiplier, revenue flat",
            scenarioRunwayMonths = scenarioFig,
            unknowns = unknowns,
            evidenceRefs = evidenceRefs,
            computedAt = Clock.System.now().toString(),
            traceId = traceId,
        )
    }

    /**
     * A null value becomes an unknown figure with the same basis text, so the reader still sees
     * how it would have been derived.
     */
    private fun fig(value: BigDecimal?, unit: String, basis: String) =
        if (value == null) Figure(null, unit, unknown = true, basis = basis)
        else Figure(money(value), unit, basis = basis)

    /**
     * Passes the call straight to the finance register with no further handling.
     */
    private fun registerUnknown(ctx: TenantContext, domain: FinanceDomain, claim: String) {
        facts.registerUnknown(ctx, domain, claim)
    }

    /**
     * Rounds half-up to two decimals and avoids exponent notation, so 1E+3 renders as "1000.00".
     */
    private fun money(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
