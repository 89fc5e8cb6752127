package app.host.remote.ops

import app.host.remote.session.RemoteSessionManager
import kotlinx.datetime.Clock

/** Host-side operation surface of remote sessions. */
class RemoteOps(
    private val sessionManager: RemoteSessionManager,
    private val clock: Clock = Clock.System,
)
