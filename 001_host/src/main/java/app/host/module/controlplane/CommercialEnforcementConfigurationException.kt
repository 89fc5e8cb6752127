package app.host.module.controlplane

/** The commercial enforcement settings are missing or not allowed; [code] names which. */
class CommercialEnforcementConfigurationException(
    val code: String,
    message: String,
) : IllegalStateException(message)
