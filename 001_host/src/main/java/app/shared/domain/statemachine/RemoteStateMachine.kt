/*
 * Answers whether a remote session accepts an event, with no state kept: CLOSE is accepted from
 * every state except CLOSED, so a second close is refused.
 */
package app.shared.domain.statemachine

import app.shared.domain.RemoteSessionState

/** Events that move a remote session between states. */
enum class RemoteSessionEvent {
    CLOSE,
}

/** Which [RemoteSessionEvent]s a remote session accepts in each [RemoteSessionState]. */
object RemoteSessionLifecycle {
    fun canTransition(state: RemoteSessionState, event: RemoteSessionEvent): Boolean = when (event) {
        RemoteSessionEvent.CLOSE -> state != RemoteSessionState.CLOSED
    }
}
