package app.host.remote

/** Outcome of presenting a pairing token to [PairingTokenIssuer.consume]. */
enum class PairingTokenUse {
    /** The current token; it is now consumed and rotated. */
    Accepted,

    /** A consumed token presented again for the same binding. */
    Idempotent,

    /** Any other token. */
    Rejected,
}
