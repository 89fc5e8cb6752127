/*
 * Small shared types used by connectors and executive modules: inline id wrappers, a mode
 * decision, credential and provider-context blobs, a page of connector rows, and status and error
 * enums. ResultPage has no @Serializable annotation; its rows are maps of Any? values.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** An opaque identifier. */
@Serializable
@JvmInline
value class Id(val value: String) {
    /**
     * Returning the bare value means string templates and logs print the raw id rather than
     * Kotlin's default "Id(value=...)" form.
     */
    override fun toString(): String = value
}

/** A tenant identifier. */
@Serializable
@JvmInline
value class TenantId(val value: String) {
    override fun toString(): String = value
}

/** Decision of an executive operating-mode authority. */
@Serializable
data class ExecutiveModeDecision(
    val allowed: Boolean,
    val denialReason: String? = null,
)

/** A provider credential as handed to a connector. */
@Serializable
data class CloudCredential(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val apiKey: String? = null,
    val bearerToken: String? = null,
    val expiresAtEpochMillis: Long? = null,
)

/** Provider-specific identity taken from a connection's credential blob. */
@Serializable
data class ProviderRuntimeContext(
    val instanceUrl: String? = null,
    val providerAccountId: String? = null,
    val scopeList: List<String> = emptyList(),
)

/** One page of rows a connector returned. */
data class ResultPage(
    val items: List<Map<String, Any?>>,
    val nextCursor: String? = null,
)

/** Outcome of a connector operation. */
@Serializable
enum class OperationStatus { SUCCEEDED, FAILED, OUTCOME_UNKNOWN }

/** Error a connector reports. */
@Serializable
enum class CapabilityError {
    PROVIDER_AUTH_EXPIRED, PROVIDER_UNAVAILABLE, PROVIDER_TIMEOUT, PROVIDER_RATE_LIMITED, PROVIDER_FORBIDDEN,
    PROVIDER_NOT_FOUND, PROVIDER_CONFLICT, INVALID_INPUT, INTERNAL_ERROR,
}

/** Where a connection's credentials are held and its calls made. */
@Serializable
enum class ConnectionExecutionMode { LOCAL_MANAGED, CLOUD_MANAGED }
