/*
 * Result of a granted check: the tenant and the possibly narrowed human.
 */
package app.host.hq

import app.shared.domain.AuthenticatedHuman

data class HqAccessContext(val tenantId: String, val human: AuthenticatedHuman)
