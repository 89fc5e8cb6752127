package app.host.web

import io.ktor.http.ContentType

/** One file of the hosted web distribution, held in memory. */
class HostedWebAsset(val contentType: ContentType, val bytes: ByteArray)

/** The hosted SPA: every file by request path ("/assets/app.js"), and the root index.html. */
class HostedWebDistribution(val assets: Map<String, HostedWebAsset>, val index: HostedWebAsset)
