package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Founder HQ sign-in settings served at GET /api/auth/config. */
@Serializable
data class FounderHqAuthConfigDto(
    val configured: Boolean,
    val tenantId: String?,
    val clientId: String?,
    val authority: String?,
    val scope: String?,
    val return_to: String,
)
