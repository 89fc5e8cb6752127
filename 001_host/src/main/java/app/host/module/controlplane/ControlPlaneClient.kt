package app.host.module.controlplane

/** Client of the control plane's connection endpoints, handed to [app.host.module.connectionRoutes]. */
class ControlPlaneClient
