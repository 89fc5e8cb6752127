/*
 * Failure extends ServiceResult<Nothing>, so through the covariant out T it fits any
 * ServiceResult<T>.
 */
package app.host.conversation

/** Outcome of a service call: a value, or a failure with a [ServiceErrors] code and a message. */
sealed class ServiceResult<out T> {
    data class Ok<T>(val value: T) : ServiceResult<T>()
    data class Failure(val code: String, val message: String) : ServiceResult<Nothing>()
}
