/*
 * Checks signed LAN requests against an in-memory, per-instance record of the nonces already used.
 */
package app.host.remote

import kotlin.math.abs

/**
 * Refuses signed LAN requests whose timestamp (epoch milliseconds) is outside the allowed clock
 * skew, or whose nonce this device already used within that window.
 */
class LanRequestReplayGuard(
    private val maxSkewMillis: Long = 5 * 60 * 1000L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Maps deviceId|nonce to the time it was first accepted.
     */
    private val seen = HashMap<String, Long>()

    @Synchronized
    fun accept(deviceId: String, nonce: String, timestamp: Long): Boolean {
        val current = now()
        // For example, with a 5-minute skew, a timestamp 301 seconds away is refused.
        if (abs(current - timestamp) > maxSkewMillis) return false
        // Nonces older than the window can no longer pass the timestamp check, so they are dropped.
        seen.values.removeIf { it < current - 2 * maxSkewMillis }
        // putIfAbsent gives null only for a new pair, so a repeat returns false.
        return seen.putIfAbsent("$deviceId|$nonce", current) == null
    }
}
