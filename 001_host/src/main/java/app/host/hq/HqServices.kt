package app.host.hq

import app.host.persistence.Database
import app.host.persistence.LiveObserveRepository

/** Live-observe cycles, snapshots, outputs and denials over [LiveObserveRepository]. */
class LiveObserveService(private val repository: LiveObserveRepository)

/** Nettstay shadow state of a tenant (table nettstay_shadow_state). */
class NettstayShadowService(private val database: Database)

/** Executive operating modes set from Founder HQ (table executive_operating_mode). */
class ColterOperatingService(private val database: Database)

/** Founder HQ client of the control plane's billing endpoints at [cpBaseUrl]. */
class ControlPlaneBillingClient(val cpBaseUrl: String)
