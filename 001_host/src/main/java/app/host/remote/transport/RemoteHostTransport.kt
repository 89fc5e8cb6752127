/*
 * Abstracts the sending of one encrypted frame over a live transport handle, reporting failure
 * through Result instead of throwing.
 */
package app.host.remote.transport

import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteTransportHandle

/** Writes an encrypted frame to a live transport; the result is the frame's sequence. */
interface RemoteHostTransport {
    suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame): Result<Long>
}
