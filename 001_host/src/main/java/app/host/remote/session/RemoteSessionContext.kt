/*
 * Holds the mutable state of one remote session and maps a lifecycle event to the state it leads
 * to. The context is a plain holder: its var fields are changed in place by its owner, and its
 * seen-frame set and pending queue are shared mutable collections, so callers must coordinate any
 * concurrent access.
 */
package app.host.remote.session

import app.host.remote.crypto.RemoteCryptoEngine
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode
import app.shared.domain.statemachine.RemoteSessionEvent
import kotlinx.datetime.Instant

/** In-memory state of one remote session, held by [RemoteSessionManager]. */
class RemoteSessionContext(
    val sessionId: String,
    val hostId: String,
    val deviceId: String,
    var transportMode: RemoteTransportMode,
    var state: RemoteSessionState,
    var encryptionState: String,
    var keyRotationState: String,
    var lastSequence: Long,
    var resumeCursor: String?,
    var readinessFlags: String,
    var reconnectCount: Int,
    var replayCount: Int,
    var currentTransportId: String?,
    val idempotencyKey: String,
    val createdAt: Instant,
    var updatedAt: Instant,
    val seenFrameIds: MutableSet<String>,
    val pendingFrames: MutableList<RemoteEncryptedFrame>,
    val cryptoEngine: RemoteCryptoEngine,
)

/** The state [event] leads to from [state], or null when it leads nowhere. */
fun mapTransition(state: RemoteSessionState, event: RemoteSessionEvent): RemoteSessionState? = when (event) {
    /**
     * CLOSE from any state but CLOSED leads to CLOSED; CLOSE on a session already CLOSED yields
     * null, so a repeated close leads nowhere instead of re-entering CLOSED.
     */
    RemoteSessionEvent.CLOSE -> if (state == RemoteSessionState.CLOSED) null else RemoteSessionState.CLOSED
}
