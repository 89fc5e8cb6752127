/*
 * Serves the /api/realtime websocket: each connection is registered with the broadcaster under a
 * random id, sent a session-activated envelope, then sent a heartbeat every 15 seconds while its
 * text frames are echoed back. When the incoming channel ends, the heartbeat stops and the id is
 * unregistered.
 */
package app.host

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import io.ktor.server.routing.Routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Shared encoder for every envelope; default values are written out and polymorphic payloads carry
 * their type in a "kind" field.
 */
private val json = Json {
    encodeDefaults = true
    classDiscriminator = "kind"
}

fun Routing.realtimeRoutes(broadcaster: RealtimeBroadcaster) {
    webSocket("/api/realtime") {
        val sessionId = "ws-${UUID.randomUUID()}"
        broadcaster.register(sessionId, this)
        sendSerialized(
            EventEnvelope(
                EventType.SESSION_ACTIVATED,
                Clock.System.now(),
                EventPayload.MobileSyncApplied("self", emptyList())
            )
        )
        val heartbeat = launch {
            while (true) {
                delay(15_000)
                sendSerialized(
                    EventEnvelope(EventType.HEARTBEAT, Clock.System.now(), EventPayload.Heartbeat)
                )
            }
        }
        try {
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    send(Frame.Text(frame.readText()))
                }
            }
        } finally {
            // Runs on normal close or failure, so the heartbeat loop does not keep sending after
            // the connection ends.
            heartbeat.cancel()
            broadcaster.unregister(sessionId)
        }
    }
}

private suspend fun DefaultWebSocketServerSession.sendSerialized(envelope: EventEnvelope) {
    send(Frame.Text(json.encodeToString(EventEnvelope.serializer(), envelope)))
}
