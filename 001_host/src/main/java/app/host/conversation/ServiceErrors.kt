package app.host.conversation

/**
 * Stable machine-readable error codes:
 *
 * - [NOT_FOUND] — the conversation does not exist.
 * - [VALIDATION] — a malformed or inconsistent request (e.g. a one-to-one chat with two agents,
 *   an empty body, a non-member assignee).
 * - [STATE_CONFLICT] — the resource is in a state that forbids the operation (e.g. posting into
 *   an archived conversation).
 * - [CONFLICT] — a conflict.
 */
object ServiceErrors {
    /**
     * ConversationService also returns NOT_FOUND when updateConversation reports no row after the
     * existence check passed.
     */
    const val NOT_FOUND = "NOT_FOUND"
    const val VALIDATION = "VALIDATION"
    const val STATE_CONFLICT = "STATE_CONFLICT"
    const val CONFLICT = "CONFLICT"

    /** The backing service is unavailable. */
    const val UNAVAILABLE = "UNAVAILABLE"
}
