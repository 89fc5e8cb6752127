/*
 * Mounts the Founder HQ routes. Only the roster read is live; the other route functions accept
 * their services and authorizer but register nothing.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

/**
 * Founder HQ views, each behind [requireHqAccess]: GET /api/hq/roster.
 * [cpBillingClient] offers no calls yet, so it adds no route.
 */
@Suppress("UNUSED_PARAMETER")
fun Routing.hqRoutes(
    hqReadService: HqReadService,
    authorizer: HqAccessAuthorizer,
    cpBillingClient: ControlPlaneBillingClient,
) {
    get("/api/hq/roster") {
        // When requireHqAccess yields null the handler returns at once, so roster() is read only
        // for a caller it lets through.
        call.requireHqAccess(authorizer) ?: return@get
        call.respond(hqReadService.roster())
    }
}

/** Live-observe views; [liveObserveService] offers no calls yet, so this mounts no route. */
@Suppress("UNUSED_PARAMETER")
fun Routing.hqLiveObserveRoutes(liveObserveService: LiveObserveService, authorizer: HqAccessAuthorizer) = Unit

/** Nettstay shadow views; [nettstayShadowService] offers no calls yet, so this mounts no route. */
@Suppress("UNUSED_PARAMETER")
fun Routing.hqNettstayShadowRoutes(nettstayShadowService: NettstayShadowService, authorizer: HqAccessAuthorizer) = Unit

/** Founder HQ commands; [colterOperatingService] offers no calls yet, so this mounts no route. */
@Suppress("UNUSED_PARAMETER")
fun Routing.hqCommandRoutes(colterOperatingService: ColterOperatingService, authorizer: HqAccessAuthorizer) = Unit
