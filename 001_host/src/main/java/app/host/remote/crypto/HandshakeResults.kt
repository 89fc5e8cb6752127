/*
 * Carries the host's results of the two handshake steps back to its callers: answering a device's
 * initiation and checking its confirmation. Each success carries the session key set. Responded
 * also keeps the host's ephemeral private key and the stage-1 and stage-2 transcript hashes, while
 * each Rejected case carries only a failure message.
 */
package app.host.remote.crypto

import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeResponse
import java.security.PrivateKey

/** Outcome of a handshake initiation. */
sealed class HandshakeResponseResult {
    /** The host answered; [keySet] and [hostEphemeralPrivate] never leave the host. */
    class Responded(
        val response: RemoteHandshakeResponse,
        val keySet: RemoteSessionKeySet,
        val hostEphemeralPrivate: PrivateKey,
        val stage1TranscriptHash: ByteArray,
        val stage2TranscriptHash: ByteArray,
    ) : HandshakeResponseResult()

    data class Rejected(val failure: RemoteHandshakeFailure) : HandshakeResponseResult()
}

/** Outcome of a handshake confirmation. */
sealed class HandshakeConfirmResult {
    class Accepted(
        val accepted: RemoteHandshakeAccepted,
        val keySet: RemoteSessionKeySet,
        val deviceId: String,
    ) : HandshakeConfirmResult()

    data class Rejected(val failure: RemoteHandshakeFailure) : HandshakeConfirmResult()
}
