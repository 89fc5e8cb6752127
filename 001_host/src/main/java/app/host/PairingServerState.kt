/*
 * Holds the pairing listener's port in a volatile field shared across threads.
 */
package app.host

/** The port the phone pairing listener bound, or null when it is not running. */
object PairingServerState {
    @Volatile
    var port: Int? = null
}
