/*
 * Keeps a per-tenant list of admitted calls with their projected token counts and checks each new
 * call against two sliding windows. checkModelCall prunes day-old entries, counts the last minute
 * and sums the day, and appends the call only when both caps hold; snapshot reads the same lists
 * without changing them. Each tenant's list is locked for a whole check, so concurrent calls for
 * one tenant are counted one at a time.
 */
package app.host.security

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Denial-of-wallet gate for model calls: per tenant, at most [maxCallsPerMinute] calls in a rolling
 * minute and [maxTokensPerDay] projected tokens in a rolling day. An admitted call is counted; a
 * refused one is not.
 *
 * Settings: `COLTER_DOW_MAX_CALLS_PER_MINUTE` (default 60), `COLTER_DOW_MAX_TOKENS_PER_DAY`
 * (default 2,000,000).
 */
class DenialOfWalletService(
    private val maxCallsPerMinute: Long = envLong("COLTER_DOW_MAX_CALLS_PER_MINUTE") ?: 60,
    private val maxTokensPerDay: Long = envLong("COLTER_DOW_MAX_TOKENS_PER_DAY") ?: 2_000_000,
) {
    /** Answer of [checkModelCall]: the call is within both caps, or the named cap is exceeded. */
    sealed class BudgetStatus {
        data class Within(val callsLastMinute: Long, val tokensLastDay: Long) : BudgetStatus()
        data class Exceeded(val limit: String, val current: Long, val cap: Long) : BudgetStatus()
    }

    /**
     * tokens is the input plus output projected at admission, not measured usage.
     */
    private data class Call(val at: Instant, val tokens: Long)

    /**
     * Entries leave a list only through pruning, so a tenant's list, possibly empty, stays in the
     * map after its calls age out.
     */
    private val calls = ConcurrentHashMap<String, MutableList<Call>>()

    fun checkModelCall(tenantId: String, projectedInputTokens: Long, projectedOutputTokens: Long): BudgetStatus {
        val now = Clock.System.now()
        val list = calls.getOrPut(tenantId) { mutableListOf() }
        synchronized(list) {
            // Drops calls a day old or older, so the sum below covers only the rolling day.
            list.removeAll { now.toEpochMilliseconds() - it.at.toEpochMilliseconds() >= DAY_MS }
            val lastMinute = list.count { now.toEpochMilliseconds() - it.at.toEpochMilliseconds() < MINUTE_MS }.toLong()
            val tokens = list.sumOf { it.tokens }
            val projected = projectedInputTokens + projectedOutputTokens
            // The new call counts toward the minute: with a cap of 60 and 59 calls in the last
            // minute, 59 + 1 = 60 is allowed; with 60 already, 61 > 60 is refused.
            if (lastMinute + 1 > maxCallsPerMinute) {
                return BudgetStatus.Exceeded("calls_per_minute", lastMinute + 1, maxCallsPerMinute)
            }
            // Example: 1,990,000 tokens used plus 15,000 projected gives 2,005,000 > 2,000,000, so
            // the call is refused and not recorded.
            if (tokens + projected > maxTokensPerDay) {
                return BudgetStatus.Exceeded("tokens_per_day", tokens + projected, maxTokensPerDay)
            }
            list += Call(now, projected)
            return BudgetStatus.Within(lastMinute + 1, tokens + projected)
        }
    }

    /** The tenant's current usage against its caps, or null when it has made no call in the last day. */
    fun snapshot(tenantId: String): String? {
        val list = calls[tenantId] ?: return null
        val now = Clock.System.now().toEpochMilliseconds()
        synchronized(list) {
            // Filters rather than prunes, so snapshot leaves the list unchanged.
            val day = list.filter { now - it.at.toEpochMilliseconds() < DAY_MS }
            if (day.isEmpty()) return null
            val minute = day.count { now - it.at.toEpochMilliseconds() < MINUTE_MS }
            return "calls_per_minute $minute/$maxCallsPerMinute, tokens_per_day ${day.sumOf { it.tokens }}/$maxTokensPerDay"
        }
    }

    private companion object {
        const val MINUTE_MS = 60_000L
        const val DAY_MS = 86_400_000L

        /**
         * An unset, blank or non-numeric setting yields null, and the default applies.
         */
        fun envLong(name: String): Long? = System.getenv(name)?.trim()?.toLongOrNull()
    }
}
