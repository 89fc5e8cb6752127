package app.host.ops

import app.host.persistence.Database

/** Operator notifications over ops_notification. */
class OpsNotificationService(private val repository: OpsNotificationRepository)

/** Operator support items over ops_support_item. */
class OpsSupportService(private val database: Database)

/** Operations incidents over ops_incident and ops_incident_event. */
class OpsIncidentService(private val repository: OpsIncidentRepository)
