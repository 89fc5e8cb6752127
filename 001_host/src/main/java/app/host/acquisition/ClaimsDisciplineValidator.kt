/*
 * Flags outreach text by running it against a fixed list of named regular expressions and
 * reporting each rule that matched.
 */
package app.host.acquisition

/**
 * Refuses outreach text that makes claims the business cannot evidence: guarantees, absolute or
 * superlative claims, and invented proof such as customer counts or certifications.
 */
class ClaimsDisciplineValidator {

    /** Outcome of a claims check; [violations] names each rule the text broke. */
    data class ClaimsCheck(val allowed: Boolean, val violations: List<String>)

    fun validate(text: String): ClaimsCheck {
        /**
         * Every rule is tested in list order, so all violations are reported. For "Best results,
         * guaranteed" the text is not allowed, with violations guarantee and superlative.
         */
        val violations = RULES.filter { (_, pattern) -> pattern.containsMatchIn(text) }.map { it.first }
        return ClaimsCheck(violations.isEmpty(), violations)
    }

    private companion object {
        /**
         * Only absolute-percentage is case-sensitive, which makes no difference for 100%.
         */
        val RULES: List<Pair<String, Regex>> = listOf(
            "guarantee" to Regex("""\bguarantee(d|s)?\b""", RegexOption.IGNORE_CASE),
            "risk-free" to Regex("""\brisk[- ]free\b""", RegexOption.IGNORE_CASE),
            "absolute-percentage" to Regex("""\b100\s?%"""),
            "superlative" to Regex("""(\b(best|leading|number one|no\.\s?1)|#1)\b""", RegexOption.IGNORE_CASE),
            "unevidenced-proof" to Regex("""\b(trusted by|certified|award[- ]winning|proven to)\b""", RegexOption.IGNORE_CASE),
        )
    }
}
