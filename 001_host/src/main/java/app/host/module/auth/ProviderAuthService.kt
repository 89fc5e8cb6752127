package app.host.module.auth

/** Provider sign-in (OAuth) for module connections. */
class ProviderAuthService
