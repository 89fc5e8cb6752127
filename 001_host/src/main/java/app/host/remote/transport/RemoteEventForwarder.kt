/*
 * Listens to broadcaster events and, for each remote session that is ACTIVE or DEGRADED, encrypts
 * the JSON-encoded envelope as a REALTIME_EVENT frame and sends it to the device through the relay
 * client. Sends run as coroutines on the IO dispatcher. start registers a single listener, and
 * stop removes it and cancels any sends still in flight. If encryption fails for one session, that
 * session is dropped while the others still receive the event.
 */
package app.host.remote.transport

import app.host.conversation.RealtimeBroadcaster
import app.host.remote.session.RemoteSessionManager
import app.shared.contracts.events.EventEnvelope
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RemoteEventForwarder(
    private val broadcaster: RealtimeBroadcaster,
    private val sessionManager: RemoteSessionManager,
    private val relay: RelayOperationClient,
    private val hostId: String
) {
    /**
     * One instance encodes both envelopes and frames, writes default-valued fields, and tags
     * polymorphic types under "kind".
     */
    private val json = Json {
        encodeDefaults = true
        classDiscriminator = "kind"
    }
    /**
     * SupervisorJob keeps one failed send from cancelling sibling sends or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var subscription: AutoCloseable? = null

    fun start() {
        // Calling start again keeps the existing listener, so each event is not sent twice.
        if (subscription != null) return
        subscription = broadcaster.addListener { envelope -> forward(envelope) }
    }

    fun stop() {
        subscription?.close()
        subscription = null
        // cancelChildren leaves the scope usable, so a later start can launch sends again.
        scope.coroutineContext.cancelChildren()
    }

    private fun forward(envelope: EventEnvelope) {
        val sessions = sessionManager.allSessions().filter {
            it.state == RemoteSessionState.ACTIVE || it.state == RemoteSessionState.DEGRADED
        }
        if (sessions.isEmpty()) return
        // The envelope is serialized once and shared, and each session encrypts it with its own
        // engine.
        val payload = json.encodeToString(envelope).encodeToByteArray()
        for (session in sessions) {
            // Sessions whose encryption fails are skipped silently.
            val frame = runCatching {
                session.cryptoEngine.encrypt(
                    plaintext = payload,
                    frameType = RemoteFrameType.REALTIME_EVENT,
                    destinationId = null,
                    dispatchLeaseId = null
                )
            }.getOrNull() ?: continue
            // Launching the send keeps the listener callback from waiting on network calls.
            scope.launch {
                forwardFrame(frame)
            }
        }
    }

    private suspend fun forwardFrame(frame: RemoteEncryptedFrame) {
        // The entire encrypted frame, serialized to JSON, is placed in the body's ciphertext
        // field.
        val encryptedBytes = json.encodeToString(frame).encodeToByteArray()
        relay.sendToDevice(
            body = RelayOperationClient.SendFrameBody(
                sessionId = frame.sessionId,
                sourceRole = "HOST",
                sourceIdentityId = hostId,
                destinationRole = "DEVICE",
                destinationId = frame.destinationId,
                frameType = frame.frameType.name,
                sequence = frame.sequence,
                ciphertext = encryptedBytes,
                correlationId = frame.correlationId,
                idempotencyKey = frame.idempotencyKey,
                expiresAt = frame.expiry
            )
        )
    }
}
