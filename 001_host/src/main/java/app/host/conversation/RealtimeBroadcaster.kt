package app.host.conversation

import app.shared.contracts.events.EventEnvelope

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Fan-out of realtime [EventEnvelope]s to connected WebSocket clients.
 */
class RealtimeBroadcaster {
    private val sessions = ConcurrentHashMap<String, WebSocketSession>()
    private val json = Json { encodeDefaults = true; classDiscriminator = "kind" }

    /** Monotonic event sequence. */
    private val sequence = AtomicLong(0)

    // observer sees every broadcast event; listeners subscribe via addListener.
    // Both are called on the broadcast() thread before WS fan-out.
    // Errors in listeners are isolated via runCatching so a broken listener never kills delivery.
    @Volatile var observer: ((EventEnvelope) -> Unit)? = null

    private val listeners = CopyOnWriteArrayList<(EventEnvelope) -> Unit>()

    /** Subscribe to every broadcast event. Returns a handle that removes the listener on close(). */
    fun addListener(listener: (EventEnvelope) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    /**
     * The first call returns 1; values never repeat within one process.
     */
    fun nextSequence(): Long = sequence.incrementAndGet()

    @Synchronized
    fun register(id: String, session: WebSocketSession) {
        // Registering an id that is already present replaces its previous session.
        sessions[id] = session
    }

    @Synchronized
    fun unregister(id: String) {
        sessions.remove(id)
    }

    fun connectedCount(): Int = sessions.size

    /**
     * Sends [envelope] to every connected client. A failed send is ignored.
     */
    fun broadcast(envelope: EventEnvelope) {
        // The observer runs outside runCatching, so an exception from it reaches the caller before
        // listeners or clients get the event.
        observer?.invoke(envelope)
        listeners.forEach { l -> runCatching { l(envelope) } }
        // Encoded once; the same text goes to every session.
        val text = json.encodeToString(EventEnvelope.serializer(), envelope)
        for ((_, session) in sessions) {
            // Each send runs in the session's own scope, so broadcast returns before delivery and
            // a failed send is swallowed.
            session.launch {
                runCatching { session.outgoing.send(Frame.Text(text)) }
            }
        }
    }
}
