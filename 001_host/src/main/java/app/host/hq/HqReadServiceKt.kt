/*
 * Serves Founder HQ read views from a fixed in-memory roster, with no tenant filtering or store
 * lookup. A private helper renders an authority state as a single line of text.
 */
@file:JvmName("HqReadServiceKt")

package app.host.hq

import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.EffectiveAuthorityState

/**
 * Built once when the file loads. Every `roster()` call returns this same list instance, so the
 * order here is the order callers see.
 */
private val DEFAULT_ROSTER: List<CanonicalExecutiveEntry> = listOf(
    CanonicalExecutiveEntry("axiom",  "AXIOM",  "Chief Technology Officer",   "technology"),
    CanonicalExecutiveEntry("colter", "COLTER", "Founder and Chairman",        "executive"),
    CanonicalExecutiveEntry("calder", "CALDER", "Chief Financial Officer",     "finance"),
    CanonicalExecutiveEntry("orion",  "ORION",  "Chief Intelligence Officer",  "intelligence"),
    CanonicalExecutiveEntry("rhys",   "RHYS",   "Chief Revenue Officer",       "revenue"),
    CanonicalExecutiveEntry("ezra",   "EZRA",   "Chief Brand Officer",         "brand"),
    CanonicalExecutiveEntry("aria",   "ARIA",   "Chief Growth Officer",        "growth"),
    CanonicalExecutiveEntry("juno",   "JUNO",   "Chief Community Officer",     "community"),
)

/**
 * Renders four fields on one line. For example, both grants true, a portfolio of 3 and no denial
 * give "prospect=true data=true portfolio=3 denial=false". Only whether a denial exists is shown,
 * never its content.
 */
private fun EffectiveAuthorityState.describe(): String = buildString {
    append("prospect=$commercialProspectContactGranted data=$customerDataProcessingGranted ")
    append("portfolio=$effectiveMaxPortfolio denial=${denial != null}")
}

/** Founder HQ read views: the canonical executive roster. */
class HqReadService {
    /** The eight canonical executives, in the order written. */
    fun roster(): List<CanonicalExecutiveEntry> = DEFAULT_ROSTER
}
