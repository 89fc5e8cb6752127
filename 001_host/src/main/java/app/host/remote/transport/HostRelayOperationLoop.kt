/*
 * Runs a polling loop on a background scope: each pass long-polls the relay for this host's
 * frames, then serves them one by one, and each reply goes straight back to the device that sent
 * the request. start and stop must pair: start is guarded by the running flag and launches a
 * single job, and stop clears the flag, stops the forwarder, then cancels and awaits the job. A
 * failure on one frame is swallowed so the rest of the batch is still served.
 */
package app.host.remote.transport

import app.host.remote.ops.RemoteOperationChannel
import app.shared.domain.RemoteEncryptedFrame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Pulls device frames addressed to this host from the relay, serves the ones from authorized
 * devices through the [RemoteOperationChannel], and sends each encrypted answer back. It also
 * starts and stops the [RemoteEventForwarder].
 */
class HostRelayOperationLoop(
    private val client: RelayOperationClient,
    private val channel: RemoteOperationChannel,
    private val hostId: String,
    private val authorizedDeviceIds: () -> Set<String>,
    private val eventForwarder: RemoteEventForwarder?,
) {
    /**
     * Decodes incoming frame JSON and encodes replies; unknown keys are ignored, and "kind" names
     * the polymorphic type in the reply bytes the device must parse.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "kind" }
    /**
     * SupervisorJob keeps the scope alive after the loop's job is cancelled, so a later start can
     * launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Volatile because stop, which is not synchronized, and readers on other threads must see the
     * flag promptly.
     */
    @Volatile
    var running: Boolean = false
        private set

    @Synchronized
    fun start() {
        // A second start while running does nothing, so at most one poll job exists.
        if (running) return
        running = true
        eventForwarder?.start()
        // The loop ends only through cancellation; isActive is checked once per poll.
        job = scope.launch {
            while (isActive) {
                val frames = try {
                    client.receiveForHost(hostId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that stop's cancelAndJoin ends the loop, rather
                    // than the cancellation being taken for a relay failure and retried.
                    throw e
                } catch (e: Exception) {
                    // The relay is unreachable or refused the poll; try again shortly.
                    delay(RETRY_DELAY_MILLIS)
                    // No frames were received on this pass, so nothing is lost by moving on to the
                    // next poll after the pause.
                    continue
                }
                // Served in order, so a session's frames reach its decryptor in sequence order.
                frames.forEach { body -> runCatching { serve(body) } }
            }
        }
    }

    suspend fun stop() {
        running = false
        eventForwarder?.stop()
        // Waits for the current poll or frame to finish unwinding before the job reference is
        // cleared.
        job?.cancelAndJoin()
        job = null
        // Cancels any children still left in the scope; the scope itself stays alive so that start
        // works again.
        scope.coroutineContext.cancelChildren(CancellationException("HostRelayOperationLoop stop"))
    }

    private suspend fun serve(body: RelayOperationClient.SendFrameBody) {
        // Frames not sent by a device, or sent by a device outside the current authorized set, are
        // dropped silently; the set is read again for each frame, so a revocation applies from the
        // next frame on.
        if (body.sourceRole != "DEVICE" || body.sourceIdentityId !in authorizedDeviceIds()) return
        // ciphertext carries the frame's JSON text as bytes; malformed JSON throws here and is
        // swallowed by the runCatching in the loop.
        val frame = json.decodeFromString(RemoteEncryptedFrame.serializer(), body.ciphertext.decodeToString())
        // A null reply means the channel has nothing to send back.
        val reply = channel.handle(body.sourceIdentityId, frame) ?: return
        // The reply goes to the exact device that sent the request, and its session, sequence,
        // correlation, idempotency and expiry come from the reply frame.
        client.sendToDevice(
            RelayOperationClient.SendFrameBody(
                sessionId = reply.sessionId,
                sourceRole = "HOST",
                sourceIdentityId = hostId,
                destinationRole = "DEVICE",
                destinationId = body.sourceIdentityId,
                frameType = reply.frameType.name,
                sequence = reply.sequence,
                ciphertext = json.encodeToString(RemoteEncryptedFrame.serializer(), reply).encodeToByteArray(),
                correlationId = reply.correlationId,
                idempotencyKey = reply.idempotencyKey,
                expiresAt = reply.expiry,
            ),
        )
    }

    private companion object {
        /**
         * Pause, in milliseconds, after a failed poll.
         */
        const val RETRY_DELAY_MILLIS = 2_000L
    }
}
