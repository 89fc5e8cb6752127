/*
 * Closed set of outcomes for starting account authorization, so a `when` over it can be exhaustive
 * without an else branch.
 */
package app.host.account

sealed interface AccountAuthStartResult {
    data class Started(
        val authorizationUrl: String,
        val attemptId: String,
    ) : AccountAuthStartResult

    data object Unavailable : AccountAuthStartResult

    data object Failed : AccountAuthStartResult

    data object AttemptChanged : AccountAuthStartResult

    data object ActionInProgress : AccountAuthStartResult

    /**
     * Carries the same URL and attempt id as Started.
     */
    data class BrowserUnavailable(
        val authorizationUrl: String,
        val attemptId: String,
    ) : AccountAuthStartResult
}
