package app.host.license

/** The account, personal workspace and device a commercial licence must be issued for. */
data class LicenseBinding(
    val accountId: String,
    val personalWorkspaceId: String,
    val deviceId: String,
)
