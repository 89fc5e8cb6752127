package app.host.hq

/** Outcome of [HqAccessAuthorizer.resolve]. */
sealed class HqAccessResolution {
    /** The human may not use Founder HQ. */
    object Denied : HqAccessResolution()

    /** The membership store could not be read. */
    object Unavailable : HqAccessResolution()

    /** The human may use Founder HQ in [context]. */
    data class Authorised(val context: HqAccessContext) : HqAccessResolution()
}
